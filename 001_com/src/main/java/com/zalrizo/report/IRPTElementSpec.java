/*
 * Serializable, cloneable description of a report element that checks its own structure, lists
 * outgoing event classes per query and accepts or refuses a given source spec.
 */
package com.zalrizo.report;

import java.io.Serializable;

public interface IRPTElementSpec extends Serializable, Cloneable {

    public Object clone();

    public Class[] getOutgoingEventClasses(IRPTStateQuery stateQuery);

    public void checkStructure() throws RPTElementStructureException;

    public boolean canHaveSource(IRPTElementSpec other);
}
