package com.zalrizo.eventsrvc.sockets;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A program of the project started in its own JVM (this JVM's class path and --add-exports, RMI on
 * 127.0.0.1), whose output lines the test reads.
 */
public class ChildJvm {

    private final Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

    public ChildJvm(File directory, String mainClass, String... args) throws IOException {
        this(directory, new ArrayList<String>(), mainClass, args);
    }

    /** With more JVM options, e.g. the -D settings the program reads. */
    public ChildJvm(File directory, List<String> jvmOptions, String mainClass, String... args) throws IOException {
        List<String> command = new ArrayList<String>();
        // Starts the child with the same Java installation as this JVM.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Copies this JVM's --add-exports options so the child can reach the same exported
        // packages.
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (argument.startsWith("--add-exports"))
                command.add(argument);
        // Makes RMI in the child advertise 127.0.0.1.
        command.add("-Djava.rmi.server.hostname=127.0.0.1");
        command.addAll(jvmOptions);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        for (String arg : args)
            command.add(arg);
        // Merges stderr into stdout so await sees both streams.
        process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
        // Drains the output continuously, so the child never blocks on a full pipe.
        Thread reader = new Thread("output of " + mainClass) {
            public void run() {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; )
                        lines.add(line);
                } catch (IOException e) {
                    // the process is gone
                }
            }
        };
        // A daemon thread, so it never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * The first output line that contains the text, or null when none comes within the time.
     */
    public String await(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The time left is recomputed after every line. Lines that don't match are consumed and
        // dropped, so a later await sees only lines that come after this match.
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            String line = lines.poll(left, TimeUnit.MILLISECONDS);
            if (line != null && line.contains(text))
                return line;
        }
        return null;
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // Asks the process to end, then forces it after 5 seconds.
        if (!process.waitFor(5, TimeUnit.SECONDS))
            process.destroyForcibly();
    }
}
