/*
 * Checks the archive by reading it back. Every entry goes into a name-to-content map, with folders
 * mapped to an empty string, and the whole map is compared with the expected one. A missing or
 * extra entry, a wrong name or wrong content all fail the test. A second test checks that a
 * missing input makes `createZipArchive` return false.
 */
package com.zalrizo.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A folder tree and a single file zipped into one archive, entries named relative to their parent.
 */
public class ZipUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void foldersAndFilesAreZippedWithRelativeNames() throws Exception {
        // The inputs are a folder holding one file and a subfolder with another file, plus a loose
        // file beside the folder.
        File logs = temp.newFolder("logs");
        new File(logs, "old").mkdir();
        Files.write(new File(logs, "a.log").toPath(), "first".getBytes());
        Files.write(new File(logs, "old/b.log").toPath(), "second".getBytes());
        File single = temp.newFile("single.txt");
        Files.write(single.toPath(), "third".getBytes());
        // The archive is written into the temporary root, beside the inputs, so the rule deletes
        // it after the test.
        File zip = new File(temp.getRoot(), "out.zip");

        // The first argument is the archive path and the rest are the inputs, each named in the
        // archive from its own name downward.
        assertTrue(ZipUtils.createZipArchive(zip.getPath(), logs.getPath(), single.getPath()));

        // A TreeMap keeps the names sorted, so a failing assertion prints both maps in the same
        // order.
        Map<String, String> entries = new TreeMap<String, String>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            // Folder entries have no content, so only file entries are read, as their full bytes.
            for (ZipEntry entry : java.util.Collections.list(zipFile.entries()))
                entries.put(entry.getName(), entry.isDirectory() ? "" : new String(zipFile.getInputStream(entry).readAllBytes()));
        }
        // Folder entries end in '/', and nested names carry the parent folder, as in
        // logs/old/b.log.
        Map<String, String> expected = new TreeMap<String, String>();
        expected.put("logs/", "");
        expected.put("logs/old/", "");
        expected.put("logs/a.log", "first");
        expected.put("logs/old/b.log", "second");
        expected.put("single.txt", "third");
        assertEquals(expected, entries);
    }

    @Test
    public void missingInputGivesFalse() {
        // The input file is never created. The method must report the failure by returning false,
        // not by throwing.
        assertFalse(ZipUtils.createZipArchive(new File(temp.getRoot(), "out.zip").getPath(), new File(temp.getRoot(), "missing.log").getPath()));
    }
}
