package com.zalrizo.util.lockchecker;

import java.lang.instrument.Instrumentation;
import java.util.Properties;

/* 
 * Java agent that installs the LockCheckerClassTransformer.
 * The classes and methods to instrument are read from the NotThreadSafe.txt
 * resource; the agent arguments can add to or override these settings.
 */
public final class LockCheckerJavaAgent {
    static final String NAME = "LockChecker";
    
    private LockCheckerJavaAgent() {
        // no instances
    }

    /**
     * Entry-Point
     * @param agentArgs key:value,key:value,...
     * @param instr the instrumentation to use
     */    
    public static void premain (String agentArgs,
                                Instrumentation instr)
        throws Exception {
        
        startAgent(agentArgs, instr);
    }
    
    /** 
     * Start Agent
     * @param agentArgs key:value,key:value,...
     * @param instr the instrumentation to use
     */
    private static void startAgent (String agentArgs,
                                    Instrumentation instr) throws Exception {
        
        System.out.println(NAME + " agent initializing");
        
        // Get the properties
        Properties properties = new Properties();
        // The resource must exist beside this class; a missing one makes load throw and the agent
        // fail to start.
        properties.load(LockCheckerJavaAgent.class.
            getResourceAsStream("NotThreadSafe.txt"));
            
        // apply commandline options on top
        applyOptions(agentArgs, properties);
        
        instr.addTransformer(new LockCheckerClassTransformer(properties));
    }

    /**
     * Adds the comma separated key:value pairs of the agent arguments
     * to the properties.
     */
    private static void applyOptions(String opts, Properties properties) {
        if (opts != null) {
            for (String keyval: opts.split(",")) {
                // Split at the first colon only, so values may contain colons; entries without one
                // are reported and skipped.
                String split[] = keyval.split(":", 2);
                if (split.length != 2) {
                    System.err.println("Couldn't parse keyval pair: " + keyval);
                    continue;
                }
                // Arguments replace file entries with the same key, e.g. "verbose:true".
                properties.put(split[0], split[1]);
            }
        }
    }
}
