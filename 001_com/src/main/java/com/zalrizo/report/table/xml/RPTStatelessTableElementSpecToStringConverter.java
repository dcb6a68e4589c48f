/*
 * Stateless table counterpart of the base XML converter. It overrides only the spec class used for
 * the type attribute and the factory that builds an RPTStatelessTableElementSpec, and it is the
 * parent of the pass-through stateless converter.
 */
package com.zalrizo.report.table.xml;

import com.zalrizo.report.table.RPTStatelessTableElementSpec;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.util.IParametersContainer;

public class RPTStatelessTableElementSpecToStringConverter extends RPTTableElementSpecToStringConverter {

    private static RPTTableElementSpecToStringConverter defaultConverter4 = new RPTStatelessTableElementSpecToStringConverter();

    public static RPTTableElementSpecToStringConverter getDefaultConverter() {
        return defaultConverter4;
    }

    @Override
    public Class getElementSpecClass() {
        return RPTStatelessTableElementSpec.class;
    }

    @Override
    protected RPTTableElementSpec createTableElementSpec(Object[] fieldIdentifiers, Object tableDataDefinitionIdentifier, IParametersContainer params, int rowsMax) {
        // rowsMax is not passed on because this spec's constructor takes no row limit.
        return new RPTStatelessTableElementSpec(fieldIdentifiers, tableDataDefinitionIdentifier, params);
    }
}
