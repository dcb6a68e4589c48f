package com.zalrizo.util.lockreporter;

import java.lang.instrument.Instrumentation;
import java.util.Properties;

/**
 * Entry point for attach mode of Java Instrument API.
 */
public final class LockReporterJavaAgent {

    /** agent name. */
    static final String NAME = "LockReporter";

    /**
     * Prohibited to create instance.
     */
    private LockReporterJavaAgent() {

    };

    /**
     * Main entry point.
     * 
     * @param args agent args. contains overrides for standard configuration file, that was placed within agent jar.
     * @param inst (JVM instrumentation container)
     * @throws Exception
     */
    public static void premain(String args, Instrumentation inst) throws Exception {
        install(args, inst);
    }

    /**
     * 
     * @param args
     * @param inst
     * @throws Exception
     */
    private static void install(String args, Instrumentation inst) throws Exception {
        System.out.println(NAME + " agent initializing");

        Properties properties = new Properties();
        // Loads the bundled LockReporter.txt next to this class; agent args applied afterwards
        // override its entries.
        properties.load(LockReporterJavaAgent.class.getResourceAsStream(NAME + ".txt"));
        parseAgentArgs(args, properties);
        inst.addTransformer(new LockReporterClassTransformer(properties));
    }

    /**
     * Helper method to parse arguments from command line and update already loaded properties from standard configuration file.
     * 
     * @param argsStr string with agent arguments.
     * @param properties object, which should be updated (override already configured properties).
     */
    private static void parseAgentArgs(String argsStr, Properties properties) {
        if (argsStr != null) {
            // Args are comma-separated name:value pairs; only the first colon splits, so values
            // may contain colons.
            for (String nextArgValue : argsStr.split(",")) {
                String[] argValueTokens = nextArgValue.split(":", 2);
                // A name without a colon gets an empty value; Properties rejects null values.
                properties.put(argValueTokens[0], argValueTokens.length > 1 ? argValueTokens[1] : "");
            }
        }
    }
}
