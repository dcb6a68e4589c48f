/*
 * An event that reports a report being registered (action 0) or unregistered (action 1) on a named
 * manager. Every constructor marks it as a system event. Serialization appends the manager name
 * and then the action as an int after the superclass fields.
 */
package com.zalrizo.report;

import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The event that indicates report status in the manager changed. Report can be
 * registered or unregistered.
 */
public class RPTReportStatusEvent extends RPTEvent {
	static final long serialVersionUID = 1630792083742907501L;

	public static final int ACTION_WAS_REGISTERED_ON_MANAGER = 0;
	public static final int ACTION_WAS_UNREGISTERED_ON_MANAGER = 1;

	private String managerName;
	private int action;

	public RPTReportStatusEvent() {
		systemEvent_ = true;
	}

	public RPTReportStatusEvent(IRPTReport report, String managerName, int action) {
		// The report becomes the event source. The meaning of the false argument is defined by the
		// RPTEvent constructor.
		super(report, false);
		systemEvent_ = true;

		this.managerName = managerName;
		this.action = action;
	}

	public String getManagerName() {
		return this.managerName;
	}

	public int getAction() {
		return this.action;
	}

	/**
	 * Writes event to stream.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);

		UtilityFunctions.writeString(out, managerName);
		out.writeInt(action);
	}

	/**
	 * Reads event from stream.
	 */
	public void readExternal(ObjectInput in, StringBuilder aBuffer)
			throws IOException, ClassNotFoundException {
		// The superclass fields must be read before the name and action, matching the order used
		// in writeExternal.
		super.readExternal(in, aBuffer);

		managerName = UtilityFunctions.readString(in, aBuffer);
		action = in.readInt();
	}
}
