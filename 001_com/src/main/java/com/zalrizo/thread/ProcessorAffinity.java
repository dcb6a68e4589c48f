/*
 * Reads and sets the CPU affinity of the calling thread through native calls made with JNA. It
 * chooses a Windows or POSIX implementation once, when the class loads, and shares that single
 * instance. Masks travel as one long, so only CPUs 0 to 63 can be expressed.
 * setCurrentThreadAffinityMaskFromProperty links this to configuration: it derives a property name
 * from the thread's name, parses the mask, applies it and logs the resulting mask.
 */
package com.zalrizo.thread;

import com.zalrizo.util.GlobalSystem;
import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;

/**
 * Interface to platform-dependent OS API to set/get thread's
 * processor affinity mask
 *
 */
public abstract class ProcessorAffinity {

    /**
     * Built during class initialization, which is when the chosen implementation loads its native
     * library.
     */
    private static final ProcessorAffinity INSTANCE = createInstance();

    public static ProcessorAffinity getInstance() {
        return INSTANCE;
    }

    private static ProcessorAffinity createInstance() {
        return Platform.isWindows()
                ? new Windows()
                : new Posix();
    }

    public abstract long getCurrentThreadAffinityMask();

    /**
     * Sets affinity mask for current (calling) thread.
     * @param mask
     * @return previous thread's affinity mask
     * @throws IllegalArgumentException if {@code mask} contains bits for CPUs that don't exist
     */
    public abstract long setCurrentThreadAffinityMask(long mask);

    /**
     * Masks are passed as pointer-sized values, whose width depends on the platform.
     */
    static class Windows extends ProcessorAffinity {

        private static final Kernel32 KERNEL32 = Native.loadLibrary("kernel32", Kernel32.class);

        interface Kernel32 extends Library {
            boolean GetProcessAffinityMask(int hProcess, PointerByReference lpProcessAffinityMask, PointerByReference lpSystemAffinityMask)
                    throws LastErrorException;
            Pointer SetThreadAffinityMask(int hThread, Pointer dwThreadAffinityMask)
                    throws LastErrorException;

        }

        /**
         * These are the pseudo-handles Windows uses for the current process and the current
         * thread.
         */
        private static final int CURRENT_PROCESS = -1;
        private static final int CURRENT_THREAD = -2;

        @Override
        public long getCurrentThreadAffinityMask() {
            PointerByReference  processAffinityMask = new PointerByReference();
            PointerByReference systemAffinityMask = new PointerByReference();
            KERNEL32.GetProcessAffinityMask(CURRENT_PROCESS, processAffinityMask, systemAffinityMask);
            // The process mask is a valid thread mask, so it serves as a temporary value, and the
            // call's return value is the thread's previous mask.
            Pointer nl = KERNEL32.SetThreadAffinityMask(CURRENT_THREAD, processAffinityMask.getValue());
            // GetThreadAffinityMask does not exist, so read the mask by setting it and restore the previous one
            KERNEL32.SetThreadAffinityMask(CURRENT_THREAD, nl);
            return Pointer.nativeValue(nl);
        }

        @Override
        public long setCurrentThreadAffinityMask(long mask) {
            try {
                // Pointer.createConstant carries the long as a pointer-sized value. A failing call
                // surfaces as LastErrorException and is reported here as a bad mask.
                return Pointer.nativeValue(KERNEL32.SetThreadAffinityMask(CURRENT_THREAD, Pointer.createConstant(mask)));
            } catch (LastErrorException e) {
                throw new IllegalArgumentException("mask=0b" + Long.toBinaryString(mask), e);
            }
        }
    }

    static class Posix extends ProcessorAffinity {

        private static final LibC LIBC = Native.loadLibrary("c", LibC.class);

        interface LibC extends Library {
            int sched_setaffinity(int pid, int cpusetsize, long[] mask)
                    throws LastErrorException;
            int sched_getaffinity(int pid, int cpusetsize, long[] mask)
                    throws LastErrorException;

        }
        /**
         * For sched_getaffinity and sched_setaffinity, pid 0 means the calling thread.
         */
        private static final int CURRENT_PID = 0;
        /**
         * A 1024-bit CPU set is 128 bytes, held in 16 longs.
         */
        private static final int CPU_SET_BITS = 1024;
        private static final int MASK_SIZE_BYTES  = CPU_SET_BITS / 8;
        private static final int MASK_LONGS  = CPU_SET_BITS / 64;
        private long readAffinityMask(long[] masks) {
            LIBC.sched_getaffinity(CURRENT_PID, MASK_SIZE_BYTES, masks);
            // Only the first word, covering CPUs 0 to 63, is returned; the higher words are read
            // but discarded.
            return masks[0];
        }

        @Override
        public long getCurrentThreadAffinityMask() {
            return readAffinityMask(new long[MASK_LONGS]);
        }

        @Override
        public long setCurrentThreadAffinityMask(long mask) {
            long[] masks = new long[MASK_LONGS];
            long previous = readAffinityMask(masks);
            try {
                // Clearing every word removes CPUs above 63 from the set, whatever they were
                // before.
                Arrays.fill(masks, 0L);
                masks[0] = mask;
                LIBC.sched_setaffinity(CURRENT_PID, MASK_SIZE_BYTES, masks);
                return previous;
            } catch (LastErrorException e) {
                throw new IllegalArgumentException("mask=0b" + Long.toBinaryString(mask), e);
            }
        }
    }

    /**
     *  Reads the affinity mask from the "&lt;thread name&gt;.affinityMask" system property.
     *  If the property is set, the mask is applied to this thread.
     * @return whether the affinity mask was successfully set
     */
    public boolean setCurrentThreadAffinityMaskFromProperty() {
        // For a thread named "worker-1" this reads the property "worker-1.affinityMask".
        String propertyName = Thread.currentThread().getName() + ".affinityMask";
        String property = System.getProperty(propertyName, null);
        boolean applied;
        if (property == null) {
            applied = false;
        } else {
            final long mask;
            // "0x3" gives 3 (CPUs 0 and 1), "0b101" gives 5 (CPUs 0 and 2), and plain "6" gives 6.
            // Unparsable text, or a value beyond Long.MAX_VALUE, throws NumberFormatException to
            // the caller.
            if (property.startsWith("0x") || property.startsWith("0X")) {
                mask = Long.parseLong(property.substring(2), 16);
            } else if (property.startsWith("0b") || property.startsWith("0B")) {
                mask = Long.parseLong(property.substring(2), 2);
            } else {
                mask = Long.parseLong(property);
            }
            setCurrentThreadAffinityMask(mask);
            // The second set returns the mask left by the first, which is what the OS actually
            // applied, so applied is true only when it equals the requested mask.
            long actual = setCurrentThreadAffinityMask(mask);
            applied = mask == actual;
        }
        // Logged whether or not the property exists, using a fresh read of the current mask.
        GlobalSystem.getLogFacility().info().write("|" + Thread.currentThread().getName() + "| thread has affinity mask: 0x" +
                Long.toHexString(getCurrentThreadAffinityMask()) +
                ". Mask is taken from property |" + propertyName + "=" + (property == null ? "<not set>" : property) + "|");
        return applied;
    }

    /**
     * Run standalone, this uses the property named after the launching thread, normally
     * "main.affinityMask".
     */
    public static void main(String[] args) {
        getInstance().setCurrentThreadAffinityMaskFromProperty();
    }
}
