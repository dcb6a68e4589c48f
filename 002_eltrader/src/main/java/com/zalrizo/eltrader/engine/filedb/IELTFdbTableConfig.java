package com.zalrizo.eltrader.engine.filedb;

/**
 * Specifies methods which provide configuration of file based DB table
 */
public interface IELTFdbTableConfig {

	/**
	 * Returns root directory of file based DB table
	 */
	String getDbRoot ();

    /**
     * Returns replica roots
     */
    String[] getReplicasDbRoots();

	/**
	 * Returns name of file based DB table
	 */
	String getTableName ();

	/**
	 * Returns names of additional string value fields of file based DB table
	 */
	String[] getStringFieldsNames ();

	/**
	 * Returns tags of additional string value fields of file based DB table
	 */
	int[] getStringFieldsTags ();

	/**
	 * Returns names of additional numeric value fields of file based DB table
	 */
	String[] getNumericFieldsNames ();

	/**
	 * Returns tags of additional numeric value fields of file based DB table
	 */
	int[] getNumericFieldsTags ();

    /**
     * Returns all tags from session info table
     */
    int[] getSessionInfoTableTags();
}
