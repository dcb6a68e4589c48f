package com.zalrizo.report;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * RPTElementStatusEvent contains information about report element structure
 * and status.
 */
public class RPTElementStatusEvent extends RPTEvent {

    /**
     * Fixed serialization id for compatibility with previously written streams.
     */
    static final long serialVersionUID = 7027011353071403311L;

    /**
     * Action for element structure changes.
     */
    public  static final int ACTION_STRUCTURE_CHANGED = 0;

    /**
     * Action, presenting in this event.
     */
    private int action;

    /**
     * Creates new empty RPTElementStatusEvent.
     */
    public RPTElementStatusEvent() {
        // Status events are always marked as system events, so query sources deliver them without
        // flow conversion.
        systemEvent_ = true;
    }

    /**
     * Creates new RPTElementStatusEvent.
     *
     * @param source report element source of the event.
     * @param action int code of action.
     */
    public RPTElementStatusEvent(IRPTElement source, int action) {
        super(source, false);
        systemEvent_ = true;
        this.action = action;
    }

    /**
     * Returns code of action, presented by this event.
     *
     * @return int code of action, presented by this event.
     */
    public int getAction() {
        return action;
    }

    /**
     * Writes this event to the specified object output.
     *
     * @param out object output to write in.
     * @throws IOException if something goes wrong.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The action is written as a short, so only values in the short range round-trip; the read
        // side must use the same width.
        out.writeShort(action);
    }

    /**
     * Reads event from the specified object input.
     *
     * @param in object input to read from.
     * @param readerParams context for reading process.
     * @throws IOException if something goes wrong.
     * @throws ClassNotFoundException if some classes were not found.
     */
    public void readExternal(ObjectInput in, StringBuilder readerParams) throws IOException, ClassNotFoundException {
        super.readExternal(in, readerParams);
        // Must mirror writeExternal: superclass fields first, then the action as a short.
        action = in.readShort();
    }

}
