package com.zalrizo.util.record;

import java.util.EventListener;

/**
 * IRecordListener interface that should be
 * implemented by the listeners of events
 * from an instance of IRecordModel.
 */
public interface IRecordListener extends EventListener {
    /**
     * Process the event from model.
     *
     * @param event the event fired by the model
     */
    public void processEvent(RecordEvent event);
}
