package com.zalrizo.report;

import com.zalrizo.util.GlobalSystem;

/**
 * Default class for query metadata.
 */
public class RPTDefaultQueryMetaData implements IRPTQueryMetaData {

    /**
     * Immutable once constructed; the arrays are stored as passed.
     */
    private Class queryClass;

    private String queryTypeString;

    private Class[] sourceClasses;

    private Class[] outgoingEventClasses;

    public RPTDefaultQueryMetaData(Class queryClass, String queryTypeString, Class[] outgoingEventClasses) {
        // With no source classes given, every source class is accepted.
        this(queryClass, queryTypeString, null, outgoingEventClasses);
    }

    /**
     * Creates new {@link RPTDefaultQueryMetaData} instance.
     *
     * @param queryClass {@link IRPTStateQuery} implementation class
     * @param queryTypeString string describing query type.
     * @param sourceClasses array of classes which describe the sources that
     *        are acceptable for the given query; <code>null</code> means any
     *        source is acceptable.
     * @param outgoingEventClasses array of classes which describe the set of
     *        events that can be fired by the given query; <code>null</code>
     *        means the outgoing event classes of the element spec are used.
     */
    public RPTDefaultQueryMetaData(Class queryClass, String queryTypeString, Class[] sourceClasses,
            Class[] outgoingEventClasses) {
        this.queryClass = queryClass;
        this.queryTypeString = queryTypeString;
        this.sourceClasses = sourceClasses;
        this.outgoingEventClasses = outgoingEventClasses;
    }

    /**
     * @see com.zalrizo.report.IRPTQueryMetaData#getQueryClass()
     */
    public Class getQueryClass() {
        return queryClass;
    }

    /**
     * @see com.zalrizo.report.IRPTQueryMetaData#getQueryTypeString()
     */
    public String getQueryTypeString() {
        return queryTypeString;
    }

    /**
     * @see com.zalrizo.report.IRPTQueryMetaData#isSourceClassAcceptable(java.lang.Class)
     */
    public boolean isSourceClassAcceptable(Class sourceClass) {
        boolean res = false;
        if (sourceClasses != null) {
            for (int i = 0; i < sourceClasses.length; i++) {
                // A match is a subclass or implementation of a listed class, not only exact
                // equality.
                if (sourceClasses[i].isAssignableFrom(sourceClass)) {
                    res = true;
                    break;
                }
            }
        }
        else {
            res = true; // null sourceClasses means that class is always
            // acceptable
        }

        return res;
    }

    /**
     * @see com.zalrizo.report.IRPTQueryMetaData#getOutgoingEventClasses(com.zalrizo.report.IRPTElementSpec)
     */
    public Class[] getOutgoingEventClasses(IRPTElementSpec elementSpecForEditor) {
        // With no explicit event classes, the element spec's classes are used; the spec must then
        // be non-null.
        return (outgoingEventClasses != null) ? outgoingEventClasses
                : elementSpecForEditor.getOutgoingEventClasses(null);
    }

    /**
     * @see com.zalrizo.report.IRPTQueryMetaData#createDefaultQuery(com.zalrizo.report.IRPTElementSpec)
     */
    public IRPTStateQuery createDefaultQuery(IRPTElementSpec elementSpecForEditor) {
        IRPTStateQuery qry = null;
        try {
            // Requires an accessible no-argument constructor. On failure the error is logged and
            // null is returned rather than thrown.
            qry = (IRPTStateQuery)queryClass.newInstance();
        }
        catch (Exception e) {
            GlobalSystem.getLogFacility().error().write("Cannot create default instance of query " + queryClass.getName());
        }
        return qry;
    }

}
