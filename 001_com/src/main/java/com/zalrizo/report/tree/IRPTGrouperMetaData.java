/*
 * Grouper field metadata yielding a grouper instance and its group filter type.
 */
package com.zalrizo.report.tree;

import com.zalrizo.util.IFieldMetaData;

public interface IRPTGrouperMetaData extends IFieldMetaData {

    public IRPTGrouper getGrouperInstance();
    
    public String getGroupFilterType();

}
