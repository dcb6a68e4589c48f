package com.zalrizo.util.data;

import java.io.File;

/**
 * Reads and writes the backup of one database: a folder with one file per table.
 */
public interface IDBProcessor {

	/**
	 * Writes every table of the database to the folder.
	 */
	void exportTables(File folder) throws Exception;

	/**
	 * Reads every table file of the folder into the database (or into the importer set on the
	 * processor).
	 */
	void importTables(File folder) throws Exception;

	/**
	 * Releases the connection.
	 */
	void close();
}
