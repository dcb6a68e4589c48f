/*
 * Turns a spec string into an RPTBufferedRecordsElementSpec. The parent converter parses the
 * string into a buffered spec, and its timeout, event count and significant field names are then
 * copied into the records variant. The class also provides a lazily created shared instance and a
 * default spec.
 */
package com.zalrizo.report.buffered.record.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.buffered.RPTBufferedElementSpec;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsElementSpec;
import com.zalrizo.report.buffered.xml.RPTBufferedElementSpecToStringConverter;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;

/**
 * XML converter for RPTBufferedRecordsElementSpec.
 */
public class RPTBufferedRecordsElementSpecToStringConverter extends RPTBufferedElementSpecToStringConverter {

    /**
     * Shared instance, created on the first call to getDefaultConverter and returned on later
     * calls.
     */
    private static RPTBufferedRecordsElementSpecToStringConverter defaultConverter;

    /** return a default instance of this converter. */
    public static IRPTElementSpecToStringConverter getDefaultConverter() {
        if( null == defaultConverter ) {
            synchronized( RPTBufferedRecordsElementSpecToStringConverter.class ) {
                // Checked again under the class lock so that threads passing the outer check
                // together create only one instance.
                if( null == defaultConverter ) {
                    defaultConverter = new RPTBufferedRecordsElementSpecToStringConverter();
                }
            }
        }
        return defaultConverter;
    }
    
    @Override
    public Class getElementSpecClass() {
        return RPTBufferedRecordsElementSpec.class;
    }

    public IRPTElementSpec convertStringToRPTElementSpec( String sElementSpec ) throws RPTCannotConvertSpecException {    
        // The cast requires the parent result to be an RPTBufferedElementSpec; any other type
        // throws ClassCastException.
        RPTBufferedElementSpec bufferedElementSpec = (RPTBufferedElementSpec)super.convertStringToRPTElementSpec( sElementSpec );
        
        // Only these three values are carried into the new records spec.
        return new RPTBufferedRecordsElementSpec( bufferedElementSpec.getTimeout(), 
                                                  bufferedElementSpec.getEventCount(),
                                                  bufferedElementSpec.getSignificantFieldNames() );                
    }

    public IRPTElementSpec createDefaultSpec() {
        return new RPTBufferedRecordsElementSpec();
    }
}
