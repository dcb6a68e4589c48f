package com.zalrizo.recorddata;

import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Event occurs when Provider send a new user record state to a IR
 */
public class RDStateEvent extends RDEvent {

	private String[] chainRecordNames;

	public RDStateEvent() {
	}
    /**
     * Constructor
     *
     * @param sourceId the event source id
     * @param record the user record state
     * @param chainRecordNames the names of original hierachy records where specified record is placed
     */
	public RDStateEvent(int sourceId, IRDRecord record, String[] chainRecordNames) {
		super(sourceId,record);
		this.chainRecordNames = chainRecordNames;
	}

    /**
     * Returns names of hierachy records in original provider data structure where current record is placed
     *
     * @return array of stings
     */
	public String[] getChainRecordNames() {
		return chainRecordNames;
	}

	public String toString() {
		return "RDStateEvent" + " - [" +"source: "+ getSourceId() + ", record: " + getRecord().toString() + "]";
	}

	/**
	 * Caches the implementation id for the whole class; -2 marks "not yet resolved", so
	 * getObjectImplId must never return -2 itself.
	 */
	static private final AtomicInteger implIdCache2 = new AtomicInteger(-2);
    public int getImplId() {
	    int res = implIdCache2.get();
	    if (-2 != res)
	        return res;
	    res = EventService.getObjectImplId(this);
        // If another thread stored its id first, the value already in the cache wins, so every
        // caller sees one id.
        return implIdCache2.compareAndSet(-2, res) ? res : implIdCache2.get();
    }

    public void readExternal(ObjectInput in, StringBuilder utf8Buffer) throws IOException, ClassNotFoundException {
        super.readExternal(in, utf8Buffer);
        int len = in.readInt();
        // A negative count can only come from a corrupt or mismatched stream, and would otherwise
        // yield an empty array without complaint.
        if (len < 0)
            throw new IOException("Invalid chain record names count: " + len);
        // Initial capacity is capped at 64 so a huge count read from the stream cannot force a
        // large allocation before any names are read.
        List<String> names = new ArrayList<String>(Math.min(len, 64));
        for (int i = 0; i < len; i++) {
            names.add(UtilityFunctions.readString(in, utf8Buffer));
        }
        chainRecordNames = names.toArray(new String[names.size()]);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        if (chainRecordNames == null) {
            // A null array is written as count 0, so after reading it back the field holds an
            // empty array, never null.
            out.writeInt(0);
        }
        else {
            out.writeInt(chainRecordNames.length);
            for (int i = 0; i < chainRecordNames.length; i++) {
                UtilityFunctions.writeString(out, chainRecordNames[i]);
            }
        }
    }
}
