package com.zalrizo.eltrader.engine.filedb;

/**
 * The default implementation of IELTFdbTableConfig interface.
 */
public class ELTFdbDefaultTableConfig implements IELTFdbTableConfig {

    /**
     * Tags returned by getSessionInfoTableTags().
     */
    private static final int[] sessionInfoTableTags = new int[]
    {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
    };

    private String dbRoot;
    private String[] replicasDbRoots;
    private String tableName;
    private String [] stringFieldsNames;
    private int [] stringFieldsTags;
    private String [] numericFieldsNames;
    private int [] numericFieldsTags;

    /**
     * Creates default instance. Need to call setters to set all fields.
     */
    public ELTFdbDefaultTableConfig() {
        super();
    }

    /**
     * Creates an instance with provided values.
     * The string and numeric fields names and tags are left null.
     */
    public ELTFdbDefaultTableConfig(String dbRoot, String[] replicasDbRoots,
            String tableName) {
        // Used by testDb, where the tables need no indexed string or numeric fields.
        this(dbRoot, replicasDbRoots, tableName, null, null, null, null);
    }

    /**
     * Creates an instance with provided values.
     * The numericFieldsNames and numericFieldsTags are left null.
     */
    public ELTFdbDefaultTableConfig(String dbRoot, String[] replicasDbRoots,
            String tableName, String[] stringFieldsNames,
            int[] stringFieldsTags) {
        this(dbRoot, replicasDbRoots, tableName, stringFieldsNames,
                stringFieldsTags, 
                null, null);
    }

    /**
     * Creates an instance with provided values.
     */
    public ELTFdbDefaultTableConfig(String dbRoot, String[] replicasDbRoots,
            String tableName, String[] stringFieldsNames,
            int[] stringFieldsTags, String [] numericFieldsNames,
            int[] numericFieldsTags) {
        super();
        setDbRoot(dbRoot);
        setReplicasDbRoots(replicasDbRoots);
        setTableName(tableName);
        // Names and tags are stored as separate arrays; the code does not check that they have
        // matching lengths.
        setStringFieldsNames(stringFieldsNames);
        setStringFieldsTags(stringFieldsTags);
        setNumericFieldsNames(numericFieldsNames);
        setNumericFieldsTags(numericFieldsTags);
    }

    @Override
    public final String getDbRoot() {
        return dbRoot;
    }

    @Override
    public final String[] getReplicasDbRoots() {
        return replicasDbRoots;
    }

    @Override
    public final String getTableName() {
        return tableName;
    }

    @Override
    public final String[] getStringFieldsNames() {
        return stringFieldsNames;
    }

    @Override
    public final int[] getStringFieldsTags() {
        return stringFieldsTags;
    }

    @Override
    public final String[] getNumericFieldsNames() {
        return numericFieldsNames;
    }

    @Override
    public final int[] getNumericFieldsTags() {
        return numericFieldsTags;
    }

    @Override
    public final int[] getSessionInfoTableTags() {
        // Every instance returns the same shared array, so callers must not modify it.
        return ELTFdbDefaultTableConfig.sessionInfoTableTags;
    }

    /**
     * @param dbRoot The dbRoot to set.
     */
    protected final void setDbRoot(String dbRoot) {
        this.dbRoot = dbRoot;
    }

    /**
     * @param replicasDbRoots The replicasDbRoots to set.
     */
    protected final void setReplicasDbRoots(String[] replicasDbRoots) {
        this.replicasDbRoots = replicasDbRoots;
    }

    /**
     * @param tableName The tableName to set.
     */
    protected final void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * @param stringFieldsNames The stringFieldsNames to set.
     */
    protected final void setStringFieldsNames(String[] stringFieldsNames) {
        this.stringFieldsNames = stringFieldsNames;
    }

    /**
     * @param stringFieldsTags The stringFieldsTags to set.
     */
    protected final void setStringFieldsTags(int[] stringFieldsTags) {
        this.stringFieldsTags = stringFieldsTags;
    }

    /**
     * @param numericFieldsTags The numericFieldsTags to set.
     */
    protected final void setNumericFieldsTags(int[] numericFieldsTags) {
        this.numericFieldsTags = numericFieldsTags;
    }

    /**
     * @param numericFieldsNames The numericFieldsNames to set.
     */
    protected final void setNumericFieldsNames(String[] numericFieldsNames) {
        this.numericFieldsNames = numericFieldsNames;
    }
}
