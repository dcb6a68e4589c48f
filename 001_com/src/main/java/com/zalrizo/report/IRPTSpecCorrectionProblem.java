/*
 * One problem met while correcting a spec, with its description and proposed solution.
 */
package com.zalrizo.report;

public interface IRPTSpecCorrectionProblem {

    public String getDescription();

    public String getSolution();
}
