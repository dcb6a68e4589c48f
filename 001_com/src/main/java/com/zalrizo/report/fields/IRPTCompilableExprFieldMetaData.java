/*
 * Lets expression-field metadata say whether its expression should be compiled.
 */
package com.zalrizo.report.fields;

import com.zalrizo.util.IExpressionFieldMetaData;

public interface IRPTCompilableExprFieldMetaData extends IExpressionFieldMetaData {
    /**
     * Read once when the class loads, from the ExprField.COMPILE system property. When the
     * property is absent the value is true, and any text other than "true" (in any letter case)
     * gives false.
     */
    public static final boolean DEFAULT_COMPILE = Boolean.parseBoolean(System.getProperty("ExprField.COMPILE", "true"));

    boolean isCompile();
}
