/*
 * Runs a process's activities as a dependency graph on the workflow thread pool. start() hands the
 * process to the pool and waits on its monitor until every activity is in finishedActivities. The
 * pool thread's run() calls executeNext(null), which runs one ready activity in the current thread
 * and submits the rest as WfActivityExecContext tasks; each finished activity's result code then
 * steers the walk: 2 ends everything, 1 cuts off that branch, any other code releases its
 * successors. initialize() must run before each reuse.
 */
package com.zalrizo.workflow;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.expr.bool.BoolExpr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Class WfProcess - represents a directed graph of WfActivity objects.
 * 
 */
public class WfProcess extends WfExecutionObject {

    /**
    * Constructor.
    *   @param properties An instance of Properties holding all the config values for
    *          this process.
    *   @param processId ID of the process.  Provide a unique (not verified) string
    *                    ID for this process.
    *   @param criteria Request criteria for this process.  A BoolExpr
    *                   instance to be matched against IExprEvaluatables of
    *                   all incoming requests.
    */
	public WfProcess(com.zalrizo.util.Configurator properties, String processId) {
		this(properties, processId, null);
	}

    public WfProcess(com.zalrizo.util.Configurator properties, String processId, BoolExpr criteria) {
    	super(properties, processId);

        this.criterion = criteria;

        initialize();
    }

    public final WfProcessManager getProcessManager() { return processManager; }

    public final WfRequester getRequester() { return requester; }

    public final BoolExpr getCriterion() { return criterion; }

    public final java.util.Iterator getAllActivities() {
    	return activities.values().iterator();
    }

    public final WfActivity getActivity(String activityId) {
    	return (WfActivity) activities.get(activityId);
    }

    /**
     * Doubles as the place a default result is set: once the finished set is as large as the
     * activity map, a missing result becomes code 0. A process with no activities counts as
     * finished at once.
     */
    public final synchronized boolean isProcessFinished() {
    	if (finishedActivities.size() == activities.size()) {
    		if (result_ == null) result_ = new WfResult(0, this, null);
    		return true;
    	}

    	return false;
	}

    public final void setRequester(WfRequester requester) { this.requester = requester; }

    public final void onEvent(Object source) { }

    /**
    * Executes this process synchronously, ie, waits for it to finish. All timeout
    * handling should be done within each activity 
    */
    public final synchronized void start() {
    	executingThread_ = Thread.currentThread();

    	startTaskInPool(this);

    	// we will not relinquish control until all activities in this process are done.
    	while (!isProcessFinished()) {
    		try {
    			// wait() releases this monitor so pool threads can enter execute, executeNext and
    			// terminate, whose notifyAll calls wake this loop to recheck.
    			this.wait();
			} catch (InterruptedException e) {
                GlobalSystem.getLogFacility().error().write(e);
			}
    	}

    	executingThread_ = null;
    }

	/**
	 * @see ITask#run()
	 */
	public final void run() {
		executeNext(null);
	}

	/**
	 * The base step bumps the iteration count and clears the result; re-initializing each activity
	 * gives it back its full pending-dependency list.
	 */
	public final void initialize() {
		super.initialize();

		requester = null;
		finishedActivities.clear();

		java.util.Iterator activityIt = getAllActivities();
		while (activityIt.hasNext()) {
			((WfActivity) activityIt.next()).initialize();
		}
	}

	/**
	 * Terminating an activity clears its pending dependencies and wakes a thread blocked in its
	 * run, which then returns without invoking its method.
	 */
	public final synchronized void terminate() {
		java.util.Collection finishedColl = activities.values();

		// Some activities may not be running or have a result
		for (Iterator iter = finishedColl.iterator(); iter.hasNext();) {
			WfActivity ac = (WfActivity) iter.next();

			if (!finishedActivities.contains(ac)) {
			 	finishedActivities.add(ac);
				ac.terminate();
			}
		}

    	if (isProcessFinished()) {
    		this.notifyAll();
    	}
	}

	/**
	 * The manager's properties become the defaults of this process's properties, which each
	 * activity already takes as its own defaults. A null manager is ignored.
	 */
	final void assignProcessManager(WfProcessManager processManager) {
		if (processManager != null) {
			properties_.setDefaultProperties(processManager.getProperties());
			this.processManager = processManager;
		}
	}

    final void execute(WfActivity activity) {
    	// Read before run() so that a reset of the activity during the run can be detected below.
    	int iterationCount = activity.getIterationCount();

    	activity.run();

        synchronized (this) {
	        // Only a normal completion owned by this call is recorded. Example: C depends on A and
	        // B; A's thread runs C, which waits for B. B's thread later calls execute(C) too, but
	        // C.run returns at once and the thread check drops that call. Timed-out results are
	        // skipped because the timeout task calls executeNext itself.
	        if ((iterationCount != activity.getIterationCount()) ||
	        	finishedActivities.contains(activity) ||
	        	(activity.getExecutingThread() != Thread.currentThread()) ||
	        	activity.getResult().isTimedOut())
	        	return;

	        recordCompletion(activity);
        }

        executeNext(activity);
    }

    final void executeNext(WfActivity activity) {
    	java.util.Iterator nextActivities;
    	WfActivity nextActivity = null;

    	synchronized (this) {
	        if (activity == null) {
	        	nextActivities = getStartingActivities(); // all starting activities
	        } else if (activity.getResult().getResultCode() == 2) {
	        	terminate();
	        	return;
	        } else if (activity.getResult().getResultCode() == 1) {
	        	terminateActivitesDownstream(activity);
	        	return;
	        } else {
	        	nextActivities = activity.getNextActivities();
	        }

	    	if (isProcessFinished()) {
	    		this.notifyAll();
	    		return;
	    	}

	        if (nextActivities == null || !nextActivities.hasNext()) {
	        	return;
	        }

	        // The first successor runs in this thread once the lock is released; the others go to
	        // the pool, and each blocks in its own run until its last dependency completes.
	        nextActivity = (WfActivity) nextActivities.next();

	        // make the remaining activities to be executed in the Pool
	        while (nextActivities.hasNext()) {
	        	WfActivity aCon = (WfActivity) nextActivities.next();
	        	startTaskInPool(new WfActivityExecContext(aCon));
	        }
    	}

    	if (nextActivity != null) {
    		execute(nextActivity);
    	}
    }

    public final void addActivity(WfActivity activity) { activities.put(activity.getId(), activity); }

    static final void startTaskInPool(com.zalrizo.util.thread.pool.ITask task) {
    	Workflow.getThreadPool().runTask(task);
    }

    /**
     * Recurses over successors; an activity reached by several paths is visited again, but the set
     * keeps one entry and terminate keeps an existing result.
     */
    final synchronized void terminateActivitesDownstream(WfActivity ac) {
    	finishedActivities.add(ac);
    	ac.terminate();
    	synchronized (ac) {
    		ac.notifyAll();
    	}

    	java.util.Iterator nAs = ac.getNextActivities();

    	while (nAs.hasNext()) {
    		terminateActivitesDownstream((WfActivity) nAs.next());
    	}

    	if (isProcessFinished()) {
    		this.notifyAll();
    	}
    }

    /**
     * Adding to the finished set first lets isProcessFinished count this activity; each successor
     * drops it from its pending list and wakes to recheck.
     */
    private final void recordCompletion(WfActivity activity) {
    	finishedActivities.add(activity);

    	java.util.Iterator nextActivities = activity.getNextActivities();
    	while (nextActivities.hasNext()) {
    		((WfActivity) nextActivities.next()).notifyOfCompletion(activity);
    	}
    }

    private final java.util.Iterator getStartingActivities() {
    	ArrayList starting = new ArrayList(activities.size());
    	java.util.Collection allCon = activities.values();

    	for (Iterator iter = allCon.iterator(); iter.hasNext();) {
			WfActivity ac = (WfActivity) iter.next();
			if (ac.isStartingActivity()) {
				starting.add(ac);
			}
		}

    	return starting.iterator();
    }

    private WfProcessManager processManager;
    private WfRequester requester;

    /**
     * Activities completed or terminated in the current iteration.
     */
    private HashSet finishedActivities = new HashSet(10);			// activities
    private java.util.HashMap activities = new java.util.HashMap(10); 	

    private BoolExpr criterion;

    class WfActivityExecContext implements com.zalrizo.util.thread.pool.ITask {

		public WfActivityExecContext(WfActivity activity) {
	    	this.activity = activity;
		}

		public void run() {
			execute(activity);
		}

		private WfActivity activity;
	}
}
