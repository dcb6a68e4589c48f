/*
 * Creates an RPTTestAdapter for a spec and wraps any construction failure in
 * RPTReportCreationException.
 */
package com.zalrizo.report.external.test;

import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.external.RPTAbstractExternalAdapterTypeCreator;
import com.zalrizo.report.external.RPTExternalAdapter;
import com.zalrizo.report.external.RPTExternalAdapterSpec;

public class RPTTestAdapterCreator extends RPTAbstractExternalAdapterTypeCreator {
    
    public RPTTestAdapterCreator() {
        super();
    }

    public RPTExternalAdapter createExternalAdapter(RPTExternalAdapterSpec spec) throws RPTReportCreationException {
        try {
            return new RPTTestAdapter(spec);
        } catch (Exception e) {
            throw new RPTReportCreationException(e);
        }
    }

}
