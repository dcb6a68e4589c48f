package com.zalrizo.util.data;

import java.io.File;

/**
 * Restores the backup in the temporary folder into the database.
 */
public class ImportCommand extends DBUtil.Command {

	public String getName() {
		return "Import";
	}

	public void executeImpl(IDBProcessor dbProcessor, String dbFullName) throws Exception {
		// Reads the same folder, tempPath, that an export writes to.
		dbProcessor.importTables(new File(dbUtil_.getTempPath()));
	}
}
