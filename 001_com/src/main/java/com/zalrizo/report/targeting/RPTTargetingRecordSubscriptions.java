/*
 * Tracks a record together with the field sets subscribed for it. A singleton list is used while
 * there is one field set, and it switches to a CopyOnWriteArrayList once a second set is added;
 * removals that leave one set switch it back.
 */
package com.zalrizo.report.targeting;

import com.zalrizo.report.record.IRPTRecord;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Set of subscriptions of all {@link RPTTargetingFactTable}, associated with the given record.
 */
public class RPTTargetingRecordSubscriptions {

    private IRPTRecord record;
    private RPTTargetingFieldSet singleFieldSet;
    private Collection<RPTTargetingFieldSet> fieldSets;

    public RPTTargetingRecordSubscriptions(IRPTRecord record, RPTTargetingFieldSet fieldSet) {
        this.record = record;

        this.singleFieldSet = fieldSet;
        this.fieldSets = Collections.singletonList(fieldSet);
    }

    public IRPTRecord getRecord() {
        return record;
    }

    public Iterable<RPTTargetingFieldSet> getFieldSets() {
        return fieldSets;
    }

    /**
     * The first extra set copies the current single set into the new list before adding, so
     * neither is lost.
     */
    public void addFieldSet(RPTTargetingFieldSet fieldSet) {

        if (singleFieldSet != null) {

            fieldSets = new CopyOnWriteArrayList<RPTTargetingFieldSet>();
            fieldSets.add(singleFieldSet);

            singleFieldSet = null;
        }

        fieldSets.add(fieldSet);
    }

    /** Remove field set.
     *  Not thread safe.
     *
     * @return true, if size becomes 0.
     */
    public boolean removeFieldSet(RPTTargetingFieldSet fieldSet) {

        // With one set the match is by reference and true is returned; with a list, remove uses
        // equals, and the list collapses once a single entry is left.
        if (singleFieldSet != null) {

            if (singleFieldSet == fieldSet) {
                singleFieldSet = null;

                return true;
            }

        } else {
            fieldSets.remove(fieldSet);

            if (fieldSets.size() == 1) {
                singleFieldSet = ((CopyOnWriteArrayList<RPTTargetingFieldSet>) fieldSets).get(0);
                fieldSets = Collections.singletonList(singleFieldSet);
            }
        }

        return false;
    }
}
