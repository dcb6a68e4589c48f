/*
 * Runs a 100 ms sort() about every 150 ms for 4.5 seconds, with stats that report every 2 seconds.
 * end() sits in finally, so a call is counted even when the work throws.
 */
package com.zalrizo.util.diagnostics.stats;

import com.zalrizo.util.GlobalVariableRegistry;

public class CallStats_demo {

    static class Table {

        private final CallStats stats = new CallStats("AM_TEST:sortStats", 2);

        public void sort() throws InterruptedException {
            try {
                stats.start();

                doWork();

            } finally {
                stats.end();
            }
        }

        private void doWork() throws InterruptedException {
            Thread.sleep(100);
        }
    }

    public static void main(String[] args) throws InterruptedException {

        // The variable name matches the stats name, which is what turns collection on.
        GlobalVariableRegistry.getInstance().setVariable("AM_TEST:sortStats", "true");

        long startTime = System.currentTimeMillis();

        Table table = new Table();
        while (System.currentTimeMillis() - startTime < 4500) {
            table.sort();
            Thread.sleep(50);
        }
    }
}
