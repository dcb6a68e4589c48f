package com.zalrizo.util.diagnostics;

/**
 * Extension interface for {@link IDiagnosable} that enables diagnosable
 * to report a detailed info of its current state.
 */
public interface IDiagnosableEx extends IDiagnosable
{
    /**
     * Detailed info of the current state.
     */
    String getDetailedMessage();
}
