package com.zalrizo.report;

/**
 * Query for requesting an state object which represents a complete
 * history
 * of an RPT element.
 * <p>
 * Metadata entry of this query has following properties:
 * <ul>
 * <li>Query type is {@link #QUERY_TYPE}</li>
 * <li>Default query factory creates a singleton instance.</li>
 * </ul>
 *
 */
public final class RPTCompleteStateQuery extends RPTAbstractStateQuery {

    static final long serialVersionUID = 2775793617272604465L;

    /**
     * Query type of complete state queries is {@value}
     */
    public static final String QUERY_TYPE = "None";

    private static RPTCompleteStateQuery instance;

    /**
     * Lazy creation without synchronization; two threads racing here can each build an instance,
     * so callers should not rely on identity.
     */
    public static RPTCompleteStateQuery getDefaultInstance () {
        if (instance == null)
            instance = new RPTCompleteStateQuery (false);

        return instance;
    }

    /**
     * Passes false, so the shared instance is built unfrozen.
     */
    protected RPTCompleteStateQuery (boolean freeze) {
        super (freeze);
    }

    /**
     * Returns a metadata object for this query
     */
    public static IRPTQueryMetaData getMetaData () {
        // The anonymous metadata ignores the element spec and always hands out the shared default
        // instance.
        return new RPTDefaultQueryMetaData (
                RPTCompleteStateQuery.class,
                QUERY_TYPE,
                null) {

            public IRPTStateQuery createDefaultQuery (
                    IRPTElementSpec elementSpec) {
                return RPTCompleteStateQuery.getDefaultInstance ();
            }
        };
    }

    /**
     * The instanceof check narrows the superclass comparison to queries of this exact class.
     */
    public boolean equals (Object o) {
        return super.equals (o)
                && o instanceof RPTCompleteStateQuery;
    }

    public String toString () {
        return "Complete state";
    }
}
