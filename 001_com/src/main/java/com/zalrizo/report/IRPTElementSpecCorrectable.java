/*
 * Spec that can produce a corrected version together with the problems found.
 */
package com.zalrizo.report;

public interface IRPTElementSpecCorrectable {

    public IRPTSpecCorrectionResult createValidSpec() throws RPTSpecCorrectionException;
}
