/*
 * Specification for the pass-through stateless element. It allows any field dependencies and
 * declares no calculation order.
 */
package com.zalrizo.report.table;

import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.IParametersContainer;

public class RPTPassThroughStatelessTableElementSpec extends RPTStatelessTableElementSpec {
    private static final long serialVersionUID = 1L;

    public RPTPassThroughStatelessTableElementSpec(RPTPassThroughStatelessTableElementSpec copy) {
        super(copy);
    }

    public RPTPassThroughStatelessTableElementSpec(Object[] fieldIdentifiers, Object filterIdentifier, IParametersContainer parametersContainer) {
        super(fieldIdentifiers, filterIdentifier, parametersContainer);
    }

    /**
     * An empty override, so dependency checks never fail for this specification.
     */
    protected void checkFieldDependencies() throws RPTElementStructureException {
        //dependencies are allowed 
    }

    @Override
    public Object[] getCalculationFieldOrder() {
        // An empty order means no field is listed for calculation, which fits records that only
        // pass source values through.
        return EmptyArrays.OBJECT_ARRAY;
    }
}
