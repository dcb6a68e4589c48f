package com.zalrizo.report.util;

import com.zalrizo.report.record.IRPTRecord;

/**
 * This inner API used by grouping system.
 * <p/>
 * Implementors of the IRPTNodeData defines
 * which fields has been used for grouping their values.
 */
public interface IRPTNodeData extends IRPTRecord {
    /**
     * Gets the identifier of the grouper
     */
    public Object getGrouperIdentifier();

    /**
     * Gets list of grouping values joined in string
     */
    public Object getGroupValue();
}
