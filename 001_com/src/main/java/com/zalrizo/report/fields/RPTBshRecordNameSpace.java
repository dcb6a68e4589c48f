/*
 * Lets a BeanShell interpreter read the fields of the current report record as plain script
 * variables. The namespace is built over the interpreter's own namespace and must then be
 * installed as that interpreter's namespace, because the static helpers cast
 * interpreter.getNameSpace() to this class, store the record on it and then evaluate. Variable
 * lookups check the record context first and pass any other name to the parent namespace. Because
 * the record is held in a field, concurrent evaluations through one namespace would overwrite each
 * other's record.
 */
package com.zalrizo.report.fields;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;
import bsh.UtilEvalError;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.GlobalSystem;

import java.util.Arrays;

public class RPTBshRecordNameSpace extends NameSpace {

    private static final long serialVersionUID = 1L;

    private IRPTRecord currentRecord;
    private String[] dependencyNames;

    public RPTBshRecordNameSpace( Interpreter interpreter, String[] dependencyNames, String name ) {
        super( interpreter.getNameSpace(), name );

        // The array is copied before sorting so the caller's array keeps its order. The sort is
        // required by the binary search in getVariable.
        this.dependencyNames = dependencyNames.clone();

        Arrays.sort( this.dependencyNames );
    }

    /**
     * Returns null when the expression evaluates to null, and otherwise the result's toString.
     * Evaluation errors arrive as IllegalStateException.
     */
    public static String getStringValue( Interpreter interpreter, IRPTRecord record, String expression )
            throws IllegalStateException {

        Object result = evalWithRecord( interpreter, record, expression );

        return result != null
                ? result.toString()
                : null;
    }

    public static double getNumericValue( Interpreter interpreter, IRPTRecord record, String expression )
            throws IllegalStateException {

        Object result = evalWithRecord( interpreter, record, expression );

        // Any Number is widened to double, so an Integer 3 gives 3.0.
        if ( result instanceof Number ) {
            return ( ( Number ) result ).doubleValue();
        }

        // A null result gives NaN without logging. Any other non-numeric result is logged and also
        // gives NaN.
        if ( result != null ) {
            GlobalSystem.getLogFacility().error().write( "Value " + result + " (" + result.getClass()
                    + ") cannot be cast to number" );
        }

        return Double.NaN;
    }

    /**
     * A ClassCastException is thrown if the interpreter's namespace is not this class. The record
     * stays set after the call returns.
     */
    private static Object evalWithRecord( Interpreter interpreter, IRPTRecord record, String expression )
            throws IllegalStateException {
        try {
            ( ( RPTBshRecordNameSpace ) interpreter.getNameSpace() ).setRecord( record );

            return interpreter.eval( expression );
        }
        catch ( EvalError ex ) {
            throw new IllegalStateException( ex );
        }
    }

    public void setRecord( IRPTRecord record ) {
        this.currentRecord = record;
    }

    @Override
    public Object getVariable( String name )
            throws UtilEvalError {

        // setRecord must be called first; with no record set, this line throws
        // NullPointerException.
        IRPTRecordContext context = currentRecord.getRecordContext();

        int index = context.getFieldIndex( name );

        if ( index >= 0 ) {
            // A record field missing from the declared dependencies is only logged; its value is
            // still returned.
            int ind = java.util.Arrays.binarySearch( dependencyNames, name );

            if ( ind < 0 ) {
                GlobalSystem.getLogFacility().error().write(
                        "Field " + name
                                + " is not defined in dependencies but is present in Bsh expression" );
            }

            // Numeric fields are boxed as Double so scripts see numbers; other fields are returned
            // as strings.
            return context.isFieldNumericAt( index )
                    ? Double.valueOf( currentRecord.getNumericFieldValueAt( index ) )
                    : currentRecord.getStringFieldValueAt( index );
        }

        // Names that are not record fields, such as script locals, resolve through the normal
        // namespace chain.
        return super.getVariable( name );
    }
}
