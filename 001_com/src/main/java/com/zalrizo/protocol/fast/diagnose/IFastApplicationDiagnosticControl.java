/*
 * Declares application-level FAST diagnostic controls: state reporting, starting, resetting and
 * stopping statistics, trace level access and a test run.
 */
package com.zalrizo.protocol.fast.diagnose;

public interface IFastApplicationDiagnosticControl {

    void reportState(StringBuilder window, String detailIndent, boolean includeDetails);

    void startStatsMesurements();

    void setTraceLevel(FastTraceLevel traceLevel);

    void resetStatsMeasurements();

    void stopStatsMeasurements();

    FastTraceLevel getTraceLevel();

    void runTest(String[] args);

}
