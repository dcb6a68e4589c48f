/*
 * Read access to the defaulters run when editing starts, when a field changes, and when editing
 * finishes.
 */
package com.zalrizo.util.defaulting.rules;

import com.zalrizo.util.defaulting.IDefaulter;

public interface IEditorHandlerConfiguration
{
    IDefaulter getOnEditingStartedDefaulter();
    
    IDefaulter getOnFieldChangedDefaulter(Object fieldId);
    
    IDefaulter getOnEditingFinishedDefaulter();
        
    Object[] getOnFieldChangedIds();
}
