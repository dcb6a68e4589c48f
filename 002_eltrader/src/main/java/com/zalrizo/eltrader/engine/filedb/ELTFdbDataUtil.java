/*
 * Static helpers for FileDB configuration. testDb checks a configuration by opening and stopping a
 * log facility on four throwaway tables, named from TEST_CONNECTION_NAME, in the main directory
 * and its mirrors, and then deletes those table files. Mirror paths are checked before the
 * facility is built, so a missing mirror fails at once with its path. isConnectionNameForTesting
 * lets other code recognise the test connection name.
 */
package com.zalrizo.eltrader.engine.filedb;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.IELTMessageLogFacility;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.DataUtils;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.io.File;

/**
 *
 * Provides various utilities for working with FileDB.
 */
public class ELTFdbDataUtil {

    /**
     * No instances; every member is static.
     */
    private ELTFdbDataUtil() {
    }

    /**
     * Name of connection for DB testing.
     */
    final static String TEST_CONNECTION_NAME = "_filedbTestConnection_";

    /**
     * Temporary tables names for DB testing.
     */
    private static final String testTableNames[] = { TEST_CONNECTION_NAME + "__in__",
                                                     TEST_CONNECTION_NAME + "__out__",
                                                     TEST_CONNECTION_NAME + "__pend__",
                                                     TEST_CONNECTION_NAME + "__si__" };

    /**
     * If DB is unavailable then this method throws exception that contains full
     * explanation.
     */
    public static void testDb(XMLData dbConfigElement) throws ELTFdbException, XMLBadDataException {
        // The url attribute is normalised through DataUtils, as each mirror url is below.
        String dbUrl = adjustFiledbUrl(dbConfigElement.getAttributeStringValue("url"));

        // Without a mirror list the replicas stay an empty array, not null, so the later table
        // configs and file deletion see no replicas.
        String[] dbReplicasUrls = new String[0];
        XMLData mirrorNamesElement = dbConfigElement.getDocumentPart("mirrorUrlList");
        if (mirrorNamesElement != null) {
            XMLData[] mirrors = mirrorNamesElement.getChildrenByTagName("mirrorUrl");
            if (mirrors.length > 0) {
                dbReplicasUrls = new String[mirrors.length];
                for (int i = 0; i < mirrors.length; i++) {
                    dbReplicasUrls[i] = adjustFiledbUrl(mirrors[i].getAttributeStringValue("url"));
                    File file = new File(dbReplicasUrls[i]);
                    // A path that does not exist is not a directory either, so this throws exactly
                    // when the mirror path does not exist.
                    if (!file.exists() && ! file.isDirectory()) {
                        throw new ELTFdbException("Filedb mirror URL '" + file.getPath() + "' not found");
                    }
                }
            }
        }
        // All four table configs share the main url and replicas and differ only by table name;
        // the facility gets log level 1, no sending queue and ignoreTestReqId off.
        ELTFdbDefaultLogFacilityConfig dbConfig = new ELTFdbDefaultLogFacilityConfig(new ELTFdbDefaultTableConfig(
                dbUrl, dbReplicasUrls, testTableNames[0]), new ELTFdbDefaultTableConfig(dbUrl, dbReplicasUrls,
                testTableNames[1]), new ELTFdbDefaultTableConfig(dbUrl, dbReplicasUrls, testTableNames[2]),
                new ELTFdbDefaultTableConfig(dbUrl, dbReplicasUrls, testTableNames[3]), 1, // log level 1
                TEST_CONNECTION_NAME, false, false);
        // Any exception from building the facility goes to the caller, and the cleanup below is
        // then skipped.
        IELTMessageLogFacility dbLogFacility = new ELTFdbLogFacility(dbConfig);
        // Logging is stopped before the table files are removed.
        dbLogFacility.stopLogging();
        // The main directory is listed first, followed by each mirror.
        deleteTempFiles(UtilityFunctions.uniteArrays(new String[] { dbUrl }, dbReplicasUrls));

    }

    /**
     * Adjusts a FileDB directory URL.
     *
     * @param dirPath
     *            dir name
     *
     */
    public static String adjustFiledbUrl(String dirPath) {
        return DataUtils.adjustFiledbUrl(dirPath);
    }

    /**
     * Checks connection name.
     *
     * @param connectionName
     *            name
     * @return true if name used for DB testing.
     */
    public static boolean isConnectionNameForTesting(String connectionName) {
        return TEST_CONNECTION_NAME.equals(connectionName);
    }

    /**
     * Checks each of the four test table names in each directory, so one main directory and two
     * mirrors give twelve paths.
     */
    private static void deleteTempFiles(String[] dirs) {
        for (int i = 0; i < dirs.length; i++) {
            String dir = dirs[i];
            for (int k = 0; k < testTableNames.length; k++) {
                File file = new File(dir, testTableNames[k]);
                // Files that do not exist are skipped; a failed delete is only logged as a warning
                // at level 2, so testDb still returns normally.
                if (file.exists() && !file.delete()) {
                    ELTSystem
                            .getLogFacility()
                            .warning()
                            .write(
                                    2, // level
                                    "Failed to remove temporary file: " + file.getPath() + " You can remove it " +
                                    		" manually later");
                }
            }
        }
    }

}
