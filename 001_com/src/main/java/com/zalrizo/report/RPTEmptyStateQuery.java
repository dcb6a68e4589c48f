package com.zalrizo.report;

public final class RPTEmptyStateQuery extends RPTAbstractStateQuery {

    /**
     * Version ID for persistent serialization.
     */
    static final long serialVersionUID = 8082961047738547692L;

    /**
     * Represents the type of query.
     */
    private static final String EMPTY_TYPE = "Empty";

    /**
     * Lazily created without synchronization, so concurrent first calls may briefly create
     * separate instances.
     */
    private static RPTEmptyStateQuery defaultInstance;

    public static RPTEmptyStateQuery getDefaultInstance() {
        // This is the shared instance for default queries; equality, not identity, decides
        // matching.
        if (defaultInstance == null) {
            defaultInstance = new RPTEmptyStateQuery();
        }
        return defaultInstance;
    }

    public static IRPTQueryMetaData getMetaData() {
        // Three arguments means no source class restriction: any source is accepted.
        return new RPTDefaultQueryMetaData(
                RPTEmptyStateQuery.class,
                EMPTY_TYPE,
                null) {
            public IRPTStateQuery createDefaultQuery(IRPTElementSpec elementSpecForEditor) {
                // The default query is the shared instance instead of a reflective new one, which
                // the protected constructor would prevent.
                return RPTEmptyStateQuery.getDefaultInstance();
            }
        };
    }

    /**
     * Creates new empty query.
     */
    protected RPTEmptyStateQuery() {
        super(false);
    }

    /**
     * Compares this query with the given object.
     *
     * @param obj Object object to compare.
     * @return boolean True if objects are equal.
     */
    public boolean equals(Object obj) {
        // Both sides must be RPTEmptyStateQuery, so a different query type never equals this one
        // even when the base fields match.
        return super.equals(obj) && obj instanceof RPTEmptyStateQuery;
    }

}
