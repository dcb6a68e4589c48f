/*
 * Outcome of a spec correction: the corrected spec and the problems found.
 */
package com.zalrizo.report;

public interface IRPTSpecCorrectionResult {

    public IRPTElementSpec getCorrectedSpec();

    public IRPTSpecCorrectionProblem[] getProblems();
}
