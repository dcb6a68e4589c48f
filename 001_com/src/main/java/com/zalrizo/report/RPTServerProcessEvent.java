/*
 * Event telling listeners that a named server process changed state, carrying the process name and
 * an action code, PROCESS_IS_DOWN or PROCESS_IS_UP. Both constructors mark it as a system event.
 * writeExternal and readExternal put these two fields after the superclass's own data, in the same
 * order.
 */
package com.zalrizo.report;

import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Notifies listeners that some server process has been stopped and is no longer available.
 * Listeners should query processes to get up-to-date state
 *
 */
public class RPTServerProcessEvent extends RPTEvent {

	
	static final long serialVersionUID = 4326010588957344762L;
	public static final int PROCESS_IS_DOWN = 0;
    public static final int PROCESS_IS_UP = 1;
    private int action;
    private String processName;

	/**
	 * Leaves action at 0 (PROCESS_IS_DOWN) and processName null until readExternal fills them.
	 */
	public RPTServerProcessEvent() {
        systemEvent_ = true;
	}

    public RPTServerProcessEvent(Object source, String processName, int action) {
        super(source, false);
        systemEvent_ = true;
        this.processName = processName;
        this.action = action;
        
    }

    /**
     * @return the action
     */
    public int getAction()
    {
        return action;
    }

    /**
     * @return the processName
     */
    public String getProcessName()
    {
        return processName;
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        // Action goes out as a short and is read back as a short in the same position, so these
        // writes and the reads below must stay in this order.
        out.writeShort(action);
        UtilityFunctions.writeString(out, processName);
    }

    public void readExternal(ObjectInput in, StringBuilder buffer) throws IOException, ClassNotFoundException
    {
        super.readExternal(in, buffer);
        action = in.readShort();
        processName = UtilityFunctions.readString(in, buffer);
    }

}
