package com.zalrizo.report.buffered.record;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTEventExternalizationHelper;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordDefaultMethodUtil;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.record.RPTRecordEventExternalizationHelper;
import com.zalrizo.report.record.RPTRecordExternalizationHelper;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.IDebugStringProvider;
import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.BitSet;

/**
 * Event that accumulates and sends several records events at a time.
 */
public class RPTBufferedRecordsEvent extends RPTEvent {

	static final long serialVersionUID = 3344057739478350448L;

	/**
     * Create empty event that can be populated by properties read from external.
     */
    public RPTBufferedRecordsEvent() {
    }

    /**
     * Create buffered event that can contain only provided data.
     * 
     * @param source
     *          the object where the event originated.
     * @param eventContext
     *          event context.
     * @param records
     *          array of records.
     * @param recordActions
     *          array of actions that describe what exactly happened with records.
     * @param limit
     *          anything externalized with this event would be limited.
     * @throws IllegalArgumentException
     *           is thrown if records and actions arrays have different size.
     */
    public RPTBufferedRecordsEvent( Object source, IRPTEventContext eventContext, IRPTRecord[] records, int[] recordActions,
            boolean limit ) {
        // Supplies the shared empty updates array so events built without updates still have a
        // non-null recordUpdates.
        this( source, eventContext, records, recordActions, IRPTRecordUpdate.EMPTY_ARRAY, limit );
    }

    /**
     * Create buffered event.
     * 
     * @param source
     *          the object where the event originated.
     * @param eventContext
     *          event context.
     * @param records
     *          array of records.
     * @param recordActions
     *          array of actions that describe what exactly happened with records.
     * @param recordUpdates
     *          array of record updates.
     * @param limit
     *          anything externalized with this event would be limited.
     * @throws IllegalArgumentException
     *           is thrown if records and actions arrays have different size.
     */
    public RPTBufferedRecordsEvent( Object source, IRPTEventContext eventContext, IRPTRecord[] records, int[] recordActions,
            IRPTRecordUpdate[] recordUpdates, boolean limit ) {
        super( source, eventContext, limit );
        // The two arrays are paired by index, so a null array or a length mismatch is rejected
        // here rather than failing later during writing or reading.
        if( records == null || recordActions == null || records.length != recordActions.length )
            throw new IllegalArgumentException( "Records and actions arrays should have the same sise" );
        // The caller's arrays are stored as given, so later changes to them are seen by this
        // event.
        this.records = records;
        this.actions = recordActions;
        // A null updates array is normalised to the empty array, so the other methods can read
        // recordUpdates.length without a null check.
        this.recordUpdates = recordUpdates != null ? recordUpdates : IRPTRecordUpdate.EMPTY_ARRAY;
    }

    /**
     * Create buffered event.
     * 
     * @param source
     *          the object where the event originated.
     * @param eventContext
     *          event context.
     * @param records
     *          array of records.
     * @param recordActions
     *          array of actions that describe what exactly happened with records.
     * @param recordUpdates
     *          array of record updates.
     * @param filteredOutFlags
     *          flags of filtered out records.
     * @param limit
     *          anything externalized with this event would be limited.
     * @throws IllegalArgumentException
     *           is thrown if records and actions arrays have different size.
     */
    public RPTBufferedRecordsEvent( Object source, IRPTEventContext eventContext, IRPTRecord[] records, int[] recordActions,
            IRPTRecordUpdate[] recordUpdates, BitSet filteredOutFlags, boolean limit ) {
        this( source, eventContext, records, recordActions, recordUpdates, limit );
        // A null flags set means no record is filtered out, as isRecordFilteredOutAt shows.
        this.filteredOutFlags = filteredOutFlags;
    }

    @Override
    public boolean isEmpty() {
        // The event counts as empty only when it has no records, has at least one update, and
        // every update carries nothing under the record externalization helper. No records and no
        // updates, or no helper, gives false.
        boolean empty = false;
        final RPTEventExternalizationHelper externalizationHelper = getEventExternalizationHelper();
        if( records.length == 0 && recordUpdates.length > 0 && externalizationHelper != null ) {
            empty = true;
            // This cast expects a record-oriented helper. Any other helper type fails here with a
            // ClassCastException.
            final RPTRecordExternalizationHelper recordExternalizationHelper = ((RPTRecordEventExternalizationHelper) externalizationHelper)
                    .getRecordExternalizationHelper();
            for( int i = 0; empty && i < recordUpdates.length; i++ ) {
                empty = !RPTUtilityFunctions.isAnythingUpdated( recordUpdates[i], recordExternalizationHelper );
            }
        }
        return empty;
    }

    @Override
    public int getWeight() {
        // Weight is the number of records plus the number of updates. For example, 3 records and 2
        // updates give 5.
        return records.length + recordUpdates.length;
    }

    /**
     * Returns array of records of this event.
     * 
     * @return array of records of this event.
     */
    public IRPTRecord[] getRecords() {
        return records;
    }

    /**
     * Return flag that indicates that record was filtered out.
     * 
     * @param index
     *          index of record.
     * 
     * @return flag that indicates that record was filtered out.
     */
    public boolean isRecordFilteredOutAt( int index ) {
        // A bit that is not set, or no flags at all, means the record is not filtered out.
        return filteredOutFlags != null ? filteredOutFlags.get( index ) : false;
    }

    /**
     * Array of actions that describe what exactly happened with records.
     * 
     * @return array of actions that describe what exactly happened with records.
     */
    public int[] getActions() {
        return actions;
    }

    /**
     * Returns array of record updates.
     * 
     * @return array of record updates.
     */
    public IRPTRecordUpdate[] getRecordUpdates() {
        return recordUpdates;
    }

    public void setEventContext( IRPTEventContext eventContext ) {
        super.setEventContext( eventContext );
        // A default-constructed event has null records until readExternal fills them, so no
        // rebinding is done before then.
        if( records != null && eventContext instanceof RPTRecordEventContext ) {
            final IRPTRecordContext recordContext = ((RPTRecordEventContext) eventContext).getRecordContext();

            // Only the default record implementation can take the context. Other record types keep
            // the context they already have.
            if( recordContext instanceof RPTRecordContext ) {
                final RPTRecordContext impl = (RPTRecordContext) recordContext;

                for( int i = 0; i < records.length; i++ ) {
                    if( records[i] instanceof RPTDefaultRecord ) {
                        ((RPTDefaultRecord) records[i]).setRecordContext( impl );
                    }
                }
            }
            // Updates get the record context even when it is not a RPTRecordContext, as long as
            // the event context is record-oriented.
            for( int i = 0; i < recordUpdates.length; i++ ) {
                if( recordUpdates[i] instanceof RPTDefaultRecordUpdate ) {
                    ((RPTDefaultRecordUpdate) recordUpdates[i]).setRecordContext( recordContext );
                }
            }
        }
    }

    // -----------------------------------------------------------------------------
    // Externalizable implementation
    // -----------------------------------------------------------------------------

    public void writeExternal( ObjectOutput out ) throws IOException {
        super.writeExternal( out );

        final int eventsCount = records.length;
        // The write order below must match readExternal exactly: count, actions, records, filter
        // flags, update count, updates.
        out.writeInt( eventsCount );

        final RPTEventExternalizationHelper eventExternalizationHelper = getEventExternalizationHelper();
        // Only record-oriented helpers are accepted. This check runs after the count has already
        // gone to the stream.
        if( eventExternalizationHelper != null
                && !(eventExternalizationHelper instanceof RPTRecordEventExternalizationHelper) ) {
            // do not support not record-oriented contexts
            throw new IllegalStateException(
                    "While limiting buffered records event data cannot use context different from "
                            + RPTRecordEventContext.class );
        }
        final RPTRecordExternalizationHelper recordExternalizationHelper = eventExternalizationHelper != null ? ((RPTRecordEventExternalizationHelper) eventExternalizationHelper)
                .getRecordExternalizationHelper()
                : null;
        for( int i = 0; i < eventsCount; i++ ) {
            // Actions go out as shorts, so only values in the short range come back unchanged on
            // reading.
            out.writeShort( actions[i] );
        }
        for( int i = 0; i < eventsCount; i++ ) {
            // action 1 marks a removed record
            if( actions[i] != RPTRecordEvent.EVENT_RECORD_REMOVED ) {
                RPTUtilityFunctions.writeRecord( out, records[i], recordExternalizationHelper );
            }
            else {
                // Removed records may not be writable in full, so they take their own tagged form,
                // which readRemovedRecord reads back.
                writeRemovedRecord( out, records[i], recordExternalizationHelper );
            }
        }
        out.writeObject( filteredOutFlags );

        // With a helper, updates that carry nothing are dropped. The count written is the number
        // kept, so the reader can get fewer updates than this event holds; for example, 5 updates
        // with 2 empty are written as 3.
        if( recordExternalizationHelper != null ) {
            int size = 0;
            // Recording which updates to skip lets the count be written before the updates it
            // describes.
            final boolean[] ignored = new boolean[recordUpdates.length];
            for( int i = 0; i < recordUpdates.length; i++ ) {
                ignored[i] = !RPTUtilityFunctions.isAnythingUpdated( recordUpdates[i], recordExternalizationHelper );
                if( !ignored[i] ) {
                    size++;
                }
            }
            out.writeInt( size );
            for( int i = 0; i < recordUpdates.length; i++ ) {
                if( !ignored[i] ) {
                    RPTUtilityFunctions.writeRecordUpdate( out, recordUpdates[i], recordExternalizationHelper );
                }
            }
        }
        else {
            out.writeInt( recordUpdates.length );
            for( int i = 0; i < recordUpdates.length; i++ ) {
                RPTUtilityFunctions.writeRecordUpdate( out, recordUpdates[i], recordExternalizationHelper );
            }
        }
    }

    protected void writeRemovedRecord( ObjectOutput out, IRPTRecord record, RPTRecordExternalizationHelper helper )
            throws IOException {
        // record object could be externalized only if it is IExternalizable or Serializable
        if( record instanceof Serializable || record instanceof IExternalizable ) {
            // This boolean tells readRemovedRecord whether a full record or only an identifier
            // follows.
            out.writeBoolean( true );
            RPTUtilityFunctions.writeRecord( out, record, helper );
        }
        else {
            out.writeBoolean( false );
            // write identifier only
            out.writeObject( record.getIdentifier() );
        }
    }

    public void readExternal( ObjectInput in, StringBuilder reusableStringBuilder ) throws IOException,
            ClassNotFoundException {
        super.readExternal( in, reusableStringBuilder );

        final int eventCount = readCount( in );

        // Capacity starts at the smaller of the count and 1024 and grows only as elements are
        // actually read. A large count from a short stream then fails with an IOException before
        // memory is reserved for the full count. For example, a count of 3000 grows 1024, then
        // 2048, then 3000.
        int[] readActions = new int[Math.min( eventCount, INITIAL_READ_CAPACITY )];
        for( int i = 0; i < eventCount; i++ ) {
            if( i == readActions.length ) {
                final int[] grown = new int[grownCapacity( readActions.length, eventCount )];
                System.arraycopy( readActions, 0, grown, 0, i );
                readActions = grown;
            }
            readActions[i] = in.readShort();
        }
        actions = readActions;

        records = new IRPTRecord[eventCount];
        for( int i = 0; i < records.length; i++ ) {
            // action 1 marks a removed record
            if( actions[i] != RPTRecordEvent.EVENT_RECORD_REMOVED ) {
                records[i] = RPTUtilityFunctions.readRecord( in, reusableStringBuilder );
            }
            else {
                records[i] = readRemovedRecord( in, reusableStringBuilder );
            }
        }
        // The flags object may be null, which means no record is filtered out.
        filteredOutFlags = (BitSet) in.readObject();

        final int updatesCount = readCount( in );
        IRPTRecordUpdate[] readUpdates = new IRPTRecordUpdate[Math.min( updatesCount, INITIAL_READ_CAPACITY )];
        for( int i = 0; i < updatesCount; i++ ) {
            if( i == readUpdates.length ) {
                final IRPTRecordUpdate[] grown = new IRPTRecordUpdate[grownCapacity( readUpdates.length, updatesCount )];
                System.arraycopy( readUpdates, 0, grown, 0, i );
                readUpdates = grown;
            }
            readUpdates[i] = RPTUtilityFunctions.readRecordUpdate( in, reusableStringBuilder );
        }
        recordUpdates = readUpdates;
        // Records and updates read from the stream have no context yet, so they are bound to the
        // dummy context.
        setEventContext( DUMMY_CONTEXT );
    }

    private static final int INITIAL_READ_CAPACITY = 1024;

    private static int readCount( ObjectInput in ) throws IOException {
        final int count = in.readInt();
        // A negative count cannot come from writeExternal, so the stream is treated as corrupted.
        if( count < 0 ) {
            throw new StreamCorruptedException( "Negative element count: " + count );
        }
        return count;
    }

    private static int grownCapacity( int length, int count ) {
        // The doubling is done in long arithmetic so it cannot overflow past Integer.MAX_VALUE,
        // and the result is capped at the final count. For example, a length of 2048 with a count
        // of 3000 gives 3000.
        return (int) Math.min( (long) length * 2, count );
    }

    protected IRPTRecord readRemovedRecord( ObjectInput in, StringBuilder reusableStringBuilder ) throws IOException,
            ClassNotFoundException {
        if( in.readBoolean() ) {
            return RPTUtilityFunctions.readRecord( in, reusableStringBuilder );
        }
        else {
            // Only the identifier was written for this record, so a stub that holds just the
            // identifier stands in for it.
            return new RemovedRecord( in.readObject() );
        }
    }

    // -----------------------------------------------------------------------------
    // Returning object as string
    // -----------------------------------------------------------------------------

    public String toString() {
        return toString( 1 );
    }

    /**
     * Return string representation of object.
     * 
     * @param detailedLevel
     *          detailed level defines what information will be present in returned string. With 0 only the class name
     *          and the filtered out flags are returned.
     * @return the string representation of an object.
     */
    public String toString( int detailedLevel ) {
        final StringBuilder sb = new StringBuilder();
        sb.append( UtilityFunctions.getObjectClassName( this ) );

        // At level 0 only the class name and the filter flags appear.
        if( detailedLevel != 0 ) {
            if( records != null && records.length != 0 ) {
                sb.append( "[records: " );
                for( int i = 0; i < records.length; i++ ) {
                    sb.append( " (id=" ).append( records[i].getIdentifier() ).append( "; " );
                    sb.append( "action=" ).append( actions[i] ).append( ") " );

                    sb.append( records[i] instanceof IDebugStringProvider ? ((IDebugStringProvider) records[i])
                            .toString( detailedLevel ) : records[i].toString() );
                    if( i < records.length - 1 ) {
                        sb.append( '\n' );
                    }
                }
                sb.append( "]" );
            }
            if( recordUpdates != null && recordUpdates.length != 0 ) {
                sb.append( "[updates: " );
                for( int i = 0; i < recordUpdates.length; i++ ) {
                    sb.append( " (id=" ).append( recordUpdates[i].getIdentifier() ).append( ") " );

                    sb.append( recordUpdates[i] instanceof IDebugStringProvider ? ((IDebugStringProvider) recordUpdates[i])
                            .toString( detailedLevel ) : recordUpdates[i].toString() );
                    if( i < recordUpdates.length - 1 ) {
                        sb.append( "; " );
                    }
                }
                sb.append( "]" );
            }
        }
        sb.append( " filteredOutFlags=" ).append( filteredOutFlags );
        return sb.toString();
    }
    
    @Override
    public Object clone() {
        RPTBufferedRecordsEvent copy = null;
        // The record and update arrays are copied shallowly, so the copy shares the record and
        // update objects. The actions array and the filter flags stay shared with the original.
        copy = (RPTBufferedRecordsEvent) super.clone();
        if ( records != null ) {
        	copy.records = records.clone();
        }
        if ( recordUpdates != null ) {
        	copy.recordUpdates = recordUpdates.clone();
        }
        return copy;
    }

    // -----------------------------------------------------------------------------
    // Variables
    // -----------------------------------------------------------------------------

    /** Array of records */
    private transient IRPTRecord[] records;

    /** Record actions */
    private transient int[] actions;

    /** Record updated objects */
    private transient IRPTRecordUpdate[] recordUpdates;

    /** Flags of filtered out records. If the bit of a record is not set it is not filtered out. */
    private transient BitSet filteredOutFlags;

    // -----------------------------------------------------------------------------
    // Removed record
    // -----------------------------------------------------------------------------

    /**
     * Record helper class used for stub of removed record.
     */
    public static class RemovedRecord implements IRPTRecord {

        /**
         * The stub keeps only the identifier. Every field and context accessor that reads values
         * throws.
         */
        private Object identifier;

        /**
         * Create record object.
         * 
         * @param identifier
         *          identifier of remove record.
         */
        public RemovedRecord( Object identifier ) {
            this.identifier = identifier;
        }

        /**
         * Return identifier of removed record.
         * 
         * @return identifier of removed record.
         */
        public Object getIdentifier() {
            return identifier;
        }

        public String getStringFieldValueAt( int fieldIndex ) {
            throw new IllegalStateException( "Removed record values should not be accessed, only identifier should be used." );
        }

        public double getNumericFieldValueAt( int fieldIndex ) {
            throw new IllegalStateException( "Removed record values should not be accessed, only identifier should be used." );
        }

        public long getNanosSinceEpochAt( int fieldIndex ) {
            return RPTRecordDefaultMethodUtil.getNanosSinceEpochAt( this, fieldIndex );
        }

        public IRPTRecordContext getRecordContext() {
            throw new IllegalStateException(
                    "Removed record context should not be accessed, only identifier should be used." );
        }
        
        public Object clone() {
            Object copy = null;
            try {
                copy = super.clone();
            }
            catch( CloneNotSupportedException e ) {
                // Cloning cannot fail here because the class is its own clone target, so a failure
                // is raised as an InternalError with the cause kept.
                throw (InternalError) new InternalError( e.getMessage() ).initCause( e );
            }
            return copy;
        }
        
    }
}
