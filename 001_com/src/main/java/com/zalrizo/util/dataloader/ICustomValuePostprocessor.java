/*
 * Value postprocessor that receives its target field names after construction.
 */
package com.zalrizo.util.dataloader;

public  interface ICustomValuePostprocessor extends IValuePostprocessor {
    public abstract void setProcessedFields(String[] sparedFieldNames);
}
