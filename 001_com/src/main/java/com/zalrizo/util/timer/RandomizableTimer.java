package com.zalrizo.util.timer;

import java.util.PriorityQueue;

/**
 * Runs {@link RandomizableTimerTask}s on one background thread, as java.util.Timer runs its
 * tasks, except that each period of a repeating task is drawn by
 * {@link RandomizableTimerTask#getRandomizedPeriod()}. Repeating tasks run with fixed delay.
 */
public class RandomizableTimer
{
    /**
     * The head of the queue is always the task due soonest.
     */
    private final PriorityQueue<RandomizableTimerTask> queue = new PriorityQueue<RandomizableTimerTask>(16,
            (a, b) -> Long.compare(a.nextExecutionTime, b.nextExecutionTime));

    /**
     * Set by cancel(); no more tasks can be scheduled and the thread ends.
     */
    private boolean cancelled = false;

    private final Thread thread;

    public RandomizableTimer(String name)
    {
        thread = new Thread(this::mainLoop, name);
        // A daemon thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs the task once after the delay (milliseconds).
     */
    public void schedule(RandomizableTimerTask task, long delay)
    {
        if (delay < 0)
            throw new IllegalArgumentException("Negative delay.");
        // A period of 0 marks a one-shot task.
        sched(task, System.currentTimeMillis() + delay, 0);
    }

    /**
     * Runs the task after the delay and then again after each (randomized) period.
     */
    public void schedule(RandomizableTimerTask task, long delay, long period)
    {
        if (delay < 0)
            throw new IllegalArgumentException("Negative delay.");
        if (period <= 0)
            throw new IllegalArgumentException("Non-positive period.");
        // The period is stored negated. mainLoop treats a negative period as fixed delay, counting
        // the next run from the moment this one fired.
        sched(task, System.currentTimeMillis() + delay, -period);
    }

    private void sched(RandomizableTimerTask task, long time, long period)
    {
        synchronized (queue)
        {
            if (cancelled)
                throw new IllegalStateException("Timer already cancelled.");
            // Locks are always taken queue first, then task.lock, as in mainLoop, so the two
            // cannot deadlock.
            synchronized (task.lock)
            {
                // A task can be scheduled only once.
                if (task.state != RandomizableTimerTask.VIRGIN)
                    throw new IllegalStateException("Task already scheduled or cancelled");
                task.nextExecutionTime = time;
                task.period = period;
                task.state = RandomizableTimerTask.SCHEDULED;
            }
            queue.add(task);
            // Wakes mainLoop so it recomputes its wait when the new task is due sooner.
            queue.notify();
        }
    }

    /**
     * Stops the timer: the task running now completes, no other task runs.
     */
    public void cancel()
    {
        synchronized (queue)
        {
            cancelled = true;
            // Clearing the queue leaves the state of each task unchanged.
            queue.clear();
            queue.notify();
        }
    }

    /**
     * Removes the cancelled tasks from the queue.
     *
     * @return number of tasks removed
     */
    public int purge()
    {
        int removed = 0;
        synchronized (queue)
        {
            // Removing through the PriorityQueue iterator keeps the heap order valid.
            for (java.util.Iterator<RandomizableTimerTask> it = queue.iterator(); it.hasNext();)
            {
                if (it.next().state == RandomizableTimerTask.CANCELLED)
                {
                    it.remove();
                    removed++;
                }
            }
        }
        return removed;
    }

    private void mainLoop()
    {
        while (true)
        {
            RandomizableTimerTask task;
            boolean fire;
            try
            {
                synchronized (queue)
                {
                    while (queue.isEmpty() && !cancelled)
                        queue.wait();
                    if (cancelled)
                        return;
                    task = queue.peek();
                    long waitTime = 0;
                    synchronized (task.lock)
                    {
                        if (task.state == RandomizableTimerTask.CANCELLED)
                        {
                            // A cancelled task is dropped and the loop starts over with the next
                            // head.
                            queue.poll();
                            continue;
                        }
                        long now = System.currentTimeMillis();
                        long executionTime = task.nextExecutionTime;
                        fire = executionTime <= now;
                        if (fire)
                        {
                            queue.poll();
                            if (task.period == 0)
                            {
                                task.state = RandomizableTimerTask.EXECUTED;
                            }
                            else
                            {
                                long period = task.getRandomizedPeriod();
                                // For example, a period of -5000 fired at now 10000 is next due at
                                // 15000. A positive period counts from the scheduled time instead.
                                task.nextExecutionTime = period < 0 ? now - period : executionTime + period;
                                // A repeating task is back in the queue before it runs.
                                queue.add(task);
                            }
                        }
                        else
                        {
                            waitTime = executionTime - now;
                        }
                    }
                    if (!fire)
                        queue.wait(waitTime);
                }
                if (fire)
                    task.run();
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the timer thread.
                return;
            }
            catch (RuntimeException e)
            {
                // a failing task does not stop the other tasks
            }
        }
    }
}
