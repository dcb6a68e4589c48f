package com.zalrizo.report.record;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTEventExternalizationHelper;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.IDebugStringProvider;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *
 * An event object for use with <code>IRPTRecordListener</code>s.
 * 
 * @see IRPTRecordListener
 * @see RPTRecordEventContext
 */
public class RPTRecordEvent extends RPTEvent {
    static final long serialVersionUID = 999767824140176320L;
    /**
     *  Action constants
     */
    public static final int EVENT_RECORD_INSERTED = 0;
    public static final int EVENT_RECORD_REMOVED = 1;
    public static final int EVENT_RECORD_CHANGED = 2;
    public static final int EVENT_RECORD_UPDATED = 3;
    public static final int EVENT_RECORD_MOVED = 4;
    
    /**
     *  Either an instance of <code>IRPTRecord</code>
     *  or an instance of <code>IRPTRecordUpdate</code>
     *  depending on whether it is a full record insertion
     *  or update event
     * 
     * @see IRPTRecord
     * @see IRPTRecordUpdate
     */
    protected transient Object value_;
    
    /**
     *  The action performed
     */
    protected int action_;

    /**
     * Indicates whether the event is potentially due to a move.
     */
    protected boolean isPotentiallyMoved_;

    /**
     * The record event has been filtered out from previous listeners
     */
    protected boolean isFilteredOut_;

    /**
     * The event is explicitly requesting that generation of record updates must generate all fields in
     * the record for which a value has changed, as opposed to only the fields that have actually changed
     * from one record version to the next.
     */
    protected boolean forceUpdatingFields_;
    
    /**
     *
     *  Used in serialization
     */
    public RPTRecordEvent() {
    }

    /**
     * Constructs an <code>RPTRecordEvent</code> object.
     * 
     * @param source the object that originated the event
     * @param action the record action performed 
     * @param value the record relevant to the action
     * @param linkOnly if <code>true</code> the event can only be transmitted through links
     *
     * @deprecated The records within this event could belong to domains for which no schema exists.
     * Use {@link #RPTRecordEvent(Object, IRPTEventContext, int, IRPTRecord, boolean) the constructor} that passes
     * in a schema mapping instead of the schema (i.e.{@code IRPTRecordContext} to protect against such cases).
     */
    @Deprecated
    public RPTRecordEvent( Object source, int action, IRPTRecord value, boolean linkOnly) {
        // Assume compatible contexts
        this(source,new RPTRecordEventContext(value.getRecordContext()), action, value, linkOnly);
    }

    /**
     * Constructs an <code>RPTRecordEvent</code> object. This ctor is to be used to wrap IRPTRecords inside RPTRecordEvents.
     * 
     * @param source The object that originated the event
     * @param context an instance of RPTRecordEventContext wrapping an IRPTRecordContext
     *        representing the mapping between value's records fields and the event fields.
     * @param action The record action performed.
     * @param value The record relevant to the action.
     * @param linkOnly if <code>true</code> the event can only be transmitted through links.
     *
     */
    public RPTRecordEvent( Object source, IRPTEventContext context, int action, IRPTRecord value, boolean linkOnly) {
        super(source, linkOnly);

        // Only the update constructor may produce EVENT_RECORD_UPDATED, because clone,
        // writeExternal and isEmpty cast value_ to IRPTRecordUpdate whenever the action is
        // UPDATED.
        if(action == EVENT_RECORD_UPDATED)
            throw new IllegalArgumentException("Action EVENT_RECORD_UPDATED cannot be used with IRPTRecord");

        action_ = action;
        value_ = value;
        // A move is stored as a change with the moved flag set, so getAction never returns
        // EVENT_RECORD_MOVED and listeners that switch on the action treat moves as changes.
        if (action_ == EVENT_RECORD_MOVED) {
            isPotentiallyMoved_ = true;
            action_ = EVENT_RECORD_CHANGED;
        }
        else {
            isPotentiallyMoved_ = false;
        }

        // Runs after value_ is set, because setEventContext fills in a missing record context on
        // the wrapped value.
        setEventContext(context);
    }

    /**
     * Constructs an <code>RPTRecordEvent</code> object.
     *
     * @param source The object that originated the event
     * @param value The record relevant to the action
     * @param linkOnly if <code>true</code> the event can only be transmitted through links
     *
     * @deprecated The records within this event could belong to domains for which no schema exists.
     * Use {@link #RPTRecordEvent(Object, IRPTEventContext, IRPTRecordUpdate, boolean) the constructor} that passes
     * in a schema mapping instead of the schema (i.e.{@code IRPTRecordContext} to protect against such cases).
     */
    @Deprecated
    public RPTRecordEvent(Object source, IRPTRecordUpdate value, boolean linkOnly)    {
        this(source, new RPTRecordEventContext(value.getRecordContext()), value, linkOnly);
    }

    /**
     * Constructs an <code>RPTRecordEvent</code> object.
     * 
     * @param source The object that originated the event
     * @param context an instance of RPTRecordEventContext wrapping an IRPTRecordContext
     *        representing the mapping between value's records fields and the event fields.
     * @param value The record relevant to the action
     * @param linkOnly If <code>true</code> the event can only be transmitted through links
     * 
     */
    public RPTRecordEvent( Object source, IRPTEventContext context, IRPTRecordUpdate value, boolean linkOnly) {
        super(source, linkOnly);
        // The action is fixed to UPDATED here, which keeps the rule that an UPDATED event always
        // wraps an IRPTRecordUpdate.
        action_ = EVENT_RECORD_UPDATED;
        value_ = value;
        isPotentiallyMoved_ = false;
        setEventContext(context);
    }

    /**
     * Creates an <code>RPTRecordEvent</code> for a record filtered out from previous listeners
     *
     * @param source The object that originated the event
     * @param value The record relevant to the action
     * @param linkOnly if <code>true</code> the event can only be transmitted through links
     */
    public static RPTRecordEvent createFilteredOutRecordEvent(Object source, IRPTRecord value, boolean linkOnly) {
        // The removed action matters: isFilteredOut_ is written, read and printed only for removed
        // events, so a filtered-out flag on any other action would be lost on the wire.
        RPTRecordEvent event = new RPTRecordEvent(source, EVENT_RECORD_REMOVED, value, linkOnly);
        event.isFilteredOut_ = true;
        return event;
    }

    /**
     * Returns the action from this <code>RPTRecordEvent</code>
     * 
     * @return EVENT_RECORD_INSERTED, EVENT_RECORD_REMOVED, EVENT_RECORD_UPDATED or EVENT_RECORD_CHANGED
     */
    public int getAction() {
        return action_;
    }

    /**
     * Indicates if this record event is potentially due to a move of a record in the underlying model.
     *
     * @return If the event is potentially due to a move of a record.
     */
    public boolean isPotentiallyMoved() {
        return isPotentiallyMoved_;
    }
    
    /**
     * Indicates if this event is a filtered out of previous listeners.
     *
     * @return If the event is filtered out of previous listeners.
     */
    public boolean isFilteredOut() {
        return isFilteredOut_;
    }

    /**
     * Returns the identifier of the <code>IRPTRecord</code> or the
     * <code>IRPTRecordUpdate</code> associated with this event.
     *
     * @see #getNewRecord
     * @see #getRecordUpdate
     * @return the identifier of the record (or record update) in the report model (i.e. the record id).
     */
    public Object getRecordIdentifier() {
        // Any value that is not an IRPTRecord is cast to IRPTRecordUpdate, so a null value_ fails
        // here with an exception instead of returning null.
        return value_ instanceof IRPTRecord ? ((IRPTRecord) value_).getIdentifier(): ((IRPTRecordUpdate) value_).getIdentifier();
    }

    /**
     * Returns the <code>IRPTRecord</code> associated with this event, if a full IRPTRecord is present
     *
     * @return null if an IRPTRecordUpdate is wrapped instead of an IRPTRecord.
     */
    public IRPTRecord getNewRecord() {
        return value_ instanceof IRPTRecord ? (IRPTRecord) value_: null;
    }

    /**
     * Returns the <code>IRPTRecordUpdate</code> associated with this event, if a IRPTRecordUpdate
     * is present
     *
     * @return null if an IRPTRecord is wrapped instead of an IRPTRecordUpdate.
     */
    public IRPTRecordUpdate getRecordUpdate() {
        return value_ instanceof IRPTRecordUpdate ? (IRPTRecordUpdate) value_: null;
    }

    /**
     *
     * Clones this RPTRecordEvent.
     * @return the cloned instance
     */
    public Object clone() {
    	Object value = null;
        RPTRecordEvent clone = (RPTRecordEvent) super.clone();

        // The wrapped value is copied into a fresh default record or update, so the clone does not
        // share value_ with this event. The branch relies on the action alone to pick the cast.
        clone.value_ = (action_ == EVENT_RECORD_UPDATED) ? new RPTDefaultRecordUpdate((IRPTRecordUpdate) value_) 
                        : new RPTDefaultRecord((IRPTRecord) value_);
        
        return clone;
    }
 
    
    /**
     * @inheritDoc
     * 
     * Specifically in the case of IRPTRecordUpdate events, RPTRecordEvents
     * with empty updates need to not get passed down.
     * 
     * So if the record event contains no update this method will return true.
     */
     public boolean isEmpty() {
		boolean isEmpty = false;
		RPTEventExternalizationHelper eextHelper = getEventExternalizationHelper();
		// Without an externalization helper no limited schema is known, so the event counts as
		// non-empty. Events that are not updates are never empty.
		if (action_ == EVENT_RECORD_UPDATED && eextHelper != null) {
			// Safe only while RPTRecordEventContext is the sole source of helpers; any other
			// helper type makes this cast throw ClassCastException.
			RPTRecordEventExternalizationHelper reeeh = (RPTRecordEventExternalizationHelper) eextHelper;
			isEmpty = !RPTUtilityFunctions.isAnythingUpdated(getRecordUpdate(), reeeh.getRecordExternalizationHelper());
		}
    	
    	return isEmpty;
    }

    /**
     * Writes this record event to a stream.
     * 
     *  @param oos
     * The stream.
     */
    public void writeExternal( ObjectOutput oos) throws IOException {
        super.writeExternal(oos);

        // The field order here must match readExternal exactly: action, moved flag, filtered flag
        // (removed only), value, then forceUpdatingFields_ (updates only).
        oos.writeShort(action_);
        oos.writeBoolean(isPotentiallyMoved_);
        // The filtered flag is written only for removed events, and readExternal reads it under
        // the same condition to stay aligned.
        if(action_ == EVENT_RECORD_REMOVED) {
            oos.writeBoolean(isFilteredOut_);
        }

        RPTEventExternalizationHelper eventContext = getEventExternalizationHelper();                                               
        // Record data can be limited to a client's schema only through a record helper. A null
        // context writes the full record with a null helper.
        if(eventContext != null && !(eventContext instanceof RPTRecordEventExternalizationHelper)) {
            throw(new IllegalStateException("While limiting record event data cannot use context different from " + RPTRecordEventContext.class));
        }

        RPTRecordExternalizationHelper helper = eventContext != null ?
            ((RPTRecordEventExternalizationHelper) eventContext).getRecordExternalizationHelper() : null;
        if(action_ == EVENT_RECORD_UPDATED) {
            RPTUtilityFunctions.writeRecordUpdate(oos, (IRPTRecordUpdate) value_, helper);
            // forceUpdatingFields_ is sent only with updates, so a receiver gets false for every
            // other action.
            oos.writeBoolean(forceUpdatingFields_);
        }
        else {
            RPTUtilityFunctions.writeRecord(oos, (IRPTRecord) value_, helper);
        }
    }

    /**
     * Sets the attributes from a stream of data coming from a remote report
     * 
     * @param ois
     * @param strBuf
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void readExternal(ObjectInput ois, StringBuilder strBuf) throws IOException, ClassNotFoundException {
        super.readExternal(ois, strBuf);

        // The action was written with writeShort, so it is read back as a short. Values outside
        // the short range would not survive the round trip.
        action_ = ois.readShort();
        isPotentiallyMoved_ = ois.readBoolean();
        if(action_ == EVENT_RECORD_REMOVED) {
            isFilteredOut_ = ois.readBoolean();
        }
        
        if(action_ == EVENT_RECORD_UPDATED) {
            value_ = RPTUtilityFunctions.readRecordUpdate(ois, strBuf);
            forceUpdatingFields_ = ois.readBoolean();
        }
        else {
            value_ = RPTUtilityFunctions.readRecord(ois, strBuf);
        }
        // The sender's context does not travel with the event, so the receiver gets a placeholder
        // context here.
        setEventContext(DUMMY_CONTEXT);
    }

    /**
     * Sets the event context for this event. If the wrapped record or update has no record context yet,
     * it gets the record context of the given event context.
     *
     * @param context the event context
     */
    @Override
    public void setEventContext(IRPTEventContext context) {
        // A record context the value already carries is never overwritten; only a null one is
        // filled from the event context.
        if(context instanceof RPTRecordEventContext) {
            if(value_ instanceof RPTDefaultRecord && ((RPTDefaultRecord) value_).getRecordContext() == null) {
                ((RPTDefaultRecord) value_).setRecordContext((RPTRecordContext) ((RPTRecordEventContext) context).getRecordContext());
            }
            else if(value_ instanceof RPTDefaultRecordUpdate && ((RPTDefaultRecordUpdate) value_).getRecordContext() == null) {
                ((RPTDefaultRecordUpdate) value_).setRecordContext((RPTRecordContext) ((RPTRecordEventContext) context).getRecordContext());
            }
        }
        // The base context is always set, even when the context is not a record event context.
        super.setEventContext(context);
    }
    
    /**
     * @return the flag stating whether this update is force updating all the modified fields in value_
     */
    public boolean isForceUpdatingFields() {
        return forceUpdatingFields_;
    }
    
    /**
     * @param anyFieldCondition the flag stating whether this update is force updating all the modified fields in value_
     */
    public void setForceUpdatingFields( boolean anyFieldCondition) {
        forceUpdatingFields_ = anyFieldCondition;
    }

    /**
     * returns the string representation of this <code>RPTRecordEvent</code>
     * 
     * @see Object#toString()
     */
    public String toString()    {
        return toString(1);
    }

    /**
     * {@inheritDoc}
     */
    public String toString(int detailLevel) {
        StringBuilder strBuf = new StringBuilder();
        strBuf.append(UtilityFunctions.getObjectClassName(this));
        strBuf.append("[");
        strBuf.append(paramString(detailLevel));
        strBuf.append("]");
        return strBuf.toString();
    }
    
    /**
     * Returns the string representation of the properties of this <code>RPTRecordEvent</code>
     * 
     * @return String
     */
    protected String paramString(int detailLevel)    {
        StringBuilder strBuf = new StringBuilder();
        // Throws if value_ is null, as getRecordIdentifier does.
        strBuf.append("id=").append(value_ instanceof IRPTRecord ? ((IRPTRecord) value_).getIdentifier() :
            ((IRPTRecordUpdate) value_).getIdentifier());
        strBuf.append("; action=");
        strBuf.append(getAction())
              .append("; ");
        strBuf.append(value_ instanceof IRPTRecord ? "record=" : "update=");
        // The detail level reaches the value only when it implements IDebugStringProvider;
        // otherwise its plain toString is used.
        if (value_ instanceof IDebugStringProvider) {
            strBuf.append(((IDebugStringProvider) value_).toString(detailLevel));
        } else {
            strBuf.append(value_);
        }
        if (action_ == EVENT_RECORD_REMOVED)
            strBuf.append(";isFilteredOut=").append(isFilteredOut_);
        
        return strBuf.toString();
    }
}
