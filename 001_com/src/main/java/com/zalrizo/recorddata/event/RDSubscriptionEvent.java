/*
 * Event recording that a record name was added or removed, tagged with the action code NAME_ADDED
 * (0) or NAME_REMOVED (1). It extends the feed event, so its stream holds the inherited feed
 * strings first, then the record name, then the action as a raw int.
 */
package com.zalrizo.recorddata.event;

import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RDSubscriptionEvent extends RDFeedEvent {
	private String recordName;

	/**
	 * Any int is accepted here, and no check limits it to the two constants.
	 */
	private int action;

	public static final int NAME_ADDED = 0;

	public static final int NAME_REMOVED = 1;

	public RDSubscriptionEvent() {
	}

	public RDSubscriptionEvent(String recordName, int action) {
		this.recordName = recordName;
		this.action = action;
	}

	public String getRecordName() {
		return this.recordName;
	}

	public int getAction() {
		return this.action;
	}

	public String toString() {
		return "RDSubscriptionEvent [name=" + this.recordName + ", action_=" + this.action + "]";
	}

	public void readExternal(ObjectInput in, StringBuilder strBuilder) throws IOException, ClassNotFoundException {
		super.readExternal(in, strBuilder);

		this.recordName = UtilityFunctions.readString(in, strBuilder);
		this.action = in.readInt();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);

		UtilityFunctions.writeString(out, this.recordName);
		out.writeInt(this.action);
	}
}
