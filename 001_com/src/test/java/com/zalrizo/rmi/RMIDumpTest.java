package com.zalrizo.rmi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RMIDump's main on a folder of reference files: a reference written by RMIUtilityFunctions is
 * printed as its remote ref (endpoint on 127.0.0.1 and the exported port), a file that holds no
 * reference as "Cannot read reference.", files that don't match -filter are skipped, and
 * -recursive reads the subfolders too.
 */
public class RMIDumpTest {

    public interface IPing extends Remote {
    }

    static final class Ping implements IPing {
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void referencesInMatchingFilesAreDumped() throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        Ping ping = new Ping();
        // Port 0 lets RMI choose a free port. The stub is what gets written as the reference.
        Remote stub = UnicastRemoteObject.exportObject(ping, 0);
        try {
            String reference = RMIUtilityFunctions.object_to_string(stub);
            File dir = temp.getRoot();
            Files.write(new File(dir, "server.ref").toPath(), (reference + "\n").getBytes());
            Files.write(new File(dir, "broken.ref").toPath(), "not a reference\n".getBytes());
            // Holds a valid reference but does not match *.ref, so it must not appear at all.
            Files.write(new File(dir, "server.txt").toPath(), (reference + "\n").getBytes());
            File sub = temp.newFolder("sub");
            // Only read because of -recursive.
            Files.write(new File(sub, "inner.ref").toPath(), (reference + "\n").getBytes());

            String out = runMain("-dir", dir.getPath(), "-filter", "*.ref", "-recursive");

            // The exported port is not fixed, so the match stops at the host.
            String endpoint = "[endpoint:[127.0.0.1:";
            assertTrue(out, out.contains("server.ref: UnicastRef [liveRef: " + endpoint));
            assertTrue(out, out.contains("inner.ref: UnicastRef [liveRef: " + endpoint));
            assertTrue(out, out.contains("broken.ref: Cannot read reference."));
            assertFalse(out, out.contains("server.txt"));
        } finally {
            // Forced unexport, so the exported object does not outlive the test.
            UnicastRemoteObject.unexportObject(ping, true);
        }
    }

    private static String runMain(String... args) {
        PrintStream saved = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // main prints to System.out. The stream is restored in finally even if main throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            RMIDump.main(args);
        } finally {
            System.setOut(saved);
        }
        return buffer.toString();
    }
}
