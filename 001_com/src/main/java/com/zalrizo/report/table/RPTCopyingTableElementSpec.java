/*
 * Specification for the copying table element. It is the same as the targeted specification except
 * that field dependencies are not checked.
 */
package com.zalrizo.report.table;

import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.table.targetedtable.RPTTargetedTableElementSpec;
import com.zalrizo.util.IParametersContainer;

public class RPTCopyingTableElementSpec extends RPTTargetedTableElementSpec {
    private static final long serialVersionUID = 1L;

    public RPTCopyingTableElementSpec(Object[] fieldIdentifiers, Object filterIdentifier, IParametersContainer parametersContainer, int initialTreeLevel) {
        super(fieldIdentifiers, filterIdentifier, parametersContainer, initialTreeLevel);
    }

    public RPTCopyingTableElementSpec(RPTCopyingTableElementSpec copy) {
        super(copy);
    }

    /**
     * The empty body means this check never raises a structure error, whatever the fields depend
     * on.
     */
    protected void checkFieldDependencies() throws RPTElementStructureException {
        //dependencies are allowed 
    }
}
