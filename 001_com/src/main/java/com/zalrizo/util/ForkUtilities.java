/*
 * Starts a second copy of the running Java program and returns its Process without waiting. The
 * command line reuses this JVM's java binary, class path and JVM arguments. Next come the main
 * class or jar with its original arguments, taken from the sun.java.command property, and last the
 * extra arguments given here.
 */
package com.zalrizo.util;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * See ForkUtilities_test for an example fork
 * 
 */
public class ForkUtilities {

    public static Process fork(String... command) throws IOException {
        String javaPath = System.getProperty("java.home") + "/bin/java";
        String classPath = System.getProperty("java.class.path");
        String currentDir = ".";

        List<String> commandLine = new ArrayList<String>();
        commandLine.add(javaPath);
        commandLine.add("-classpath");
        commandLine.add(classPath);
        for(String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            commandLine.add(arg);
        }
        // The property holds the main class or jar path followed by the program arguments. A jar
        // path needs -jar before it for the java launcher to run it.
        String[] mainCommand = System.getProperty("sun.java.command").split(" ");
        if (mainCommand[0].endsWith(".jar")) {
            commandLine.add("-jar");
        }
        commandLine.addAll(Arrays.asList(mainCommand));
        commandLine.addAll(Arrays.asList(command));

        ProcessBuilder processBuilder = new ProcessBuilder(commandLine.toArray(new String[0]));
        // The child writes straight to this process's output and error streams, so its lines
        // appear alongside the parent's.
        processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
        // "." resolves against the parent's working directory, so the child starts where the
        // parent runs.
        processBuilder.directory(new File(currentDir));

        return processBuilder.start();
    }
}
