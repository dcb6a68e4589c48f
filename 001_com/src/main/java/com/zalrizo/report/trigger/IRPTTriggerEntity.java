package com.zalrizo.report.trigger;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.util.IValueFiller;

/**
 * A trigger may track some business entities with different aspect (state). For
 * example a alert may track if one of its traded positions traded price exceeds
 * some threshold. This entity (i.e. traded position in the example) may be
 * created, updated or deleted as it represented in objects holding live trading
 * data. Each IRPTTriggerEntity represents some specific entity item in a trigger
 * representing in some way so that supported trigger processing logic may be
 * applied.
 * <p>
 * For example an alert may track trading positions in a live trading simulator
 * and the entity may be the same trading position with different trade price
 * states in time - each position occurrence that should be processed by some
 * alert is represented by the IRPTTriggerEntity that will be initialized at the
 * same way for given position only. At the same time different position
 * occurrences should be represented by different entity occurrences with the
 * same source action type.
 */
public interface IRPTTriggerEntity
    extends IValueFiller
{
    /**
     * Sets the source record, the action type (one of SOURCE_ACTION_...) and the removed flag.
     * Entities tracking the same item must end up equal after this call, because entity trigger
     * elements key their per-entity state on them.
     */
    void initialize( IRPTRecord _sourceRecord, int _sourceActionType, boolean _removed );

    /**
     * 
     * @return the value of the source action of the record. It is one of the
     *         predefined constants SOURCE_ACTION_...
     */
    int getActionType();

    /**
     * 
     * @return the source record entity to take trigger description from
     */
    IRPTRecord getSourceRecord();
    
    /**
     * 
     * @return true if the entity no longer exists comparing to last status
     */
    boolean isRemoved();
}
