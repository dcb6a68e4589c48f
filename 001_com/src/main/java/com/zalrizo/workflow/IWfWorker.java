package com.zalrizo.workflow;

/**
 * Interface WfWorker - a marker for classes that hold the methods invoked
 * by workflow activities.
 * 
 */
public interface IWfWorker {
}
