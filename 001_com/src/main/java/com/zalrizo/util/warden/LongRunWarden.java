/*
 * Arms a one-shot timeout as soon as it is built. After the timeout, the callback runs on the
 * timer's thread unless cancel is called first. The instance is also the exception handler, so
 * anything the callback throws goes to the global error log. It is built on a PlainReusableWarden
 * over a TimerAsScheduler.
 */
package com.zalrizo.util.warden;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.warden.reusable.IReusableWarden;
import com.zalrizo.util.warden.reusable.PlainReusableWarden;
import com.zalrizo.util.warden.scheduler.LoggingExceptionHandler;
import com.zalrizo.util.warden.scheduler.TimerAsScheduler;

import java.util.Timer;

public class LongRunWarden extends LoggingExceptionHandler implements ICancelable {
    private final IReusableWarden reusableWarden;

    public LongRunWarden(final long timeout, final Runnable callback, final Timer timer) {
        this.reusableWarden = new PlainReusableWarden(new TimerAsScheduler(timer), timeout, this, callback);
        // Starting in the constructor means the countdown begins at once; there is no separate
        // start call.
        this.reusableWarden.start();
    }

    public LongRunWarden(final long timeout, final Runnable callback) {
        this(timeout, callback, GlobalSystem.getTimer());
    }

    public void cancel() {
        this.reusableWarden.stop();
    }
}
