/*
 * Hand-driven scheduler for tests. Time moves only when tick is called, and due tasks run at once
 * on the calling thread, inside schedule or tick. It is also its own factory, handing out itself.
 * Close does nothing.
 */
package com.zalrizo.util.warden.scheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class TestScheduler implements IScheduler, ISchedulerFactory {
    private final Collection<Task> tasks = new ArrayList<Task>();
    private long now;

    public TestScheduler(final long now) {
        this.now = now;
    }

    public ITask schedule(final Runnable action, final long deadline) {
        if (action == null) throw new NullPointerException("action");
        final Task task = new Task(ExceptionSafeRunnable.wrap(action), deadline);
        this.tasks.add(task);
        // A task whose deadline is at or before now runs before schedule returns.
        this.revise();
        return task;
    }

    public long time() {
        return this.now;
    }

    public void close() {
    }

    public void tick(final long now) {
        this.now = now;
        this.revise();
    }

    /**
     * Each pass removes every task whose deadline is at or before now, then runs them after the
     * iteration, so actions can schedule or abolish tasks. Example: tick(100) with tasks at 50 and
     * 200 runs the 50 task, finds nothing on the second pass and returns. If the second pass also
     * finds due tasks, the method throws RuntimeException.
     */
    void revise() {
        for(int n = 0; n < 2; ++n) {
            final Collection<Runnable> actions = new ArrayList<Runnable>(this.tasks.size());
            for(final Iterator<Task> i = this.tasks.iterator(); i.hasNext(); ) {
                final Task task = i.next();
                if (task.deadline_ <= this.now) {
                    i.remove();
                    actions.add(task.action_);
                }
            }
            if (actions.isEmpty()) return;
            for(final Runnable action : actions) action.run();
        }
        throw new RuntimeException();
    }

    public TestScheduler newInstance() {
        return this;
    }

    class Task implements ITask {
        final Runnable action_;
        final long deadline_;

        Task(final Runnable action, final long deadline) {
            this.action_ = action;
            this.deadline_ = deadline;
        }

        public void abolish() {
            // Removing a task that already ran or was abolished has no effect.
            TestScheduler.this.tasks.remove(this);
        }
    }
}
