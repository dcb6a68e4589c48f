/*
 * Reads and writes targeted table element specs with the base table converter's XML logic. It
 * overrides only the spec class, which sets the written type attribute, and the factory, which
 * builds an RPTTargetedTableElementSpec.
 */
package com.zalrizo.report.table.targetedtable.xml;

import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.table.targetedtable.RPTTargetedTableElementSpec;
import com.zalrizo.report.table.xml.RPTTableElementSpecToStringConverter;
import com.zalrizo.util.IParametersContainer;

public class RPTTargetedTableElementSpecToStringConverter extends RPTTableElementSpecToStringConverter {

    private static RPTTargetedTableElementSpecToStringConverter defaultConverter2 = new RPTTargetedTableElementSpecToStringConverter();

    /**
     * Hides the base static method, so the instance returned depends on the class named in the
     * call.
     */
    public static RPTTargetedTableElementSpecToStringConverter getDefaultConverter() {
        return defaultConverter2;
    }

    @Override
    protected RPTTableElementSpec createTableElementSpec(Object[] fieldIdentifiers, Object tableDataDefinitionIdentifier,IParametersContainer params, int rowsMax) {
        return new RPTTargetedTableElementSpec(fieldIdentifiers, tableDataDefinitionIdentifier, params, rowsMax);
    }

    @Override
    public Class getElementSpecClass() {
        return RPTTargetedTableElementSpec.class;
    }
}
