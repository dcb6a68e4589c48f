/*
 * Schedules listener callbacks on one named RandomizableTimer and tracks them by id so they can be
 * cancelled. Each scheduling call validates the listener, draws a fresh id, wraps the listener in
 * a SunTimerTask, stores it in the id-keyed map and passes it to the timer with a clamped delay.
 * The map is read and changed only while holding this object's monitor. One-shot tasks leave the
 * map when they fire, and repeating ones stay until cancelled. At global shutdown a registered
 * uninitializer calls stop.
 */
package com.zalrizo.util.timer;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.map.LongToObjectHashMap;

class TimerSun implements ITimer {
    private ITimerTaskIdGenerator idGenerator;
    /**
     * Live tasks keyed by id; cancel finds tasks only here, so a task missing from the map can no
     * longer be cancelled by id.
     */
    private LongToObjectHashMap<SunTimerTask> tasks;
    private RandomizableTimer timer;

    /**
     * Milliseconds by which a negative delay may be late and still be run
     * immediately instead of being passed on unchanged.
     */
    private static final int tolerance = Integer
            .getInteger(TimerSun.class.getName() + ".tolerance", 0).intValue();

    private class SunTimerTask extends RandomizableTimerTask implements
            ITimerEvent {
        public SunTimerTask(ITimerListener listener, long taskId,
                boolean repeating) {
            this(listener, taskId, repeating, 0);
        }

        public SunTimerTask(ITimerListener listener, long taskId,
                boolean repeating, long maxRandomization) {
            super(maxRandomization);
            this.listener = listener;
            this.repeating = repeating;
            this.taskId = taskId;
        }

        @Override
        public ITimer getOriginator() {
            return TimerSun.this;
        }

        @Override
        public long getTimerTaskId() {
            return taskId;
        }

        @Override
        public void run() {
            try {
                // A one-shot task removes itself before notifying, so after it fires cancel(id)
                // finds nothing; the lock is needed because scheduling threads change the same
                // map.
                if (!repeating) {
                    synchronized (TimerSun.this) {
                        tasks.remove(taskId);
                    }
                }
                listener.onTimerEvent(this);
            } catch (Throwable t) {
                // Any throwable from the listener, errors included, is logged as a warning and
                // does not escape run.
                GlobalSystem.getLogFacility().warning().write(t);
            }
        }

        private ITimerListener listener;

        private long taskId;

        private boolean repeating;
    }

    public TimerSun(String name, ITimerTaskIdGenerator idGenerator) {
        this.timer = new RandomizableTimer(name);
        this.idGenerator = idGenerator;
        this.tasks = new LongToObjectHashMap<>();
        GlobalSystem.registerUninitializer(new IUninitializer() {
            @Override
            public void uninitialize() {
                TimerSun.this.stop();
            }
        });
    }

    @Override
    public synchronized long scheduleAt(ITimerListener listener, long time) {
        // An absolute time in epoch milliseconds becomes a delay: a time 500 ms from now gives
        // 500, and a past time gives a negative delay that clampDelay may turn into 0.
        return scheduleWithDelay(listener, time - System.currentTimeMillis());
    }

    @Override
    public synchronized long scheduleAt(ITimerListener listener, long time,
            long period) {
        return scheduleWithDelay(listener, time - System.currentTimeMillis(),
                period);
    }

    @Override
    public synchronized long scheduleWithDelay(ITimerListener listener,
            long delay) {
        validateListener(listener);
        long taskId = idGenerator.generateId(this);
        SunTimerTask task = new SunTimerTask(listener, taskId, false);
        tasks.put(task.getTimerTaskId(), task);
        timer.schedule(task, clampDelay(delay));
        return taskId;
    }

    @Override
    public synchronized long scheduleWithDelay(ITimerListener listener,
            long delay, long period) {
        return scheduleWithDelay(listener, delay, period, 0L);
    }

    @Override
    public long scheduleAt(ITimerListener listener, long time, long period,
            long maxRandomization) {
        return scheduleWithDelay(listener, time - System.currentTimeMillis(),
                period, maxRandomization);
    }

    @Override
    public synchronized long scheduleWithDelay(ITimerListener listener,
            long delay, long period, long maxRandomization) {
        validateListener(listener);
        long taskId = idGenerator.generateId(this);
        // Only a positive period marks the task as repeating; a period of 0 or less leaves it
        // one-shot, so it is dropped from the map when it fires.
        SunTimerTask task = new SunTimerTask(listener, taskId, 0 < period,
                maxRandomization);
        tasks.put(task.getTimerTaskId(), task);
        timer.schedule(task, clampDelay(delay), period);
        return taskId;
    }

    /**
     * Returns 0 for a negative delay that lies within the tolerance, otherwise
     * the delay unchanged.
     */
    private long clampDelay(long delay) {
        // With a tolerance of 50, delay -30 gives -30 + 50 = 20, so 0 is returned; delay -80 gives
        // -30 and is passed on unchanged. With the default tolerance of 0, no negative delay can
        // pass both tests.
        if ((delay < 0L) && ((delay + tolerance) >= 0L)) {
            return 0L;
        } else {
            return delay;
        }
    }

    @Override
    public synchronized void cancel(long id) {
        SunTimerTask task = tasks.remove(id);
        if (null != task) {
            task.cancel();
        }
    }

    @Override
    public synchronized void cancelAll() {
        for (SunTimerTask task : tasks.values()) {
            task.cancel();
        }
        // Clearing after the loop keeps the map unchanged while its values are being iterated.
        tasks.clear();
    }

    @Override
    public synchronized void stop() {
        timer.cancel();
    }

    @Override
    public void purge() {
        timer.purge();
    }

    private static final void validateListener(ITimerListener aListener) {
        // Checked before an id is drawn, so a null listener consumes no id and leaves the map
        // untouched.
        if (aListener == null) {
            throw new IllegalStateException(
                    "Timer listener cannot be null");
        }
    }
}
