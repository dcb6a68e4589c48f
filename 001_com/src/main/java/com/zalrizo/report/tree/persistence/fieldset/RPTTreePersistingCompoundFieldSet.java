/*
 * Answers each persistability question with one of two wrapped field sets, chosen by the recovery
 * flag, so normal and recovery persisting can follow different field lists. The factory builds it
 * when a Fields element names both sets.
 */
package com.zalrizo.report.tree.persistence.fieldset;

import com.zalrizo.report.tree.IRPTNodeContext;
import com.zalrizo.report.tree.IRPTTreeField;

public class RPTTreePersistingCompoundFieldSet implements IRPTTreePersistingFieldSet {
    private IRPTTreePersistingFieldSet persistingFieldSet;
    private IRPTTreePersistingFieldSet recoveryFieldSet;

    public RPTTreePersistingCompoundFieldSet(IRPTTreePersistingFieldSet persistingFieldSet, IRPTTreePersistingFieldSet recoveryFieldSet) {
        this.persistingFieldSet = persistingFieldSet;
        this.recoveryFieldSet = recoveryFieldSet;
    }

    public boolean isFieldPersistable(IRPTNodeContext context, IRPTTreeField field, boolean forRecoveryPersister) {
        // The flag is passed on unchanged to the chosen set.
        IRPTTreePersistingFieldSet fieldSet = forRecoveryPersister ? recoveryFieldSet : persistingFieldSet;
        return fieldSet.isFieldPersistable(context, field, forRecoveryPersister);
    }

    public void checkActuality() {
        persistingFieldSet.checkActuality();
    }
}
