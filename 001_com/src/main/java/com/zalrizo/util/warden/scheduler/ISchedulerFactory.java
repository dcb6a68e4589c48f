/*
 * Supplies schedulers; an implementation may return new or shared ones.
 */
package com.zalrizo.util.warden.scheduler;

public interface ISchedulerFactory {
    IScheduler newInstance();
}
