/*
 * Groovy counterpart of the BeanShell namespace: a script binding that serves the current record's
 * fields as variables. The static helpers require the script's binding to be an instance of this
 * class; they set the record on it and then run the script. Unlike the BeanShell version,
 * getNumericValue casts the result straight to Number, and getStringValue turns null into the text
 * "null".
 */
package com.zalrizo.report.fields;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.GlobalSystem;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.util.Arrays;

public class RPTGroovyRecordBinding extends Binding {

    private IRPTRecord currentRecord;
    private String[] dependencyNames;

    public RPTGroovyRecordBinding( String[] dependencyNames ) {
        this.dependencyNames = dependencyNames.clone();

        Arrays.sort( this.dependencyNames );
    }

    public static String getStringValue( Script script, IRPTRecord record )
            throws IllegalStateException {

        Object result = runWithRecord( script, record );

        // String.valueOf turns a null result into the text "null", not null.
        return String.valueOf( result );
    }

    public static double getNumericValue( Script script, IRPTRecord record )
            throws IllegalStateException {

        Object result = runWithRecord( script, record );

        // A non-numeric result throws ClassCastException and a null result throws
        // NullPointerException; neither is wrapped.
        return ( ( Number ) result ).doubleValue();
    }

    private static Object runWithRecord( Script script, IRPTRecord record )
            throws IllegalStateException {
        try {
            ( ( RPTGroovyRecordBinding ) script.getBinding() ).setRecord( record );

            return script.run();
        }
        catch ( Exception ex ) {
            throw new IllegalStateException( ex );
        }
    }

    public void setRecord( IRPTRecord record ) {
        this.currentRecord = record;
    }

    @Override
    public Object getVariable( String name ) {

        // setRecord must be called first; with no record set, this throws NullPointerException.
        IRPTRecordContext context = currentRecord.getRecordContext();

        int index = context.getFieldIndex( name );

        if ( index >= 0 ) {
            int ind = java.util.Arrays.binarySearch( dependencyNames, name );

            if ( ind < 0 ) {
                GlobalSystem.getLogFacility().error().write(
                        "Field " + name
                                + " is not defined in dependencies but is present in Groovy expression" );
            }

            return context.isFieldNumericAt( index )
                    ? Double.valueOf( currentRecord.getNumericFieldValueAt( index ) )
                    : currentRecord.getStringFieldValueAt( index );
        }

        // Names that are not fields go to the normal binding, which throws
        // MissingPropertyException for unknown variables.
        return super.getVariable( name );
    }
}
