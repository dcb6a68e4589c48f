/*
 * Holds a report's creation time, load location, registered manager names and source report
 * references. It can be filled from another runtime info or read from a stream. Serialization
 * writes a long time, the location string, the manager-name array and then the references, and
 * readExternal reads them back in that same order. The constructors store the given arrays without
 * copying them.
 */
package com.zalrizo.report;

import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

/**
 * Report runtime information.
 * 
 * @see com.zalrizo.report.IRPTReport#getRuntimeInfo()
 */
public class RPTReportRuntimeInfo implements IRPTReportRuntimeInfo {
    private Date timeCreated;
    private String reportLocation;
    private String[] managerNames;
    private IRPTReportReference[] sourceReportReferences;

    public RPTReportRuntimeInfo() {
    }

    /**
     * Copies only the four values exposed by the interface getters. Arrays are shared with what
     * those getters return.
     */
    public RPTReportRuntimeInfo(IRPTReportRuntimeInfo info) {
        this(info.getTimeCreated(), info.getReportLocation(), info
                .getManagersReportIsRegisteredWith(), info
                .getSourceReportReferences());
    }

    public RPTReportRuntimeInfo(Date timeCreated, String reportLocation,
            String[] managerNames, IRPTReportReference[] sourceReportReferences) {
        this.timeCreated = timeCreated;
        this.reportLocation = reportLocation;
        this.managerNames = managerNames;
        this.sourceReportReferences = sourceReportReferences;
    }

    /**
     * Returns the time when this report was created.
     */
    public Date getTimeCreated() {
        return timeCreated;
    }

    /**
     * Returns the location the report was loaded from.
     */
    public String getReportLocation() {
        return reportLocation;
    }

    /**
     * Returns names of managers that this report is currently registered with.
     */
    public String[] getManagersReportIsRegisteredWith() {
        return managerNames;
    }

    /**
     * Returns report source references.
     */
    public IRPTReportReference[] getSourceReportReferences() {
        return sourceReportReferences;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        // A null time is written as 0.
        output
                .writeLong(timeCreated == null ? 0 : timeCreated.getTime());
        UtilityFunctions.writeString(output, reportLocation);
        UtilityFunctions.writeStringArray(output, managerNames);

        // References are written as a count, with -1 for null, followed by each reference.
        // readReportReferences turns a negative count back into null and builds every element as
        // an RPTReportReference.
        RPTReportReference.writeReportReferences(output, sourceReportReferences);
    }

    public void readExternal(ObjectInput input) throws IOException,
            ClassNotFoundException {
        this.readExternal(input, new StringBuilder());
    }

    /**
     * The field order here must mirror writeExternal, because the stream carries no field tags.
     */
    public void readExternal(ObjectInput input, StringBuilder buffer)
            throws IOException, ClassNotFoundException {
        long time = input.readLong();
        // Reading maps 0 back to null, so a Date at exactly epoch 0 also comes back as null.
        timeCreated = time == 0 ? null : new Date(time);
        reportLocation = UtilityFunctions.readString(input, buffer);
        managerNames = UtilityFunctions.readStringArray(input, buffer);
        sourceReportReferences = RPTReportReference.readReportReferences(
                input, buffer);
    }

    public String toString() {
        return "RPTReportRuntimeInfo [timeCreated_=" + timeCreated
                + "\nreportLocation_=" + reportLocation + "\nmanagerNames_="
                + UtilityFunctions.arrayToString(managerNames, ",")
                + "\nsourceReportReferences_="
                + UtilityFunctions.objectArrayToString(sourceReportReferences, true)
                + "]";
    }

}
