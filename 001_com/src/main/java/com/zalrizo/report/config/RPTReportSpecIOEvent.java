package com.zalrizo.report.config;

import com.zalrizo.report.IRPTReportReference;

/**
 * Resource IO event for a report spec, with its report reference kept as the descriptor.
 */
public class RPTReportSpecIOEvent extends RPTResourceIOEvent {


    public RPTReportSpecIOEvent(IRPTReportReference reportReference,
        String specName) {

        super(reportReference, specName);
    }

    /**
     * The cast holds because the only constructor stores an IRPTReportReference.
     */
    public IRPTReportReference getReportReference() {
        return (IRPTReportReference)super.getResourceDescriptor();
    }
}
