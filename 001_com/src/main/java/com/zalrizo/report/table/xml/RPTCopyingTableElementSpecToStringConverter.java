/*
 * Copying-table counterpart of the base XML converter. It keeps the base reading and writing and
 * changes only the spec class, used for the type attribute, and the factory. The factory builds an
 * RPTCopyingTableElementSpec from the parsed field ids, metadata name, parameters and row limit.
 */
package com.zalrizo.report.table.xml;

import com.zalrizo.report.table.RPTCopyingTableElementSpec;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.util.IParametersContainer;

public class RPTCopyingTableElementSpecToStringConverter extends RPTTableElementSpecToStringConverter {

    private static RPTCopyingTableElementSpecToStringConverter defaultConverter3 = new RPTCopyingTableElementSpecToStringConverter();

    public static RPTCopyingTableElementSpecToStringConverter getDefaultConverter() {
        return defaultConverter3;
    }

    @Override
    public Class getElementSpecClass() {
        return RPTCopyingTableElementSpec.class;
    }

    @Override
	protected RPTTableElementSpec createTableElementSpec(Object[] fieldIdentifiers, Object tableDataDefinitionIdentifier,IParametersContainer params, int rowsMax) {
        return new RPTCopyingTableElementSpec(fieldIdentifiers, tableDataDefinitionIdentifier, params, rowsMax);
    }
}
