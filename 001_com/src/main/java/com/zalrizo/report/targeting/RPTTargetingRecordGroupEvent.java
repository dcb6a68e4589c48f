/*
 * Groups RPTTargetingRecordEvent instances under one group key; because the constructor accepts
 * only that type, getEventAt can narrow its result with a cast.
 */
package com.zalrizo.report.targeting;

import com.zalrizo.report.RPTGroupEvent;

/**
 * RPTGroupEvent representing events from Targeting sources.
 */
public class RPTTargetingRecordGroupEvent extends RPTGroupEvent {
    private static final long serialVersionUID = 2128068407580302233L;

    /** For {@link java.io.Externalizable}. */
    public RPTTargetingRecordGroupEvent() {

    }

    public RPTTargetingRecordGroupEvent(Object group, RPTTargetingRecordEvent[] events, boolean tag) {
        super(group, events, tag);
    }

    @Override
    public RPTTargetingRecordEvent getEventAt(int eventInd) {
        return (RPTTargetingRecordEvent) super.getEventAt(eventInd);
    }

}
