/*
 * Pairs a report spec with the references of its source reports, and compares and serializes the
 * pair. The spec is written as one object, then the references go through RPTReportReference's
 * helpers. readExternal must read in the same order that writeExternal writes.
 */
package com.zalrizo.report;

import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Report info represents report specification and the source report
 * references of the report.
 */
public class RPTReportInfo implements IRPTReportInfo
{
    protected IRPTReportSpec reportSpec_;
    protected IRPTReportReference[] sourceReportReferences_;
    
    public RPTReportInfo()
    {
    }

    public RPTReportInfo(IRPTReportSpec reportSpec,
            IRPTReportReference[] sourceReportReferences)
    {
        reportSpec_ = reportSpec;
        sourceReportReferences_ = sourceReportReferences;
    }
    
    public void setSourceReportReferences(
            IRPTReportReference[] sourceReportReferences)
    {
        sourceReportReferences_ = sourceReportReferences;
    }

    public void setReportSpec(IRPTReportSpec reportSpec)
    {
        reportSpec_ = reportSpec;
    }

    public IRPTReportSpec getReportSpec()
    {
        return reportSpec_;
    }

    public IRPTReportReference[] getSourceReportReferences()
    {
        return sourceReportReferences_;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        // Any IRPTReportInfo implementation can be equal, since its values are read through the
        // interface getters and compared with UtilityFunctions.propertiesEqual.
        if (obj instanceof IRPTReportInfo == false)
            return false;
        IRPTReportSpec rs = ((IRPTReportInfo)obj).getReportSpec();
        IRPTReportReference[] rrs = ((IRPTReportInfo)obj).getSourceReportReferences();
        return UtilityFunctions.propertiesEqual(reportSpec_, rs) &&
                UtilityFunctions.propertiesEqual(sourceReportReferences_, rrs);
    }
    
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Report Info:\n");
        sb.append("[");
        sb.append(reportSpec_);
        sb.append("\n");
        sb.append("Source report references:\n");
        // A null array prints as "null"; otherwise the references are listed in brackets through
        // Arrays.asList.
        sb.append(
                sourceReportReferences_ != null ? 
                        Arrays.asList(sourceReportReferences_) : null);
        sb.append("]");
        return sb.toString();
    }

    // --------------------------------------------------------------------------

    /**  save source report info 
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeObject(reportSpec_);
        RPTReportReference.writeReportReferences(out, sourceReportReferences_);
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // The error text passed to readReportReferences goes into a builder that is then
        // discarded, so callers that need it use the two-argument overload.
        readExternal(in, new StringBuilder());
    }

    public void readExternal(ObjectInput in, StringBuilder error)
        throws IOException, ClassNotFoundException
    {
        reportSpec_ = (IRPTReportSpec)in.readObject();
        sourceReportReferences_ = RPTReportReference.readReportReferences(in, error);
    }

}
