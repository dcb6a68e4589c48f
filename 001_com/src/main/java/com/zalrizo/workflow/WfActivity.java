package com.zalrizo.workflow;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.thread.pool.ITask;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * A workflow activity.  This class represents a node in the workflow graph.
 * 
 */
public class WfActivity extends WfExecutionObject {
    /**
    * Constructor.
    *   @param properties An instance of Properties holding all the config
    *   				  values for this activity. To be more precise, the following
    * 					  properties are supported in this Properties instance:
    * 		i) "Class" - a String value (obligatory);
    * 		ii)"Method" - a String value (obligatory);for example "execute";
    * 		iii) "TimeOut" - a long (optional, if absent, no timeout allowed); for example "10000";
    * 		iv) "ResultOnTimeOut" - Result Code returned on a timeout; (optional). if absent
    * 				then result will be 1;
    * 		iv) "onTimeoutHandler" - String, optional, a name of the class
    * 			  implementing the IWfExecutionObjectTimeoutHandler interface.
    *   @param id A unique (not verified) string ID for this activity.
    *   @param ownerProcess The process that owns this activity.
    */
    public WfActivity(String id, com.zalrizo.util.Configurator properties, WfProcess ownerProcess) {
    	super(properties, id);

    	// Activity properties missing a key fall back to the owning process's values.
    	properties_.setDefaultProperties(ownerProcess.getProperties());

    	nextActivities = new ArrayList(10);
    	dependencies = new ArrayList(10);
    	pendingDependencies = new ArrayList(10);

    	this.ownerProcess = ownerProcess;
    	// Registers itself by id; a later activity with the same id replaces this one in the
    	// process map.
    	this.ownerProcess.addActivity(this);

    	initialize();
    }

    public final synchronized void initialize() {
    	super.initialize();

    	// The reflective method is resolved once and kept across re-initialization; if lookup
    	// fails it stays null and each run gets the timeout result code.
    	if (method == null) {
    		String className = properties_.getPropertyStringValue("Class");
    		String methodName = properties_.getPropertyStringValue("Method");
    		Class clazz = null;

    		try {
    			clazz = Class.forName(className);
    			method = clazz.getDeclaredMethod(methodName, paramTypes);
    			clazz = null;
    			// The method is invoked with a null target, so it must be static and take this
    			// activity as its only argument.
    			worker = null;
    		} catch (ClassNotFoundException e) {
    			GlobalSystem.getLogFacility().error().write(e);
    		} catch (NoSuchMethodException e) {
    			GlobalSystem.getLogFacility().error().write(e);
    		}
    	}

    	executingThread_ = null;
    	if (timerTask_ != null) {
    		timerTask_.cancel();

    		// This forces us to reschedule on the next execution of this activity
    		timerTask_ = null;
    	}
    	pendingDependencies.clear();
    	// Each iteration starts with every parent pending again.
    	pendingDependencies.addAll(dependencies);
    	// Wakes a run() blocked on dependencies so it can re-check the reset state.
    	this.notifyAll();
    }

    public final boolean addDependency(String parentId) {
    	WfActivity parent = ownerProcess.getActivity(parentId);
    	if (parent == null) {
    		return false;
    	}

    	return addDependency(parent);
    }

    public final boolean addDependency(WfActivity parent) {
    	// Only parents registered in the same process are accepted; the link is recorded on both
    	// sides.
    	if (ownerProcess.getActivity(parent.getId()) == null) {
    		return false;
    	}

    	dependencies.add(parent);
    	pendingDependencies.add(parent);

    	parent.nextActivities.add(this);

    	return true;
    }

    public final synchronized void onEvent(Object source) {
    	// Ignores timer ticks when not running or when a result already exists, so a timeout fires
    	// at most once per iteration.
    	if (executingThread_ == null || result_ != null) return;

    	// Interrupts the worker thread; the method's own result is later discarded because result_
    	// is already set.
    	executingThread_.interrupt();

    	result_ = new WfResult(resultCodeOnTimeOut_, this, null, true);

    	// Continuation runs in the pool so the timer thread is not blocked by handlers or
    	// downstream work.
    	ownerProcess.startTaskInPool(new WfOnActivityTimeout(this));
    }

	/**
	 * @see ITask#run()
	 */
	public final void run() {
		synchronized (this) {
			// A second caller returns at once, so only one thread executes an activity per
			// iteration.
			if (executingThread_ != null) return;

			executingThread_ = Thread.currentThread();

			// Waits until every parent has reported completion; interrupts are logged and the wait
			// resumes.
			while (!pendingDependencies.isEmpty()) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					GlobalSystem.getLogFacility().error().write(e);
				}
			}

			// If during wait, terminate is called, our executingThread_ must be null;
			if (executingThread_ == null) return;

			// A task kept from initialize() is scheduled; the inline branch covers only a null
			// task with a non-zero timeout.
			if (timerTask_ != null) {
				GlobalSystem.getTimer().scheduleAtFixedRate(timerTask_, timeOut_, timeOut_);
			} else if (timeOut_ != 0) {
				timerTask_ = new com.zalrizo.util.TimerTask() {
					protected final void onTimerEvent() {
						WfActivity.this.onEvent(new Object());
					}
				};

				GlobalSystem.getTimer().scheduleAtFixedRate(timerTask_, timeOut_, timeOut_);
			}
		}

		// Invoked outside the lock so onEvent and terminate can run while the method executes.
		WfResult res = invokeMethod();

		synchronized (this) {
			// Check on the executingThread_ - terminate could have cleared it
			if ( !(executingThread_ == null || executingThread_ != Thread.currentThread()) ) {
				if (timerTask_ != null ) {
					timerTask_.cancel();
					timerTask_ = null;
				}

				// A timeout result set by onEvent wins over the method's return; a null return
				// counts as code 0.
				if (result_ == null) {
					if (res == null) {
						result_ = new WfResult(0, this, null);
					} else {
						result_ = res;
					}
				}
			}
		}
	}

    /**
     * Clearing executingThread_ and pending dependencies releases a thread waiting in run() and
     * makes it return.
     */
    public final synchronized void terminate() {
    	this.executingThread_ = null;
    	if (timerTask_ != null ) {
    		timerTask_.cancel();
			timerTask_ = null;
    	}
    	pendingDependencies.clear();
    	this.notifyAll();

    	// Terminated activities without a result get code 0 marked timed out, so the process skips
    	// and does not chain them.
    	if (result_ == null) result_ = new WfResult(0, this, null, true);
    }

    public final java.util.Iterator getNextActivities() {
    	return nextActivities.iterator();
    }

    public final java.util.Iterator getDependencies() {
    	return dependencies.iterator();
    }

    public final int getSizeOfDependencies() {
    	return dependencies.size();
    }

    public final boolean isStartingActivity() {
    	return dependencies.isEmpty();
    }

    public final WfProcess getOwnerProcess() { return ownerProcess; }

    /**
     * Called by the process when parent ac completes; wakes this activity's waiting run().
     */
    final synchronized void notifyOfCompletion(WfActivity ac) {
    	pendingDependencies.remove(ac);
    	this.notifyAll();
    }

    private final WfResult invokeMethod()
    {
    	try {
    			if (method != null) {
    				return (WfResult)method.invoke(worker, new Object[] { this });
    			}
        } catch (InvocationTargetException e) {
                GlobalSystem.getLogFacility().error().write(e.getTargetException());
        } catch (IllegalAccessException e) {
                GlobalSystem.getLogFacility().error().write(e);
        }

        // Any reflective failure yields the timeout result code, default 1, which stops downstream
        // activities.
        return new WfResult(resultCodeOnTimeOut_, this, null);
    }

    private WfProcess ownerProcess;
    private ArrayList pendingDependencies;
    private ArrayList dependencies;
    private ArrayList nextActivities;
    private IWfWorker worker;
    private Method method;

    private static final Class[] paramTypes = new Class[] { WfActivity.class };

	/**
	 * Inner class WfOnActivityTimeout
	 */
	private class WfOnActivityTimeout implements ITask {
	    public WfOnActivityTimeout(WfActivity av) {
	    	activity = av;
	    }

		public final void run() {
			// Handler comes from the enclosing activity, which is the same object as activity.
			IWfExecutionObjectTimeoutHandler tmoutHandler = getTimeoutHandler();
			
			if (null != tmoutHandler) {
				tmoutHandler.onTimeout(activity.getResult());
			}

		    // Continues with the timed-out result; with the default code 1 the downstream
		    // activities are terminated.
		    ownerProcess.executeNext(activity);
		}

        private WfActivity activity;
	}
}
