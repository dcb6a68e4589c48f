/*
 * Starts a directory server in a child JVM, running AppAdminComponent with a copy of bootstrap.xml
 * in a temporary folder. This process is then initialized as DirectoryClient from the same file,
 * so SimpleDirectoryAccess goes through that server. A read returns a file placed in the folder
 * beforehand. A stored resource is checked as a file in the folder only after the client is
 * uninitialized and the server stopped. startServer and bootstrap are public and static.
 */
package com.zalrizo.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalrizo.appadmin.AppAdminComponent;
import com.zalrizo.eventsrvc.sockets.ChildJvm;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A FILE_REMOTE directory client reads and stores resources through the directory server of another
 * process (bootstrap.xml), which keeps them as files in its folder.
 */
public class FileRemoteDirectoryTest {

    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    @Test(timeout = 90000)
    public void aClientReadsAndStoresThroughTheDirectoryServer() throws Exception {
        File folder = root.getRoot();
        Files.write(new File(folder, "a.txt").toPath(), "from the server".getBytes("ISO-8859-1"));
        // A mutable list is passed because startServer adds the -DdirPort option to it.
        ChildJvm server = startServer(folder, new ArrayList<String>());
        try {
            GlobalSystem.initialize(bootstrap(), "DirectoryClient");
            try {
                assertEquals("from the server", UtilityFunctions.bytesToString(SimpleDirectoryAccess.retrieveResource("/a.txt").getDirectoryValue()));
                assertTrue(SimpleDirectoryAccess.storeResource("/c.txt", new DefaultDirectoryResource(UtilityFunctions.stringToBytes("from the client"))));
            } finally {
                // The client is uninitialized before the server is stopped, and the nested finally
                // blocks stop the child JVM even when an assertion fails.
                GlobalSystem.uninitialize();
            }
        } finally {
            server.stop();
        }
        assertEquals("from the client", new String(Files.readAllBytes(new File(folder, "c.txt").toPath()), "ISO-8859-1"));
    }

    /**
     * The directory server of bootstrap.xml, started in the folder on a free port (the dirPort
     * property, which the client's section reads too).
     */
    public static ChildJvm startServer(File folder, List<String> jvmOptions) throws Exception {
        // A ServerSocket on port 0 gets a free port from the system. It is closed at once, so the
        // port is only likely to be free when the server binds it. The property is also set in
        // this JVM, where the client's section resolves it.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("dirPort", String.valueOf(free.getLocalPort()));
        }
        // ChildJvm passes this setting to the child itself; here it applies to the client side in
        // this JVM.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        try (InputStream in = FileRemoteDirectoryTest.class.getResourceAsStream("bootstrap.xml")) {
            // Files.copy without options throws when the target exists, so startServer can run
            // only once per folder.
            Files.copy(in, new File(folder, "bootstrap.xml").toPath());
        }
        jvmOptions.add("-DdirPort=" + System.getProperty("dirPort"));
        ChildJvm server = new ChildJvm(folder, jvmOptions, AppAdminComponent.class.getName(), "-bootstrapDataFile", "bootstrap.xml");
        // await gives null when the line does not appear within 30 seconds, which fails the test
        // here instead of letting the client start without a server.
        assertNotNull("directory server up", server.await("AppAdminComponent::directory initialized", 30000));
        return server;
    }

    public static XMLData bootstrap() throws Exception {
        // Reads the classpath copy of bootstrap.xml, not the one copied into the server's folder.
        try (InputStream in = FileRemoteDirectoryTest.class.getResourceAsStream("bootstrap.xml")) {
            return new XMLData(in);
        }
    }
}
