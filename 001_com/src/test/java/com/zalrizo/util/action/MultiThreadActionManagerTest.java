/*
 * Drives MultiThreadActionManager from outside in two tests, each with a ten-second timeout. The
 * first calls start, stop and start again, then enters and leaves exclusive access and stops; it
 * passes if none of these calls blocks. The second holds the only worker with a LatchAction and
 * queues an invokeAndWait behind it from a daemon thread. It then stops the manager from another
 * thread and requires the waiting thread to return. LatchAction counts down running when a worker
 * starts it, then blocks until release is counted down.
 */
package com.zalrizo.util.action;

import static org.junit.Assert.assertFalse;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Exclusive access pauses the manager's worker threads.
 */
public class MultiThreadActionManagerTest {

    @Test(timeout = 10000)
    public void exclusiveAccessAfterRestart() throws Exception {
        MultiThreadActionManager<TimeUnit> manager = new MultiThreadActionManager<TimeUnit>("mngr", 2, TimeUnit.class);
        manager.start();
        manager.stop();
        manager.start();
        manager.enterExclusiveAccessMode();
        manager.leaveExclusiveAccessMode();
        manager.stop();
    }

    @Test(timeout = 10000)
    public void stopReleasesInvokeAndWaitOfDroppedAction() throws Exception {
        final MultiThreadActionManager<TimeUnit> manager = new MultiThreadActionManager<TimeUnit>("mngr", 1, TimeUnit.class);
        final CountDownLatch running = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        manager.start();
        manager.invokeLater(new LatchAction(running, release));
        running.await();
        Thread waiter = new Thread(() -> manager.invokeAndWait(new LatchAction(new CountDownLatch(1), new CountDownLatch(0))));
        waiter.setDaemon(true);
        waiter.start();
        while (manager.getQueueSize() == 0) Thread.sleep(10);
        Thread stopper = new Thread(manager::stop);
        stopper.setDaemon(true);
        stopper.start();
        while (manager.getQueueSize() != 0) Thread.sleep(10);
        release.countDown();
        waiter.join(3000);
        assertFalse("invokeAndWait still waits for the action that stop() dropped", waiter.isAlive());
    }

    private static class LatchAction extends AbstractAction<TimeUnit, Object> {
        private final CountDownLatch running;
        private final CountDownLatch release;

        LatchAction(CountDownLatch running, CountDownLatch release) {
            this.running = running;
            this.release = release;
        }

        public void performAction() throws ActionException {
            running.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new ActionException(e);
            }
        }

        public Object[] getAffectedEntityIds(TimeUnit entityType) {
            return null;
        }

        public Set<TimeUnit> getAffectedEntityTypes() {
            return EnumSet.noneOf(TimeUnit.class);
        }
    }
}
