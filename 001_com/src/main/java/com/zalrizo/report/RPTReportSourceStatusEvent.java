package com.zalrizo.report;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The event that contains information about report source status been changed
 * for a report (status stands for the fact that new source been added or
 * deleted for a report).
 */
public class RPTReportSourceStatusEvent extends RPTEvent {
    /**
     * Action to notify listeners that report source was added.
     */
    public static final int REPORT_SOURCE_ADDED = 0x01;

    /**
     * Action that indicates that report source was removed.
     */
    public static final int REPORT_SOURCE_REMOVED = 0x02;

    private IRPTReportReference sourceReportReference;
    private int action;

    /**
     * The no-argument constructor is for deserialization; it still marks the event as a system
     * event.
     */
    public RPTReportSourceStatusEvent() {
        systemEvent_ = true;
    }

    public RPTReportSourceStatusEvent(Object source,
            IRPTReportReference sourceReportReference, int action) {
        super(source);
        systemEvent_ = true;

        this.sourceReportReference = sourceReportReference;
        this.action = action;
    }

    public int getAction() {
        return this.action;
    }

    /**
     * Gets the reference to the report which was added/removed for a report in
     * the <code>getSource()</code> property.
     * 
     * @return IRPTReportReference
     */
    public IRPTReportReference getSourceReportReference() {
        return sourceReportReference;
    }

    /**
     * Writes event to stream.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        // The action is written as one byte, so only values that fit in a byte round-trip
        // unchanged; the two defined actions do.
        out.writeByte(action);
        out.writeObject(sourceReportReference);
    }

    /**
     * Reads event from stream.
     */
    public void readExternal(ObjectInput in, StringBuilder aBuffer)
            throws IOException, ClassNotFoundException {
        super.readExternal(in, aBuffer);

        // readByte() is signed, so a written value above 127 would come back negative.
        action = in.readByte();
        sourceReportReference = (IRPTReportReference) in.readObject();
    }
}
