package com.zalrizo.directory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The FILE directory that DirectorySystem sets up from its configuration: resources stored, listed,
 * read back (also through directory:// URLs) and removed, kept as files under the root folder.
 */
public class DirectorySystemTest {

    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    @After
    public void tearDown() {
        // DirectorySystem holds the directory statically, so it is reset after each test to keep
        // one test's root folder from reaching the next.
        DirectorySystem.setDirectory(null);
    }

    @Test
    public void resourcesAreKeptAsFilesUnderTheRootFolder() throws Exception {
        DirectorySystem.initialize(XMLData.valueOf("<Directory kind=\"FILE\" rootFolder=\"" + root.getRoot().getAbsolutePath() + "\"/>"));

        assertTrue(SimpleDirectoryAccess.storeResource("/Config/system.xml", new DefaultDirectoryResource(UtilityFunctions.stringToBytes("<System/>"))));
        try (OutputStream out = new URL("directory://Config/other.xml").openConnection().getOutputStream()) {
            out.write("<Other/>".getBytes("ISO-8859-1"));
        }

        assertTrue(SimpleDirectoryAccess.isFolder("/Config"));
        // Listed names may come back as paths, so sorted keeps the last path element of each one
        // and sorts them before the comparison.
        assertArrayEquals(new String[] { "other.xml", "system.xml" }, sorted(SimpleDirectoryAccess.listResourceNames("/Config")));
        assertEquals("<Other/>", UtilityFunctions.bytesToString(SimpleDirectoryAccess.retrieveResource("/Config/other.xml").getDirectoryValue()));
        try (InputStream in = new URL("directory://Config/system.xml").openStream()) {
            assertEquals("<System/>", new String(in.readAllBytes(), "ISO-8859-1"));
        }
        // The stored bytes are read straight from the file system, which shows that a resource
        // path maps to the same relative path under the root folder.
        assertEquals("<System/>", new String(Files.readAllBytes(new File(root.getRoot(), "Config/system.xml").toPath()), "ISO-8859-1"));

        SimpleDirectoryAccess.removeResource("/Config/system.xml");
        assertFalse(SimpleDirectoryAccess.containsResource("/Config/system.xml"));
        // Removing the resource is expected to delete its file as well, not only to hide it from
        // the directory.
        assertFalse(new File(root.getRoot(), "Config/system.xml").exists());
    }

    @Test(expected = IllegalArgumentException.class)
    public void fileDirectoryNeedsAnExistingRootFolder() throws Exception {
        // The root folder here is a child of the temporary folder that is never created, so
        // initialize is expected to throw IllegalArgumentException.
        DirectorySystem.initialize(XMLData.valueOf("<Directory kind=\"FILE\" rootFolder=\"" + new File(root.getRoot(), "missing").getAbsolutePath() + "\"/>"));
    }

    @Test
    public void aWriteAfterAnInterruptedWriteIsReadBack() throws Exception {
        initializeWithBackup();
        // an earlier write stopped after its backup "a.xml_5" was complete and 3 bytes were written
        write("data/Config/a.xml", "fir");
        // The backup sits under bak with the same relative path as the resource under data.
        write("bak/Config/a.xml_5", "first");

        // Storing over the half-written resource must succeed, and the read must return the new
        // content, not the truncated bytes or the backup.
        assertTrue(SimpleDirectoryAccess.storeResource("/Config/a.xml", new DefaultDirectoryResource(UtilityFunctions.stringToBytes("second"))));
        assertEquals("second", UtilityFunctions.bytesToString(SimpleDirectoryAccess.retrieveResource("/Config/a.xml").getDirectoryValue()));
    }

    @Test
    public void aResourceRemovedAfterAnInterruptedWriteIsGone() throws Exception {
        initializeWithBackup();
        write("data/Config/a.xml", "fir");
        write("bak/Config/a.xml_5", "first");

        SimpleDirectoryAccess.removeResource("/Config/a.xml");
        // After the removal, neither the truncated file nor its backup may bring the resource
        // back.
        assertNull(SimpleDirectoryAccess.retrieveResource("/Config/a.xml"));
    }

    @Test
    public void theStartRestoresAResourceLongerThanItsBackup() throws Exception {
        // an append stopped after its backup "a.xml_5" was complete and 4 bytes were appended
        write("data/Config/a.xml", "first+tai");
        write("bak/Config/a.xml_5", "first");
        // Initialization comes after the leftover files are written, so the start-up sees them and
        // is expected to cut the resource back to its backup content.
        initializeWithBackup();

        assertEquals("first", UtilityFunctions.bytesToString(SimpleDirectoryAccess.retrieveResource("/Config/a.xml").getDirectoryValue()));
    }

    private void initializeWithBackup() throws Exception {
        // The data folder is created first because initialize rejects a root folder that does not
        // exist; the backup folder is left for the directory to handle.
        new File(root.getRoot(), "data").mkdir();
        DirectorySystem.initialize(XMLData.valueOf("<Directory kind=\"FILE\" rootFolder=\"" + new File(root.getRoot(), "data").getAbsolutePath()
            + "\" backupFolder=\"" + new File(root.getRoot(), "bak").getAbsolutePath() + "\"/>"));
    }

    private void write(String path, String content) throws Exception {
        File file = new File(root.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("ISO-8859-1"));
    }

    private static String[] sorted(String[] names) {
        String[] result = names.clone();
        for (int i = 0; i < result.length; i++)
            result[i] = new File(result[i]).getName();
        java.util.Arrays.sort(result);
        return result;
    }
}
