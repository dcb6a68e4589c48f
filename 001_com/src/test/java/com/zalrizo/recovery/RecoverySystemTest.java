/*
 * Starts a directory server in a child JVM with recovery on, then initializes GlobalSystem in this
 * JVM as a client, also with recovery on. It checks that exactly one entry, named after the
 * client, appears in the server's Recovery folder. The client is uninitialized before the server
 * is stopped.
 */
package com.zalrizo.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrizo.directory.FileRemoteDirectoryTest;
import com.zalrizo.eventsrvc.sockets.ChildJvm;
import com.zalrizo.util.GlobalSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * With recoveryIsActive, GlobalSystem starts the recovery server in the directory server's process
 * and a recoverable component, registered in the directory's Recovery/ folder, in a client's.
 */
public class RecoverySystemTest {

    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    @Test(timeout = 90000)
    public void aClientsRecoverableComponentRegistersWithTheServer() throws Exception {
        File recovery = new File(root.getRoot(), "Objects/RMI/Recovery");
        ChildJvm server = FileRemoteDirectoryTest.startServer(root.getRoot(), new ArrayList<String>(Arrays.asList("-DrecoveryIsActive=true")));
        try {
            assertTrue("the server's Recovery/ folder", recovery.isDirectory());
            // Set here too, because the -D option given to startServer applies to the child JVM
            // only.
            System.setProperty("recoveryIsActive", "true");
            GlobalSystem.initialize(FileRemoteDirectoryTest.bootstrap(), "DirectoryClient");
            try {
                String[] registered = recovery.list();
                assertEquals(1, registered.length);
                assertTrue(registered[0], registered[0].startsWith("DirectoryClient."));
            } finally {
                GlobalSystem.uninitialize();
            }
        } finally {
            server.stop();
        }
    }
}
