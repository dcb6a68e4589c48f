package com.zalrizo.report.record.concurrent;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.buffered.RPTBufferedElementSpec;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.TimerTask;

/**
 * Holds the element spec and a repeating timer that calls flushBuffer on each expiry.
 */
public abstract class RPTConcurrentBuffer {
    // private and protected variables
    private IRPTElementSpec elementSpec;
    private com.zalrizo.util.TimerTask flushTimer;

    /**
     * Constructor.
     */
    public RPTConcurrentBuffer(RPTBufferedElementSpec elementSpec) {
        this.elementSpec = elementSpec;
    }

    /**
     * Implemented by subclasses, called on timer expiry.
     */
    public abstract void flushBuffer();

    protected void clearState() {
    }

    /**
     * Setup the flush timer.
     */
    protected synchronized void setupTimer() {
        // Cancelling first keeps at most one timer scheduled when this is called repeatedly.
        cancelTimer();

        // setup the timer to flush the buffer periodically
        int timeout = getBufferedSpec().getTimeout();
        // A timeout of zero or less disables periodic flushing altogether.
        if (timeout > 0) {
            flushTimer = new TimerTask(false) {
                @Override
                protected void onTimerEvent() {
                    RPTConcurrentBuffer.this.flushBuffer();
                }
            };

            // First run after one timeout, then repeating every timeout.
            GlobalSystem.getTimer().schedule(flushTimer, timeout, timeout);
        }
    }

    /**
     * Cancel the flush timer.
     */
    protected synchronized void cancelTimer() {
        // cancel the timer
        if (flushTimer != null) {
            flushTimer.cancel();
            flushTimer = null;
        }
    }

    protected RPTBufferedElementSpec getBufferedSpec() {

        // Safe cast because the constructor only accepts a buffered spec.
        return (RPTBufferedElementSpec) elementSpec;
    }
}
