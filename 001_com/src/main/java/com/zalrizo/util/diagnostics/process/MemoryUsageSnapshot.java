/*
 * Captures the JVM's total and free heap once at construction under a label; used memory is total
 * minus free, and toString() prints all three values.
 */
package com.zalrizo.util.diagnostics.process;

public class MemoryUsageSnapshot {

    private final String label;
    private final long totalMem;
    private final long freeMem;

    public MemoryUsageSnapshot(String label) {
        this.label = label;
        // The two values come from separate Runtime calls, so they may be read moments apart.
        totalMem = Runtime.getRuntime().totalMemory();
        freeMem = Runtime.getRuntime().freeMemory();
    }

    public long getTotalMem() {
        return totalMem;
    }

    public long getFreeMem() {
        return freeMem;
    }

    public long getUsedMem() {
        return getTotalMem() - getFreeMem();
    }

    @Override
    public String toString() {
        return label + ": used mem: " + getUsedMem() + " (total " + getTotalMem() + ", free " +
               getFreeMem() + ")";
    }
}
