package com.zalrizo.report.table;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTRecordEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Represents a record change in a particular table element.
 */
public class RPTTableEvent extends RPTRecordEvent {

    static final long serialVersionUID = 8727399042004256665L;

    /**
     * Indicates whether this event is a part of a bundle of events that can be ignored.
     * This may be used by listeners to filter out events while an intermediate state
     * of the data source may be ignored.
     */
    private boolean eventAdjusting;

    /**
     * Constructor (required for externalization).
     */
    public RPTTableEvent() {
        super();
    }
    
    /**
     * Create a new table change event.
     *
     * @param sender The sender (data source) of this event.
     * @param type The event type.
     * @param object The record.
     * @param oldRecordISUpdate Passed to the record event.
     */
    public RPTTableEvent(Object sender, int type, IRPTRecord object, boolean oldRecordISUpdate) {
        super(sender, type, object, oldRecordISUpdate);
    }

    /**
     * Create a new table change event that is not adjusting.
     *
     * @param sender Refers to the sender (data source) of this event.
     * @param ctx The event context.
     * @param type The event type.
     * @param object The record.
     * @param oldRecordISUpdate Passed to the record event.
     */
    public RPTTableEvent(Object sender, IRPTEventContext ctx, int type, IRPTRecord object, boolean oldRecordISUpdate) {
        this(sender, ctx, type, object, false, oldRecordISUpdate);
    }
    
    /**
     * Create a new table change event.
     *
     * @param sender Refers to the sender (data source) of this event.
     * @param ctx The event context.
     * @param type The event type.
     * @param object The record.
     * @param adjusting Indicates that the source of events is inbetween actions 
     *  (adding, removal etc) and the event can in general be ignored until 
     *  all actions are done (indicated by the last event with <code>adjusting=false</code>.  
     * @param oldRecordISUpdate Passed to the record event.
     * 
     * @see #eventAdjusting
     */
    public RPTTableEvent(Object sender, IRPTEventContext ctx, int type, IRPTRecord object,
    	boolean adjusting, boolean oldRecordISUpdate) {
    	
        super(sender, ctx, type, object, oldRecordISUpdate);
        // Adjusting events may be skipped by listeners until an event with adjusting=false
        // arrives, which marks the end of the batch.
        this.eventAdjusting = adjusting;
    }
    
    /**
     * Create a new table change event from a record update.
     *
     * @param sender Refers to the sender (data source) of this event.
     * @param ctx The event context.
     * @param object The record update.
     * @param oldRecordISUpdate Passed to the record event.
     */
    public RPTTableEvent(Object sender, IRPTEventContext ctx, IRPTRecordUpdate object, boolean oldRecordISUpdate) {
        super(sender, ctx, object, oldRecordISUpdate);
        // An event built from a record update is never adjusting.
        this.eventAdjusting = false;
    }

    public IRPTTableRecord getNewTableRecord() {
        // The cast holds only for events whose new record is a table record, and it fails for any
        // other record type.
        return (IRPTTableRecord)getNewRecord();
    }
    
    public boolean isEventAdjusting() {
        return eventAdjusting;
    }

    /*-- Externalization methods --*/

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The flag is written after the superclass data, so readExternal must read it in the same
        // position; changing this order breaks compatibility with streams already written.
        out.writeBoolean(eventAdjusting);
    }

    public void readExternal(ObjectInput in, StringBuilder errorMessages) throws IOException, ClassNotFoundException {
        super.readExternal(in, errorMessages);
        eventAdjusting = in.readBoolean();
    }
    
}
