/*
 * Describes a facade report: a report name plus an array of references to the reports it joins.
 * The first reference is treated as the defining source, and the outgoing event classes are taken
 * from that report's spec when it can be found. Copies made by the copy constructor and clone get
 * their own references array. Structure checking requires only a non-blank report name.
 */
package com.zalrizo.report.facade;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportReference;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractReportSpec;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;

import java.util.ArrayList;

public class RPTFacadeReportSpec extends RPTAbstractReportSpec
{

    private static final long serialVersionUID = 1;

    /**
     * May be null; getReportReferenceCount then reports zero.
     */
    private IRPTReportReference[] reportReferences;


    /**
     * Leaves both the report name and the references null.
     */
    protected RPTFacadeReportSpec()
    {
        super(null);
    }

    public RPTFacadeReportSpec(String reportName, IRPTReportReference[] reportReferences)
    {
        super(reportName);
        setReportReferences(reportReferences);
    }

    public RPTFacadeReportSpec(RPTFacadeReportSpec spec)
    {
        // Copies only the report name and references through copyFrom.
        copyFrom(spec);
    }

    protected void addOutgoingEventClasses(ArrayList eventClasses, IRPTStateQuery query)
    {
        super.addOutgoingEventClasses(eventClasses, query);
    }

    public IRPTElementSpec getDefiningSourceSpec()
    {
        try
        {
            // Returns null when there are no references or the first one does not resolve to a
            // report. An access error is logged and also gives null.
            if (getReportReferenceCount() <= 0)
                return null;

            IRPTReport definingSource =
                    RPTUtilityFunctions.findReport(getReportReferenceAt(0));
            if (definingSource == null)
                return null;

            return definingSource.getSpec();
        }
        catch (RPTAccessException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
            return null;
        }
    }

    public Class[] getOutgoingEventClasses(IRPTStateQuery query)
    {
        // When no defining report can be found, the classes declared by the abstract spec are used
        // instead.
        IRPTElementSpec definingSourceSpec =
                getDefiningSourceSpec();

        // A facade is nothing but a shell over an existing report so it can produce
        // whatever its defining report can produce.
        return (definingSourceSpec != null)
                ? definingSourceSpec.getOutgoingEventClasses(query)
                : super.getOutgoingEventClasses(query);
    }

    public boolean canHaveSource(IRPTElementSpec element)
    {
        // Always false, whatever element is offered.
        return false;
    }

    protected void copyFrom(RPTFacadeReportSpec spec)
    {
        setReportName(spec.getReportName());
        // Array clone is shallow: the copy gets a new array holding the same reference objects,
        // and a null array stays null.
        this.reportReferences = spec.reportReferences != null
                ? spec.reportReferences.clone()
                : null;
    }


    public int getReportReferenceCount()
    {
        return reportReferences != null ? reportReferences.length : 0;
    }

    public IRPTReportReference getReportReferenceAt(int idx)
    {
        return reportReferences[idx];
    }

    protected void setReportReferences(IRPTReportReference[] reportReferences)
    {
        this.reportReferences = reportReferences;
    }

    /**
     * Return all the references of this facade
     *
     * @return a <code>IRPTReportReference</code> array containing all references.
     */
    public IRPTReportReference[] getReportReferences()
    {
        // Returns the internal array itself, so writing into it changes this spec.
        return this.reportReferences;
    }

    public Object clone()
    {
        // Built through the copy constructor, so the clone has its own references array.
        return new RPTFacadeReportSpec(this);
    }

    public void checkStructure() throws RPTElementStructureException
    {
        // Only the name is checked; a null name or one made only of whitespace is rejected, while
        // null or empty references pass.
        if (getReportName() == null || getReportName().trim().isEmpty())
            throw RPTElementStructureException.createReportNameIsEmpty();
    }

    public String toString()
    {
        // One line per reference follows the heading, so a spec with two references produces three
        // lines.
        StringBuffer sb = new StringBuffer();
        sb.append("Facade Report Specification");
        int count = getReportReferenceCount();
        for (int i = 0; i < count; ++i)
        {
            IRPTReportReference reportReference = getReportReferenceAt(i);
            sb.append('\n').append(reportReference.toString());
        }
        return sb.toString();
    }

}
