/*
 * Tree field naming a level identifier, plus a calculation mode constant.
 */
package com.zalrizo.report.tree;

public interface IRPTParentValueAccessorField extends IRPTTreeField {

    public Object getAccessedLevelIdentifier();
    
    public static final int CALCULATION_MODE_ON_PARENT_UPDATE = 2;
}
