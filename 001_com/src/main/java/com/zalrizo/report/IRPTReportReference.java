/*
 * Externalizable reference to a report by name, carrying its info, its state query and the
 * managers it is registered with.
 */
package com.zalrizo.report;

import com.zalrizo.util.IExternalizable;

public interface IRPTReportReference extends IExternalizable {

    /**
     * Shared zero-length array for returning no references.
     */
    public static final IRPTReportReference[] EMPTY_ARRAY = new IRPTReportReference[0];

    public String[] getManagersReportIsRegisteredWith();

    public String getReportName();

    public IRPTReportInfo getReportInfo();

    public IRPTStateQuery getStateQuery();
}
