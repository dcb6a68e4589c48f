package com.zalrizo.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * ProcessorAffinity's main run in a thread named "pinned" binds that thread to the CPUs of the
 * "pinned.affinityMask" property (0x hex), here the lowest CPU it may run on; a mask of no CPU it
 * may run on is refused with IllegalArgumentException and leaves the mask as it was.
 */
public class ProcessorAffinityTest {

    @Test
    public void mainPinsTheThreadToTheMaskOfItsProperty() throws Exception {
        // Mask of the test thread. Its lowest set bit is a CPU the thread may run on.
        final long allowed = ProcessorAffinity.getInstance().getCurrentThreadAffinityMask();
        assertTrue("no CPU allowed", allowed != 0);
        final long lowest = Long.lowestOneBit(allowed);
        // The lowest CPU the thread may not run on. It is 0 when every bit is allowed, and then
        // the refusal check is skipped.
        final long notAllowed = Long.lowestOneBit(~allowed);
        final AtomicReference<Object> result = new AtomicReference<Object>();
        System.setProperty("pinned.affinityMask", "0x" + Long.toHexString(lowest));
        // main reads the property named after the current thread, so it must run in a thread named
        // "pinned".
        Thread pinned = new Thread("pinned") {
            public void run() {
                try {
                    ProcessorAffinity.main(new String[0]);
                    long pinnedMask = ProcessorAffinity.getInstance().getCurrentThreadAffinityMask();
                    Object refused = null;
                    if (notAllowed != 0) {
                        try {
                            ProcessorAffinity.getInstance().setCurrentThreadAffinityMask(notAllowed);
                        } catch (IllegalArgumentException e) {
                            refused = e;
                        }
                    }
                    // Results are handed back to the test thread, because a failed assert in this
                    // thread would not fail the test.
                    result.set(new Object[] { pinnedMask, refused, ProcessorAffinity.getInstance().getCurrentThreadAffinityMask() });
                } catch (Throwable e) {
                    result.set(e);
                }
            }
        };
        try {
            pinned.start();
            pinned.join(10000);
        } finally {
            // Cleared in finally so the property does not reach later threads named "pinned".
            System.clearProperty("pinned.affinityMask");
        }
        if (result.get() instanceof Throwable)
            throw new AssertionError(result.get());
        Object[] masks = (Object[]) result.get();
        assertEquals(lowest, masks[0]);
        assertTrue("a mask of no CPU was not refused", notAllowed == 0 || masks[1] instanceof IllegalArgumentException);
        // After the refusal, the mask is still the one main set.
        assertEquals(lowest, masks[2]);
    }
}
