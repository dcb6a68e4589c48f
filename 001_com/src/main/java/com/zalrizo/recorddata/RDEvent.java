/*
 * Carries one record update, tagged with the numeric id of its source, through the event service.
 * The source id travels in the custom event header and the record in the body. The body holds the
 * record's implementation id, then its class name when that id is negative, then the record's own
 * externalized fields. getRecord deserializes a pending body on demand, so most accessors and
 * writeExternal may trigger that read first.
 */
package com.zalrizo.recorddata;

import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.eventsrvc.event.ESEventUtilities;
import com.zalrizo.jms.eventsrvc.ESProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Objects of this class are used for propagating updates from the Record Data facility
 * into the internal network.
 */
public class RDEvent extends ESEventBase
{

    /** The source of the event (provider ID) */
    private int sourceId;

    /** The event's record */
    private IRDRecord record;
    
    /**
     * Transient, so it is never serialized; volatile so that setWasCoalesced and wasCoalesced can
     * read it without the lock.
     */
    private transient volatile boolean coalesced;
    
    /**
     * Shared by every RDEvent; -2 marks an implementation id that is not yet resolved.
     */
    private static final AtomicInteger implIdCache = new AtomicInteger(-2); 
    
    
    /**
     * Default constructor added with empty body in order to satisfy the
     * Externalizable interface implementation
     */
    public RDEvent()
    {
    }
    
    /**
     * Constructor to be used for creating event objects per copied update for the
     * pending updates storage
     * 
     * @param sourceId the identifier of the data source 
     * @param record the update's record
     */
    RDEvent(int sourceId, IRDRecord record)
    {
        this.sourceId = sourceId;

        // The record is stored as given, not copied.
        this.record = record;
    }
    
    public String toString() {
    	// Goes through getRecord, so printing an event can trigger deserialization of its body.
    	return "RDEvent - [source: " + sourceId + ", record: " + getRecord().toString() +"]";
    }
    
    // -----------------Implementation of methods of Externalizable--------------------
        
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        super.writeExternal(out);

        // Calls getRecord rather than reading the field, so a body still pending is deserialized
        // before it is written back out.
        writeRecord(out, getRecord());
    }
    
    
    public void readExternal(ObjectInput in, StringBuilder stringBuilder)
        throws IOException
        , ClassNotFoundException
    {
        super.readExternal(in, stringBuilder);
        
        // Deserialize record
        record = readRecord(in, stringBuilder);
    }
    
    public boolean isInternalRecord() {
        // False when the record is null.
        return record instanceof RDInternalRecord;
    }
    
    public IRDRecord getRecord()
    {
        // Deserialization errors are only logged, so the caller may then get a null record.
        if (!ESEventUtilities.wasMessageBodyDeserialized(this)) {
            try {
                deserializeBody(new StringBuilder());
            }
            catch (ClassNotFoundException e) {
                GlobalSystem.getLogFacility().error().write(e);
            } 
            catch (IOException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }

        return record;
    }
    
    public int getSourceId()
    {
        return sourceId;
    }

    public void clearRecord() {
        record = null;
    }
    
    @Override
    public int getImplId()
    {
        // First use resolves the id. If two threads race, both compute it, only one compareAndSet
        // wins, and the loser adopts the stored value, so every caller returns the same id.
        int implId = implIdCache.get();
        if (-2 == implId) {
            implId = EventService.getObjectImplId(this);
            if (!implIdCache.compareAndSet(-2, implId)) {
                implId = implIdCache.get();
            }
        }
        return implId;
    }
    
    // -------------------------------------------------------------    


    // ------ CLONEABLE INTERFACE IMPLEMENTATION ----------
    @Override
    public Object clone()
    {
        try {
            // super.clone copies the fields; the record is then cloned so the copy does not share
            // it.
            RDEvent copy = (RDEvent) super.clone();
            if (null != record) {
	            copy.record = (IRDRecord)record.clone();
            }

            copy.sourceId = this.sourceId;
            return copy;
        }
        catch (Throwable e) {
            // Any failure, including CloneNotSupportedException, propagates unwrapped even though
            // clone declares no checked exception.
            throw sneakyThrow(e);
        }
    }
    // ----------------------------------------------

    @Override
    public final boolean isSerializingOnCallerThread()
    {
        // For internal records the record chooses the thread: caller-thread serialization is the
        // inverse of its serializeOnSocketSenderThread flag.
        return isInternalRecord() ? !((RDInternalRecord) record).serializeOnSocketSenderThread() : super.isSerializingOnCallerThread();
    }

    @Override
    public final boolean canBeRepublished()
    {
        // Only internal records can be republished, and only when they report the event as
        // reusable.
        return isInternalRecord() ? ((RDInternalRecord) record).isEventReusable() : false;
    }

    @Override
    public void setSocketWriteTimestamp(long socketWriteTimestamp)
    {
        super.setSocketWriteTimestamp(socketWriteTimestamp);

        // Uses the field directly, so stamping the time never forces deserialization.
        if (null != record) {
            record.setSocketWriteTimestamp(socketWriteTimestamp);
        }
    }

    protected void writeRecord(ObjectOutput out, IRDRecord record) throws IOException
    {
        out.writeInt(record.getImplId());
        // A negative id means the reader cannot instantiate by id, so the class name is written
        // for it to instantiate by name.
        if (record.getImplId() < 0) {
            UtilityFunctions.writeString(out, record.getClass().getName());
        }
        
        record.writeExternal(out);
    }
    
    protected IRDRecord readRecord(ObjectInput in, StringBuilder stringBuilder) throws IOException, ClassNotFoundException
    {
        IRDRecord result = null;
        // Must mirror writeRecord: the id first, then the class name only when the id yields no
        // object.
        int recordId = in.readInt();
        try {
            result = (IRDRecord) ESProvider.instantiateObject(recordId);
            if (null == result) {
                String implClass = UtilityFunctions.readString(in, stringBuilder);
                checkRecordClass(implClass);
                IRDRecord res = (IRDRecord) ESProvider.instantiateObject(implClass);
                result = res;
            }
            // The reflection exceptions below are logged and rethrown as IOException, so no null or
            // partly read record is returned.
            result.readExternal(in, stringBuilder);
        }
        catch (InvocationTargetException e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new IOException(e);
        }
        catch (IllegalAccessException e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new IOException(e);
        }
        catch (InstantiationException e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new IOException(e);
        }
        
        return result;
    }

    /** Resolves the named class without initializing it and verifies that it implements {@link IRDRecord} */
    private static void checkRecordClass(String implClass) throws IOException, ClassNotFoundException
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (null == loader) {
            loader = IRDRecord.class.getClassLoader();
        }
        // The class is loaded without running its static initializers, so its type is checked
        // before any of its code runs.
        Class<?> cls = Class.forName(implClass, false, loader);
        if (!IRDRecord.class.isAssignableFrom(cls)) {
            throw new InvalidClassException(implClass, "not an IRDRecord implementation");
        }
    }

    @Override
    protected void readCustomHeaderExternal(ObjectInput in, StringBuilder stringBuilder) throws IOException, ClassNotFoundException
    {
        // Must read exactly what writeCustomHeaderExternal writes, one int, in the same order.
        this.sourceId = in.readInt();
    }

    @Override
    protected void writeCustomHeaderExternal(ObjectOutputStream out) throws IOException
    {
        out.writeInt(sourceId);
    }

    public boolean setWasCoalesced(boolean coalesced) {
    	// Returns the previous value. If the flag is already false, setWasCoalesced(true) returns
    	// false and sets it; a second call returns true.
    	if (coalesced == this.coalesced) {
    		return coalesced;
    	}
    	
    	synchronized (this) {
    		// Rechecked under the lock so that, among concurrent setters of the same value, only
    		// one sees the old value.
    		if (coalesced == this.coalesced) {
    			return coalesced;
    		}
    		boolean oldVal = this.coalesced;
    		this.coalesced = coalesced;
    		return oldVal;
    	}
    }
    
    public boolean wasCoalesced() {
    	return coalesced;
    }

    /** Rethrows any throwable without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked through erasure, so the throwable leaves as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
    
}
