/*
 * Tells the element registry how to build a facade report from a facade spec. Accepted query
 * classes are whatever the creator of the first referenced report accepts for that report's spec,
 * and it falls back to the default rule when that chain cannot be followed. Creation constructs an
 * RPTFacadeReport and turns any structure error into a creation exception.
 */
package com.zalrizo.report.facade;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementCreatorRegistry;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;

/**
 * An implementation of an <code>IRPTElementCreator</code> interface for {@link RPTFacadeReport} element.
 *
 */
public class RPTFacadeReportCreator extends RPTAbstractElementCreator
{

    public Class getElementClass()
    {
        return RPTFacadeReport.class;
    }

    public Class getElementSpecClass()
    {
        return RPTFacadeReportSpec.class;
    }

    public boolean isQueryClassAcceptable(Class queryClass, IRPTElementSpec spec)
    {
        try
        {
            // The cast throws ClassCastException for a spec of another class; that exception is
            // not caught here.
            RPTFacadeReportSpec facadeSpec = (RPTFacadeReportSpec)spec;
            // Only the first reference matters; the report it resolves to decides which query
            // classes the facade accepts.
            if (facadeSpec.getReportReferenceCount() > 0)
            {
                IRPTReport springRegisteredReport =
                        RPTUtilityFunctions.findReport(facadeSpec.getReportReferenceAt(0));
                if (springRegisteredReport != null)
                {
                    IRPTElementSpec definingSourceSpec = springRegisteredReport.getSpec();
                    if (definingSourceSpec != null)
                    {
                        IRPTElementCreator factory = RPTElementCreatorRegistry.getInstance().
                                getElementFactory(definingSourceSpec.getClass());
                        if (factory != null)
                            return factory.isQueryClassAcceptable(queryClass, definingSourceSpec);
                    }
                }

            }
        }
        catch (RPTAccessException e)
        {
            // An access error is logged and handled like an unresolved report.
            GlobalSystem.getLogFacility().error().write(e);
        }

        // Reached when there are no references, the report is not found, its spec is null, no
        // factory is registered, or an access error occurred.
        return super.isQueryClassAcceptable(queryClass, spec);
    }

    public IRPTElement createReportElement(IRPTElementSpec spec)
            throws RPTReportCreationException
    {
        try
        {
            RPTFacadeReportSpec facadeSpec = (RPTFacadeReportSpec)spec;
            return new RPTFacadeReport(facadeSpec);
        }
        catch (RPTElementStructureException e)
        {
            // Structure errors raised by setSpec in the constructor are rethrown as creation
            // errors.
            throw new RPTReportCreationException(e);
        }
    }
}
