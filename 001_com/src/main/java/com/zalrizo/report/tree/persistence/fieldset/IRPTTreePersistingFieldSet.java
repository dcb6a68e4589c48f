/*
 * Contract for deciding whether a tree field of a node is persisted, with a separate answer for
 * the recovery persister.
 */
package com.zalrizo.report.tree.persistence.fieldset;

import com.zalrizo.report.tree.IRPTNodeContext;
import com.zalrizo.report.tree.IRPTTreeField;

public interface IRPTTreePersistingFieldSet {
    boolean isFieldPersistable(IRPTNodeContext context, IRPTTreeField field, boolean forRecoveryPersister);
    void checkActuality();
}
