/*
 * Contract for an action that is run with the diagnosable in trouble and its message, and is
 * configured through IInitializable.
 */
package com.zalrizo.util.diagnostics.action;

import com.zalrizo.util.IInitializable;
import com.zalrizo.util.diagnostics.IDiagnosable;

public interface IDiagnosticAction extends IInitializable
{
    public static final String ELEMENT_ACTION = "Action";

    void performAction(IDiagnosable diagnosable, String troubleStateMessage);
    
}
