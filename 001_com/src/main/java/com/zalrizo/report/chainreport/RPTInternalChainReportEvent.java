/*
 * Event raised by a chain report, carrying which change happened to its element list as one of the
 * ACTION_ constants and externalizing that code after the inherited fields.
 */
package com.zalrizo.report.chainreport;

import com.zalrizo.report.RPTEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RPTInternalChainReportEvent extends RPTEvent {
    /**
     * Version UID
     */
    static final long serialVersionUID = 6551551591571867485L;
    // Actions
    public static final int ACTION_ELEMENT_ADDED = 0;
    public static final int ACTION_ELEMENT_REMOVED = 1;

    private int action;

    /**
     * Used when the event is rebuilt through readExternal; until then the action stays 0, which
     * equals ACTION_ELEMENT_ADDED.
     */
    public RPTInternalChainReportEvent() {
    }

    public RPTInternalChainReportEvent(RPTChainReport source, int action) {
        super(source, false);
        this.action = action;
    }

    /**
     * The cast holds for events built with the two-argument constructor, whose source is always a
     * RPTChainReport.
     */
    public RPTChainReport getSourceChainReport() {
        return (RPTChainReport)getSource();
    }

    public int getAction() {
        return action;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // Written as a short, so readExternal must read a short at the same position, after the
        // superclass fields.
        out.writeShort(action);
    }

    public void readExternal(ObjectInput in, StringBuilder deprecatedWarnings)
            throws IOException, ClassNotFoundException {
        super.readExternal(in, deprecatedWarnings);
        action = in.readShort();
    }

}
