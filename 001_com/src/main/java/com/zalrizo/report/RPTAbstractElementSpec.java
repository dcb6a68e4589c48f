/*
 * Base element spec that gives a default list of outgoing event classes, accepts every source
 * spec, and clones itself. In clone, CloneNotSupportedException cannot occur because the interface
 * extends Cloneable, and it is wrapped in InternalError.
 */
package com.zalrizo.report;

import com.zalrizo.util.GlobalSystem;

import java.util.ArrayList;

public abstract class RPTAbstractElementSpec implements IRPTElementSpec {

    private static final long serialVersionUID = 1L;

    public RPTAbstractElementSpec() {
        super();
    }

    /**
     * The default set is the source status, element status, flush, group and state event classes.
     * Subclasses can append to it, and the state query is unused here.
     */
    protected void addOutgoingEventClasses(ArrayList list, IRPTStateQuery stateQuery) {
        list.add(RPTEventSourceStatusEvent.class);
        list.add(RPTElementStatusEvent.class);
        list.add(RPTFlushEvent.class);
        list.add(RPTGroupEvent.class);
        list.add(RPTStateEvent.class);
    }

    public Class[] getOutgoingEventClasses(IRPTStateQuery stateQuery) {
        Class[] result = null;
        // For custom-processing queries, the registered metadata decides the set, looked up by the
        // query's runtime class.
        if (stateQuery instanceof IRPTCustomProcessingStateQuery) {
            IRPTCustomProcessingStateQuery customQuery = (IRPTCustomProcessingStateQuery) stateQuery;
            IRPTQueryMetaData qmd = RPTQueryMetaDataRegistry.getInstance().getQueryMetaData(customQuery.getClass());
            result = qmd.getOutgoingEventClasses(this);
        } else {
            ArrayList list = new ArrayList(10);
            addOutgoingEventClasses(list, stateQuery);
            result = (Class[]) list.toArray(new Class[list.size()]);
        }
        return result;
    }

    public boolean canHaveSource(IRPTElementSpec sourceSpec) {
        return true;
    }

    public Object clone() {
        try {
            // Object.clone makes a shallow copy, so fields that refer to mutable objects are
            // shared with the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw (InternalError) new InternalError(e.getMessage()).initCause(e);
        }
    }
}
