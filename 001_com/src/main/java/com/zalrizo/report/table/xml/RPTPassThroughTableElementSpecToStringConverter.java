/*
 * Pass-through table counterpart of the base XML converter. It reuses the base reading and writing
 * and overrides only the spec class, which sets the written type attribute, and the factory. The
 * factory builds an RPTPassThroughTableElementSpec from the parsed field ids, metadata name,
 * parameters and row limit.
 */
package com.zalrizo.report.table.xml;

import com.zalrizo.report.table.RPTPassThroughTableElementSpec;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.util.IParametersContainer;

public class RPTPassThroughTableElementSpecToStringConverter extends RPTTableElementSpecToStringConverter {

    private static RPTPassThroughTableElementSpecToStringConverter defaultConverter6 = new RPTPassThroughTableElementSpecToStringConverter();

    public static RPTTableElementSpecToStringConverter getDefaultConverter() {
        return defaultConverter6;
    }

    @Override
    public Class getElementSpecClass() {
        return RPTPassThroughTableElementSpec.class;
    }

    @Override
    protected RPTTableElementSpec createTableElementSpec(Object[] fieldIdentifiers, Object tableDataDefinitionIdentifier, IParametersContainer params, int rowsMax) {
        return new RPTPassThroughTableElementSpec (fieldIdentifiers, tableDataDefinitionIdentifier, params, rowsMax);
    }
}
