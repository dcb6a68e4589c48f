package com.zalrizo.util.diagnostics;

/**
 * This interface should be implemented by any class that can provide
 * some run-time diagnostics info.<p>
 */
public interface IDiagnosable
{
    /**
     * Should return a human readable name.
     */
    String getName();

    /**
     * This method is called during process diagnostics and should return
     * null if everything is ok, otherwise - emit some
     * diagnostics message about this troubled state.<p>
     *
     * If checkTrouble is false, then diagnosable should do nothing except 
     * returning the diagnostic message
     */
    String getDiagnosticMessage(boolean checkTrouble);
}
