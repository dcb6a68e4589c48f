/*
 * Serializable, cloneable query for an element's state. It tells whether sliced results are
 * preferred, names a preferred event context, and derives a copy with another context.
 */
package com.zalrizo.report;

import java.io.Serializable;

public interface IRPTStateQuery extends Serializable, Cloneable {

    public boolean isSlicedResultPreferred();

    public IRPTEventContext getPreferredEventContext();

    public Object clone();

    public IRPTStateQuery deriveWithContext(IRPTEventContext preferredEventContext);
}
