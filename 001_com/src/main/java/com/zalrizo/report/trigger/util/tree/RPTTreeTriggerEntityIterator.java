/*
 * Concrete tree trigger iterator whose entities are RPTTreeTriggerEntity instances built with the
 * iterator's level identifier.
 */
package com.zalrizo.report.trigger.util.tree;

import com.zalrizo.report.trigger.IRPTTriggerEntity;

public class RPTTreeTriggerEntityIterator extends RPTTreeEventIterator {

    public RPTTreeTriggerEntityIterator(Object levelId) {
        super(levelId);
    }

    @Override
    protected IRPTTriggerEntity createEntity() {
        return new RPTTreeTriggerEntity(actualLevelId_);
    }
}
