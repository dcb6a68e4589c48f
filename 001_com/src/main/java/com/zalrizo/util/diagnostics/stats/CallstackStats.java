/*
 * Counts how often each distinct call stack reaches countMe(), keyed by the printed stack trace
 * text, and prints every count to standard output once the given threshold has passed since the
 * last report. Counts are never reset.
 */
package com.zalrizo.util.diagnostics.stats;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class CallstackStats {

    static HashMap<String, int[]> stacks_ = new HashMap<String, int[]>(1024);
    /**
     * Starting at 0 makes the first call print a report.
     */
    static long lastReported_ = 0;

    /**
     * Synchronized on the class because the map and the timestamp are shared by all callers.
     */
    static synchronized void countMe(long reportThresholdMillis) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        new Exception().printStackTrace(pw);
        pw.flush();
        String trace = sw.toString();
        int[] count = stacks_.get(trace);
        if (count == null)
            stacks_.put(trace, new int[] { 1 });
        else
            count[0]++;

        long now = System.currentTimeMillis();
        if (now - lastReported_ >= reportThresholdMillis) {
            System.out.println("REPORT CALL STACKS: {{{");
            for (Map.Entry<String, int[]> e : stacks_.entrySet())
                System.out.printf("%d calls for: %s%n", e.getValue()[0], e.getKey());
            System.out.println("}}}");
            lastReported_ = now;
        }
    }
}
