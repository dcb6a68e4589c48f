/*
 * Pass-through stateless counterpart of the table XML converter. It extends the stateless
 * converter and overrides the spec class, which sets the written type attribute, and the factory,
 * which builds an RPTPassThroughStatelessTableElementSpec.
 */
package com.zalrizo.report.table.xml;

import com.zalrizo.report.table.RPTPassThroughStatelessTableElementSpec;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.util.IParametersContainer;

public class RPTPassThroughStatelessTableElementSpecToStringConverter extends RPTStatelessTableElementSpecToStringConverter {

    private static RPTPassThroughStatelessTableElementSpecToStringConverter defaultConverter5 = new RPTPassThroughStatelessTableElementSpecToStringConverter();

    public static RPTTableElementSpecToStringConverter getDefaultConverter() {
        return defaultConverter5;
    }

    @Override
    public Class getElementSpecClass() {
        return RPTPassThroughStatelessTableElementSpec.class;
    }

    @Override
    protected RPTTableElementSpec createTableElementSpec(Object[] fieldIdentifiers, Object tableDataDefinitionIdentifier, IParametersContainer params, int rowsMax) {
        // rowsMax is not passed on because this spec's constructor takes no row limit, so a
        // maxRowCount read from XML does not reach the spec.
        return new RPTPassThroughStatelessTableElementSpec(fieldIdentifiers, tableDataDefinitionIdentifier, params);
    }
}
