/*
 * Wraps a structural problem of a table element spec, keeping the triggering exception and copying
 * the dependency detail that matches its type into one of three fields. A no-cause factory instead
 * marks the "no fields" case by an error code alone. The anonymous value provider answers two
 * keys, the element type registered for the table spec class and the triggering exception's
 * message, so callers can read these values by name.
 */
package com.zalrizo.report.table;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.util.fields.RPTUnknownFieldException;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.dependency.CyclicDependenciesException;
import com.zalrizo.util.dependency.DependencyException;
import com.zalrizo.util.dependency.ExtraDependenciesException;

/**
 * Class extracts table element's structure exception part and associates extracted problem with an error code.
 */
public class RPTTableElementStructureException extends RPTElementStructureException {
    
    /*-- Member data -------------------------------------------------------------------------------*/
    
    private static final long serialVersionUID = 1L;
    
    /**
     * At least one field is expected.
     */
    protected static final String AT_LEAST_ONE_FIELD_IS_REQUIRED = "atLeastOneFieldIsRequired";
    
    /**
     * Field ids that a field depends on but that are absent; null unless the cause is an
     * ExtraDependenciesException.
     */
    private Object[] extraDependencies; // set for extra dependencies
    
    private Object[] cyclicDependenciesChain; // set for a cyclic chain
    
    private Object fieldId; // set for other dependency problems
    
    /*-- Constructors ------------------------------------------------------------------------------*/

    protected RPTTableElementStructureException() {
    }
    
    /**
     * The instanceof tests form an if/else chain, so at most one of the three fields is set; a
     * cause matching none of them leaves all three null.
     */
    public RPTTableElementStructureException(Throwable e) {
        super(e);
        if (e instanceof ExtraDependenciesException) {
            extraDependencies = ((ExtraDependenciesException)getTriggeringException()).getExtraDependencies();
        }
        else if (e instanceof CyclicDependenciesException) {
            cyclicDependenciesChain = ((CyclicDependenciesException)getTriggeringException()).getCyclicDependenciesChain();
        }
        else if (e instanceof DependencyException) {
            fieldId = ((DependencyException)getTriggeringException()).getEntityId();
        }
    }
    
    /**
     * Used by the table spec's uncorrectable-part check when its field id array is null or empty;
     * no triggering exception is attached, so only the error code tells the problem.
     */
    public static RPTTableElementStructureException createAtLeastOneFieldIsRequired() {
        RPTTableElementStructureException res = new RPTTableElementStructureException();
        res.setErrorCode(AT_LEAST_ONE_FIELD_IS_REQUIRED);
        return res;
    }
    
    public Object getFieldId() {
        return fieldId;
    }
    
    /**
     * Returns the cyclic dependencies chain.
     * 
     * @return An <code>Object[]</code>.
     */
    public Object[] getCyclicDependenciesChain() {
        return cyclicDependenciesChain;
    }

    /**
     * Returns the extra dependencies array.
     * 
     * @return An <code>Object[]</code>.
     */
    public Object[] getExtraDependencies() {
        return extraDependencies;
    }
    
    public IValueProvider getValueProvider() {
        return new IValueProvider() {
            public Object getValue(Object key) {
                // The key must be non-null, since equals is called on it.
                if (key.equals("elementType")) {
                    return RPTElementTypeRegistry.getInstance().getElementType(RPTTableElementSpec.class);
                }
                if (key.equals("error")) {
                    return getTriggeringExceptionMessage();
                }
                // Any key other than the two handled here yields null.
                return null; // unsupported value
            }
        };
    }
    
    /**
     * Demo entry point: initializes the directory and element type registries, registers the table
     * spec under "tableElement", then prints three wrapped exceptions; any failure is only printed
     * as a stack trace.
     */
    public static void main(String[] args) {
        try {
            DirectorySystem.initializeDefault("e:\\Acme\\Projects\\Releases\\Acme\\RPTInfra2.0\\release\\demo\\Directory");
            RPTElementTypeRegistry.initialize();
            RPTElementTypeRegistry.getInstance().registerElementType("tableElement", RPTTableElementSpec.class);
            
            System.out.println(new RPTTableElementStructureException(new RPTUnknownFieldException("fieldId")));
            System.out.println(new RPTTableElementStructureException(new CyclicDependenciesException("field", 
                new Object[]{"f1", "f2"})));
            System.out.println(new RPTTableElementStructureException(new ExtraDependenciesException("field", "FooField", 
                new Object[]{"f1", "f2"})));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
