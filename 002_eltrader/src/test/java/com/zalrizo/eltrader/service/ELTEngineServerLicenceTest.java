/*
 * Starts ELTEngineServer in a child JVM that uses the same java binary, the same export and open
 * flags, and the same class path. The working directory is config, and the bootstrap file is named
 * relative to it. The child's output is captured in a temporary file. The test expects exit code 1
 * and a NullPointerException in Configurator.get whose next frame is the
 * ELTAssistantForEngineProxies constructor, reached from ELTEngineServer.main.
 */
package com.zalrizo.eltrader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * ELTEngineServer started as its own program from the config folder with the shipped bootstrap:
 * with no licence key it stops at the licensed host limit, read when the engine manager is
 * created, and exits with 1. Run from the module folder.
 */
public class ELTEngineServerLicenceTest {

    @Test
    public void serverStopsAtTheLicensedHostLimit() throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Only --add-exports and --add-opens are copied; other JVM arguments of the test process
        // are not passed on.
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (arg.startsWith("--add-exports") || arg.startsWith("--add-opens"))
                command.add(arg);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(ELTEngineServer.class.getName());
        command.add("-bootstrapDataFile");
        command.add("file://engine-bootstrap.xml");
        command.add("-type");
        command.add("ServerEngine");
        File output = File.createTempFile("elt-server", ".out");
        try {
            // Merging stderr into stdout puts the stack trace into the same file the checks read.
            Process server = new ProcessBuilder(command).directory(new File("config"))
                    .redirectErrorStream(true).redirectOutput(output).start();
            // A server still running after 60 seconds is killed and the test fails instead of
            // waiting on it.
            if (!server.waitFor(60, TimeUnit.SECONDS)) {
                server.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
                throw new AssertionError("the server did not stop within 60 s");
            }
            String log = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
            assertEquals(log, 1, server.exitValue());
            // [^\n]* keeps each match on one line. The exception line must mention
            // Configurator.get, and the line right after it must be the
            // ELTAssistantForEngineProxies constructor frame.
            assertTrue(log, Pattern.compile("java\\.lang\\.NullPointerException[^\\n]*Configurator\\.get[^\\n]*\\n"
                    + "\\s*at com\\.zalrizo\\.eltrader\\.engine\\.ELTAssistantForEngineProxies\\.<init>\\(").matcher(log).find());
            assertTrue(log, log.contains("at com.zalrizo.eltrader.service.ELTEngineServer.main("));
        } finally {
            // Deleting in finally removes the temporary file even when an assertion fails.
            output.delete();
        }
    }
}
