package com.zalrizo.util.action;

import com.zalrizo.util.ArrayQueueList;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IQueue;
import com.zalrizo.util.Queue;
import com.zalrizo.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

/**
 * In this implementation exclusive
 * action allows pause execution of any other action and make changes to its
 * structures.
 * <p/>
 * <b>Method synchronization notices</b>
 * <p/>
 * Some methods are protected only by synchronization of
 * {@link #actionQueue_} field, which is {@code null} in safe mode, i.e. when
 * '0' is passed as {@code threadCount} to constructor. In safe mode actions
 * are performed immediately in the calling thread.
 * <p/>
 * Methods (re)used MANY TIMES from different threads must be also synchronized,
 * as they are reusable.
 */
public class MultiThreadActionManager<T extends Enum<T>> implements IActionConstants, IActionManagerImpl<T>
{
	/**
	 * Enum class of the entity types; backs every EnumMap and the empty EnumSet built by this
	 * manager.
	 */
	private Class<T> entityType;
	
	/**
	 * Null in safe mode; in threaded mode it is also the monitor that guards the entity maps,
	 * activeThreadCount_ and worker wake-ups.
	 */
	protected final IQueue<IAction<T, ?>> actionQueue_;
	
	/**
	 * Set of 'processing' action related entity IDs by its entity types.
	 */
	protected Map<T, Set<Object>> processedEntityIdsByType_;

	/**
	 * Map of 'readonly processing' action related entity IDs by its entity
	 * types.
	 */
	protected Map<T, Map<Object, AtomicInteger>> readOnlyProcessedEntityIdsByType_;
	
	/**
	 * Default action event listener
	 */
	private IActionEventListener actionEventListener;

	/**
	 * List of action threads of this manager.
	 *
	 * @see ActionThread
	 */
	private final List<ActionThread> actionThreads;
	
	/**
	 * List of PauseWorkerThreadAction objects
	 */
	private final List<PauseWorkerThreadAction> pauseActions;
	
	/**
	 * Number of threads in the action manager
	 */
	private int threadCount;

	/**
	 * Number of active threads.
	 */
	protected int activeThreadCount_ = 0;

	/**
	 * Action manager's name.
	 */
	private String managerName;
	
	/**
	 * Name of action manager for debug purposes.
	 */
	private String debugName;
	
	/**
	 * True only when the constructor got a threadCount of 0, or a negative value clamped to 0.
	 */
	private boolean safeMode = false;
	
	/**
	 * Guarded by this manager's monitor in start/stop; workers read it under actionQueue_ to
	 * decide whether to exit.
	 */
	private boolean started = false;
	
	/**
	 * Set only after every worker has parked on a pause action, cleared after all are released.
	 */
	private final AtomicBoolean processingPaused = new AtomicBoolean(false);
	
	/**
	 * True while a worker runs an exclusive action; set and cleared under actionQueue_, and then
	 * pop() hands out no non-exclusive action.
	 */
	private boolean exclusiveActionActive;
	
	/**
	 * A reference to the Thread that has entered exclusive access mode.
	 *
	 * <p>{@code null} if exclusive access mode has not been enabled.
	 */
	private final AtomicReference<Thread> exclusiveThread =
		new AtomicReference<Thread>(null);
	
	
	/**
	 * Creates a new <tt>MultiThreadActionManager</tt>, i.e. configures data structures
	 * and contexts associated with the manager. You would have to
	 * call
	 * {@link #start()} method to create appropriate number of threads and proceed
	 * monitoring <tt>actionQueue</tt>.
	 *
	 * @param name Name of action manager. It will be used in appropriate logs
	 * as well as @see ActionThread's names.
	 *
	 * @param threadCount Number of threads in the action manager.
	*/
	public MultiThreadActionManager(String name, int threadCount, Class<T> entityType)
	{
		// A negative count is not rejected but treated as 0, which turns on safe mode.
		if (threadCount < 0)
		{
			GlobalSystem.getLogFacility().error().write("threadCount is set to wrong value (" + 
		    		threadCount + "). Action manager will be started in safe mode.");
			threadCount = 0;
		}
		
		managerName = name;
		
		debugName = "Action manager '" + managerName + 
			" (class: " + getClass().getName() + "; id: 0x" + 
			Long.toHexString(System.identityHashCode(this)) + ")";
		
		this.threadCount = threadCount;
		this.entityType = entityType;
		
		actionEventListener = new ActionEventAdapter();
		
		// In safe mode the queue, thread and pause lists stay null, and so do the entity maps, so
		// queue and lock helpers must not be used.
		if (threadCount == 0)
		{
			safeMode = true;
			actionQueue_ = null;
			actionThreads = null;
			pauseActions = null;
		}
		else
		{
			actionThreads = new ArrayList<ActionThread>();
			
			pauseActions = new ArrayList<PauseWorkerThreadAction>();
			
			actionQueue_ = createActionQueue();
			
			// EnumMaps need the enum class, which is why entityType must be non-null when threads
			// are used.
			processedEntityIdsByType_ = new EnumMap<T, Set<Object>>(this.entityType);
			readOnlyProcessedEntityIdsByType_ = new EnumMap<T, Map<Object, AtomicInteger>>(this.entityType);
		}
		GlobalSystem.getLogFacility().debug().write(getClass() + "; threadCount = " + threadCount);
	}
	
	/**
	 * Returns name of action manager.
	 *
	 * @return Name of action manager.
	 */
	@Override
	public final String getName()
	{
		return managerName;
	}
	
	/**
	 * Returns size of the action queue.
	 *
	 * @return Size of the action queue
	 */
	public final int getQueueSize()
	{
		// Only valid in threaded mode; actionQueue_ is null in safe mode.
		return actionQueue_.size();
	}
	
	/**
	 * Returns name of action manager for debug purposes
	 */
	protected final String getDebugName()
	{
		return debugName;
	}
	
	/**
	 * Returns number of threads in the action manager
	 */
	public final int getThreadCount()
	{
		// Before start() the list is empty, so this returns 0 until the threads are created.
		return(safeMode ? 0 : actionThreads.size());
	}
	
	/**
	 * May invoke some action outside UI thread in some action threads. Later
	 * on an event will be sent to the registered action event listener.
	 *
	 * @param action
	 *            Action which will be performed in some background action
	 *            thread.
	 */
	@Override
	public final <R> void invokeLater(IAction<T, R> action)
	{
		dispatchAction(action);
	}
	
	/**
	 * May invoke some action outside UI thread in some action threads.
	 * Waits to
	 * its completion.
	 *
	 * @param action
	 *            Action which will be performed in some background action
	 *            thread.
	 */
	@Override
	public final <R> R invokeAndWait(IAction<T, R> action)
	{
		// Safe mode runs the action synchronously in dispatchAction, so it is already performed
		// when the result is read.
		if (safeMode)
		{
			dispatchAction(action);
		}
		else
		{
			// The action's monitor is held before queuing so markAsPerformed plus notifyAll in
			// performActionImpl cannot happen between the check and wait(), which would lose the
			// wake-up.
			synchronized (action)
			{
				dispatchAction(action);

				while (!action.isPerformed())
				{
					try
					{
						// An interrupt is logged and the loop keeps waiting; the caller never
						// returns before the action is marked performed.
						action.wait();
					}
					catch (InterruptedException ie)
					{
						GlobalSystem.getLogFacility().error().write(ie);
					}
				}
			}
		}
		
		return action.getResult();
	}
	
	/**
	 * Gets registered action event listener
	 */
	public IActionEventListener getActionEventListener()
	{
		return actionEventListener;
	}
	
	/**
	 * Registers action event listener
	 */
	@Override
	public void setActionEventListener(IActionEventListener listener)
	{
		if (listener == null)
		{
			GlobalSystem.getLogFacility().warning().write("Action event listener is set to " +
					"null. Default one will be used.");
			listener = new ActionEventAdapter();
		}
		
		actionEventListener = listener;
	}
	
	/**
	 * Enters exclusive access mode. Must be called from non-worker thread.
	 * This thread will have exclusive access to all entities of this
	 * manager (i.e. no other thread will be able to perform actions, workers
	 * will be halted).
	 *
	 * @see #leaveExclusiveAccessMode
	 * @see #waitForExclusiveAccessMode
	 */
	@Override
	public void enterExclusiveAccessMode()
	throws InterruptedException
	{
		acquireExclusiveAccess(false);
	}

	/**
	 * Waits for exclusive access mode with no queue append waiting.
	 * Must be called from non-worker thread.
	 * This thread will have exclusive access to all entities of this
	 * manager (i.e. no other thread will be able to perform actions, workers
	 * will be halted).
	 *
	 * @see #leaveExclusiveAccessMode
	 * @see #enterExclusiveAccessMode
	 */
	@Override
	public void waitForExclusiveAccessMode()
	throws InterruptedException
	{
		acquireExclusiveAccess(true);
	}

	/**
	 * With append true the pause actions go to the back of the queue, so work queued earlier runs
	 * first; otherwise they go to the front and pause the workers sooner.
	 */
	private void acquireExclusiveAccess(boolean append)
	throws InterruptedException
	{
		if (safeMode)
		{
			throw new UnsupportedOperationException("Exclusive mode is not " +
					"supported by action manager in safe mode.");
		}
		
		Thread currentThread = Thread.currentThread();
		
		// A worker asking for exclusive access would queue a pause action for itself and then wait
		// forever for it, so worker threads are refused.
		if (actionThreads != null)
		for (Thread worker : actionThreads)
		{
			if (worker == currentThread)
			{
				throw new UnsupportedOperationException(
						"Action thread cannot get exclusive access mode for: " +
						getDebugName() + ".");
			}
		}
		
		synchronized (exclusiveThread)
		{
			// Only one thread holds exclusive mode at a time; others block here until
			// leaveExclusiveAccessMode notifies.
			while (exclusiveThread.get() != null)
			{
				exclusiveThread.wait();
			}
			
			exclusiveThread.set(currentThread);
			// Called while holding exclusiveThread, so a second caller cannot start pausing until
			// the first owner leaves.
			pauseWorkerThreads(append);
			
			GlobalSystem.getLogFacility().debug().write(
				"Thread '", currentThread.getName(),
				"' (id=0x", Long.toHexString(currentThread.getId()), ") ",
				"has entered exclusive access mode for action manager '",
				getName(), "' (class: ", getClass(), "; id: 0x",
				Long.toHexString(System.identityHashCode(this)), ").");
		}
	}
	
	/**
	 * Leaves exclusive access mode. This method <b>must</b> be called from the
	 * same thread that has entered exclusive access mode.
	 */
	@Override
	public void leaveExclusiveAccessMode()
	{
		if (safeMode)
		{
			throw new UnsupportedOperationException("Exclusive mode is not " +
					"supported by action manager in safe mode.");
		}
		
		Thread currentThread = Thread.currentThread();
		
		synchronized (exclusiveThread)
		{
			// A call from a thread that does not own exclusive mode does nothing silently.
			if (exclusiveThread.get() == currentThread)
			{
				exclusiveThread.set(null);
				
				GlobalSystem.getLogFacility().debug().write(
					"Thread '", currentThread.getName(),
					"' (id=0x", Long.toHexString(currentThread.getId()), ") ",
					"has left exclusive access mode for action manager '",
					getName(), "' (class: ", getClass(), "; id: 0x",
					Long.toHexString(System.identityHashCode(this)), ").");

				exclusiveThread.notifyAll();
				
				// Workers are resumed after the next waiter is woken, but that waiter cannot pause
				// them again until this block exits.
				resumeWorkerThreads();
			}
		}
	}
	
	public boolean isStarted()
	{
		return started;
	}
	
	/**
	 * Creates and starts appropriate number (defined by
	 * constructor parameter {@code threadCount}) of action threads.
	 */
	@Override
	public synchronized void start()
	{
		if (started)
		{
			throw new IllegalStateException("Action manager has been started already.");
		}
		
		started = true;
		
		if (safeMode)
		{
			// Wakes callers blocked in awaitStarted; in safe mode actions wait for start() before
			// running.
			notifyAll();
		}
		else
		{
			// Threads are named from 1; for example, manager "mngr" with 4 threads gives "mngr ::
			// Thread 1" to "mngr :: Thread 4".
			actionThreads.clear();
			for (int i = 0; i < threadCount; ++i)
			{
				ActionThread actionThread = createActionThread(managerName + " :: Thread " + (i + 1));
				actionThreads.add(actionThread);
				actionThread.start();
			}
		}
	}
	
	/**
	 * Stops action manager - discards all enqueued unprocessed actions and
	 * waits for all worker threads to finish.
	 */
	@Override
	public synchronized void stop()
	{
		if (!started)
		{
			throw new IllegalStateException("Action manager is not running.");
		}
		
		// Cleared before waking the queue so workers see it and exit instead of waiting again.
		started = false;
		
		// There is no queue in safe mode.
		if (actionQueue_ != null)
		{
			synchronized (actionQueue_)
			{
				// Queued actions are dropped, but each is marked performed first so that
				// invokeAndWait callers waiting on them are released.
				for (IAction<T, ?> action : actionQueue_)
				{
					synchronized (action)
					{
						action.markAsPerformed();
						action.notifyAll();
					}
				}
				actionQueue_.clear();
				actionQueue_.notifyAll();
			}
		}
		
		if (safeMode)
		{
			notifyAll();
		}
		else
		{
			for (ActionThread actionThread : actionThreads)
			{
				try
				{
					// Called while holding this manager's monitor; a worker must not need that
					// monitor to finish, or stop() never returns.
					actionThread.join();
				}
				catch (InterruptedException ie)
				{
					GlobalSystem.getLogFacility().error().write(ie);
				}
			}
		}
	}
	/**
	 * Creates action thread with the specified name.
	 *
	 * @param name the thread name
	 */
	protected ActionThread createActionThread(String name)
	{
		return(new ActionThread(name));
	}
	
	/**
	 * Creates queue for action storing.
	 */
	protected IQueue<IAction<T, ?>> createActionQueue()
	{
		return new ActionQueue();
	}
	
	/**
	 * An action was added to the queue for execution. This method is invoked
	 * synchronized with adding an action to the queue.
	 *
	 * <p/>Overriding methods <b>must</b> call this method first.
	 *
	 * @param action
	 * 				the action that was added to the queue
	 */
	protected void onActionQueued(IAction<T, ?> action)
	{
		// Called while actionQueue_ is held, so listener callbacks here run under the queue lock
		// and block every worker until they return.
		action.markAsQueued();
		
		IActionEventListener actionEventListener = 
			action.getActionEventListener() != null ? 
			action.getActionEventListener() : this.actionEventListener;
		
		// The action's own listener wins; the manager-wide listener is only the fallback.
		actionEventListener.onProgressReport(
			action.getActionSequenceNumber(), action.getActionDescription(),
			"Queued", -1, 0, action);
	}
	
	/**
	 * An action is about to be performed.
	 *
	 * @param action
	 * 				the action that was taken from the queue
	 */
	protected void onActionStarted(IAction<T, ?> action)
	{
		IActionEventListener actionEventListener = 
			action.getActionEventListener() != null ? 
			action.getActionEventListener() : this.actionEventListener;
		
		actionEventListener.onProgressReport(
			action.getActionSequenceNumber(), action.getActionDescription(),
			"Started", -1, 0, action);
	}

	/**
	 * An action was finished to perform. This method is invoked by
	 * {@link #performActionImpl(IAction)} after the action has been marked
	 * as performed.
	 *
	 * <p/>Overriding methods <b>must</b> call this method first.
	 *
	 * @param action
	 * 				the action that was finished to perform
	 */
	protected void onActionFinished(IAction<T, ?> action)
	{
		IActionEventListener actionEventListener = 
			action.getActionEventListener() != null ? 
			action.getActionEventListener() : this.actionEventListener;
		
		actionEventListener.onProgressReport(
			action.getActionSequenceNumber(), action.getActionDescription(),
			"Completed", 0, 0, action);
		
		fireActionFinished(action);
	}

    /**
     * Returns whether some action thread is currently performing an action.
     */
    @GuardedBy("actionQueue_")
	protected final boolean hasActiveThread()
    {
    	return activeThreadCount_ > 0;
    }

    /**
     * Returns number of action threads currently performing an action.
     */
    @GuardedBy("actionQueue_")
	protected final int getActiveThreadCount()
    {
    	return activeThreadCount_;
    }

    /**
     * Timeout for action threads waiting on the queue; '0' means waiting
     * without timeout.
     */
    @GuardedBy("actionQueue_")
	protected long getActionThreadWaitTimeout()
    {
    	return 0;
    }

	/**
	 * Checks if one of the specified entities is being processed by
	 * some action (see {@link #processedEntityIdsByType_}).
	 */
	@GuardedBy("actionQueue_")
	protected final boolean isProcessEntities(T entityType, Object[] entityIds)
	{
		boolean processes = false;
		
		// Null or empty ID arrays conflict with nothing.
		if (entityIds != null && entityIds.length > 0)
		{
			Set<Object> entities = getEntitiesSetByType(entityType);
			
			// Skips the loop when no entity of this type is being written.
			if (entities.size() > 0)
			{
				for (Object entityId : entityIds)
				{
					processes |= entities.contains(entityId);
					if (processes) return true;
				}
			}
		}
		
		return processes;
	}
	
	/**
	 * Checks if one of the specified entities is being processed as readonly entity
	 * by some action.
	 */
	protected final boolean isProcessReadOnlyEntities(T entityType,
			Object[] entityIds)
	{
		boolean processes = false;
		
		if (entityIds != null && entityIds.length > 0)
		{
			Map<Object, AtomicInteger> entities =
				getReadOnlyEntitiesMapByType(entityType);
			
			if (entities.size() > 0)
			for (Object entityId : entityIds)
			{
				processes |= entities.containsKey(entityId);
				if (processes) return true;
			}
		}
		
		return processes;
	}
	
	/**
	 * Returns list of entities of the specified entity type, which are currently
	 * processed by some action (see {@link #processedEntityIdsByType_}).
	 */
	@GuardedBy("actionQueue_")
	protected final Set<Object> getEntitiesSetByType(T entityType)
	{
		// Creates an empty set for the type on first use, so this also changes the map and needs
		// the queue lock.
		Set<Object> entities = processedEntityIdsByType_.get(entityType);
		if (entities == null)
		{
			entities = new HashSet<Object>();
			processedEntityIdsByType_.put(entityType, entities);
		}
		return entities;
	}

	/**
	 * @see #isExclusiveActionActive()
	 */
	void setExclusiveActionActive(boolean isExclusive)
	{
		this.exclusiveActionActive = isExclusive;
	}
	
	/**
	 * Returns whether an exclusive action is currently being performed.
	 */
	protected boolean isExclusiveActionActive()
	{
		return exclusiveActionActive;
	}
	
	/**
	 * Returns map of readonly processing entities and their amount of
	 * processing actions of the specified entity type.
	 *
	 * @see #processedEntityIdsByType_
	 * @see #readOnlyProcessedEntityIdsByType_
	 */
	@GuardedBy("actionQueue_")
	protected final Map<Object, AtomicInteger> getReadOnlyEntitiesMapByType(T entityType)
	{
		// Counts how many running actions hold each entity read-only; the entry is removed when
		// its count reaches zero.
		Map<Object, AtomicInteger> entities =
			readOnlyProcessedEntityIdsByType_.get(entityType);
		if (entities == null)
		{
			entities = new HashMap<Object, AtomicInteger>();
			readOnlyProcessedEntityIdsByType_.put(entityType, entities);
		}
		return entities;
    }

    public final ActionThread getActionThread(int index)
    {
    	// Throws IndexOutOfBoundsException for an index outside the started threads.
    	return(safeMode ? null : actionThreads.get(index));
    }
    
    public boolean isSafeMode()
    {
    	return safeMode;
    }
    
	/**
	 * Invoked after some action has been finished.
	 *
	 * @param action
	 * 			The action that has been finished
	 */
	protected void fireActionFinished(IAction<?, ?> action)
	{
		IActionEventListener actionEventListener =
			action.getActionEventListener() != null ?
			action.getActionEventListener() : this.actionEventListener;
		
		actionEventListener.onFinished(
			action.getActionSequenceNumber(), action.getActionDescription(),
			action);
	}
	
	/**
	 * Dispatches the action, i.e. either adds it to the queue (if not in
	 * safe mode) or performs it immediately (if in safe mode).
	 *
	 * @param action
	 * 			The action to dispatch
	 */
	private void dispatchAction(IAction<T, ?> action)
	{
		// Safe mode holds this manager's monitor across the action, so actions run one at a time
		// and wait for start().
		if (safeMode)
		{
			synchronized (this)
			{
				awaitStarted();
				performActionImpl(action);
			}
		}
		else
		{
			synchronized (actionQueue_)
			{
				// Insert to appropriate place inside queue.
				if (action.isUrgent())
				{
					actionQueue_.pushFront(action);
				}
				else
				{
					actionQueue_.push(action);
				}
				
				// No wake-up while an exclusive action runs, since pop() would return null for
				// everything; the worker finishing the exclusive action notifies later.
				if (!isExclusiveActionActive())
				{
					actionQueue_.notifyAll();
				}
				
				onActionQueued(action);
			}
		}
	}
	
	/**
	 * Performs the action in the current thread and reports errors and
	 * completion to the action event listener.
	 *
	 * @param action
	 * 			Action which will be performed.
	 */
	@Override
	public void performActionImpl(@Nonnull IAction<T, ?> action)
	{
		onActionStarted(action);
		
		try
		{
			action.performAction();
		}
		catch (Throwable th)
		{
			Throwable ex = th;
			
			if (ex instanceof ActionException)
			{
				// ActionException is unwrapped, so listeners get its cause, which may be null.
				ex = ex.getCause();
			}
			
			try
			{
				IActionEventListener actionEventListener =
					action.getActionEventListener() != null ?
					action.getActionEventListener() : this.actionEventListener;
				
				// Errors go to the listener and are not rethrown; the action is still marked
				// performed below.
				actionEventListener.onErrorOccurred(
					action.getActionSequenceNumber(), action.getActionDescription(),
					ex, action);
			}
			catch (Throwable exc)
			{
				GlobalSystem.getLogFacility().error().write(
					"Action manager '" + managerName + "' had exception during "
					+ "error reporting:");
				
				GlobalSystem.getLogFacility().error().write(exc);
			}
		}
		
		// Mark the action as performed
		// and throw 'completion' message to all processors
		// waiting for its completion.
		try
		{
			// Marking and notifying under the action's monitor pairs with the wait in
			// invokeAndWait and in pop().
			synchronized (action)
			{
				action.markAsPerformed();
				action.notifyAll();
			}
			// Runs after waiters are released, so invokeAndWait may return before the finish
			// events are sent.
			onActionFinished(action);
		}
		catch (Throwable ex)
		{
			GlobalSystem.getLogFacility().error().write(
				"Action manager '" + managerName + "' had exception during "
				+ "action completion:");
			
			GlobalSystem.getLogFacility().error().write(ex);
		}
	}
	
	private synchronized void awaitStarted()
	{
		// Interrupts are logged and ignored; the loop ends only once started is true.
		while (!started)
		{
			try
			{
				wait();
			}
			catch (InterruptedException ie)
			{
				GlobalSystem.getLogFacility().error().write(ie);
			}
		}
	}

	protected boolean isProcessingPaused()
	{
		return processingPaused.get();
	}
	
	private void pauseWorkerThreads(boolean append)
	{
		synchronized (processingPaused)
		{
			// A second pause request while already paused does nothing.
			if (processingPaused.get())
			{
				return;
			}
			
			if (actionThreads != null)
			{
				// Send pause request to all worker threads.
				
				pauseActions.clear();
				
				synchronized (actionQueue_)
				{
					// One pause action per worker; each blocks the worker that takes it, so all N
					// workers end up parked.
					for (ActionThread worker : actionThreads)
					{
						PauseWorkerThreadAction pwr = new PauseWorkerThreadAction();
						
						if (append)
							actionQueue_.push(pwr);
						else
							actionQueue_.pushFront(pwr);
						
						// Keeps the rule that onActionQueued runs for everything queued, so pause
						// actions also report "Queued" to the listener.
						onActionQueued(pwr);
						
						pauseActions.add(pwr);
					}
					
					actionQueue_.notifyAll();
				}
				
				// Wait until all workers are paused.
				for (PauseWorkerThreadAction pwr : pauseActions)
				{
					pwr.waitForWorkerToPause();
				}
			}
			
			processingPaused.set(true);
		}
	}
	
	private void resumeWorkerThreads()
	{
		synchronized (processingPaused)
		{
			if (processingPaused.get())
			{
				if (actionThreads != null)
				{
					// Send a resume request to all worker threads.
					for (PauseWorkerThreadAction pwr : pauseActions)
					{
						pwr.resumeWorker();
					}
				}
				
				processingPaused.set(false);
			}
		}
	}
	
	/**
	 * Has no affected entity types, so pop() hands it out at once unless an exclusive action is
	 * running.
	 */
	private class PauseWorkerThreadAction extends AbstractAction<T, Object>
	{
		private boolean paused = false;
		
		PauseWorkerThreadAction()
		{
			super("Pause worker request");
		}
		
		@Override
		public Object[] getAffectedEntityIds(T entityType)
		{
			return null;
		}
		
		@Override
		public Set<T> getAffectedEntityTypes()
		{
			return EnumSet.noneOf(MultiThreadActionManager.this.entityType);
		}
		
		public void waitForWorkerToPause()
		{
			synchronized (this)
			{
				// Waits until the worker sets paused in performAction; a pause action never taken
				// by a worker keeps this caller waiting.
				while (!paused)
				{
					try
					{
						wait();
					}
					catch (InterruptedException ie)
					{
						GlobalSystem.getLogFacility().error().write(ie);
					}
				}
			}
		}
		
		public void resumeWorker()
		{
			synchronized (this)
			{
				// Clearing paused lets the worker blocked in performAction leave its wait loop.
				paused = false;
				notifyAll();
			}
		}
		
		@Override
		public void performAction() throws ActionException
		{
			synchronized (this)
			{
				// Only worker threads run queued actions, so this cast holds for actions taken
				// from the queue.
				ActionThread thread = (ActionThread)Thread.currentThread();
				
				paused = true;
				
				GlobalSystem.getLogFacility().debug().write(
					MultiThreadActionManager.this.getDebugName(), ": ", thread.getDebugName(), " - paused.");

				// Wakes the thread in waitForWorkerToPause; the worker then holds no entity locks
				// but does count as active.
				notifyAll();
				
				while (paused)
				{
					try
					{
						wait();
					}
					catch (InterruptedException ie)
					{
						GlobalSystem.getLogFacility().error().write(ie);
					}
				}
				
				GlobalSystem.getLogFacility().debug().write(
					MultiThreadActionManager.this.getDebugName(), ": ", thread.getDebugName(), " - resumed.");
			}
		}
	}
	
	/**
	 * Thread which will process an action requests from <tt>actionQueue_</tt>.
	 */
	public class ActionThread extends Thread
	{
		/**
		 * List of entities of each particular type locked by the thread.
		 */
		private Map<T, Object[]> entityLocks;
		
		/**
		 * List of readonly entities of each particular type locked by the
		 * thread.
		 */
		private Map<T, Object[]> readOnlyLocks;
		
		/**
		 * Reference to current action being executed by the thread.
		 */
		private volatile IAction<T, ?> currentAction;
		
		/**
		 * Name of action thread for debug purposes.
		 */
		private final String debugName;
		
		private final String baseName;
		
		public ActionThread(String name)
		{
			super(name);

            // Daemon workers do not keep the JVM alive, so TestAction.main can end while they are
            // idle.
            setDaemon(true);
            
			baseName = name;
			
			entityLocks = new EnumMap<T, Object[]>(entityType);
			readOnlyLocks = new EnumMap<T, Object[]>(entityType);

			debugName = "Worker '"+ baseName +"' (class: " + getClass().getName() +
				"; id: 0x"+ Long.toHexString(getId()) + ")";
		}

		public final String getDebugName()
		{
			return debugName;
		}

		public void setExtraName(String extraName)
		{
			// Null restores the base name; otherwise the extra text is appended to it.
			setName(extraName != null ? baseName + extraName : baseName);
		}
		/**
		 * Processes action requests from <tt>actionQueue_</tt>. If <tt>actionQueue_</tt>
		 * is empty - <tt>wait()</tt> for an action request to appear.
		 */
		@Override
        public final void run()
        {
        	GlobalSystem.getLogFacility().debug().write(2, getName(),
        		" worker thread has been started.");
        	
            try
            {
                for (; ; )
                {
                    IAction<T, ?> action = null;
                    
					try
					{
                        synchronized (actionQueue_)
                       	{
                            // Stop thread if action manager is stopped.
                            if (!started)
                            {
                                return;
                            }

                            // Get the new action from the queue. Some actions block
                            // (delay) execution of other actions, e.g. readonly
                            // actions delay valuable action. In this case the
                            // popped action is null and the thread waits.
                            while (actionQueue_.size() == 0
                                || (action = actionQueue_.pop()) == null)
                            {
                                try
                                {
                                    if (started)
                                    {
                                        // A timeout of 0 means wait without limit until notified.
                                        actionQueue_.wait(getActionThreadWaitTimeout());
                                    }
                                    else
                                    {
                                        return;
                                    }
                                }
                                catch (InterruptedException ie)
                                {
                    				GlobalSystem.getLogFacility().error().write(ie);
                                }
                            }

                            currentAction = action;
                            ++activeThreadCount_;
                            // Locks are taken under the same queue lock as the pop, so no other
                            // worker can pick a conflicting action in between.
                            acquireLocks(action);
                        }
                    }
					catch (Throwable ex)
					{
        				GlobalSystem.getLogFacility().error().write(
        					"Action manager '" + managerName + "' had exception during " +
        					"action dispatching:");
        				GlobalSystem.getLogFacility().error().write(ex);
                    }

                    try
                    {
                        // If dispatching threw, action may be null here; releaseLocks then
                        // dereferences currentAction.
                        performActionImpl(action);
                    }
                    finally
                    {
                        // Release the entity locks of the action so that queued
                        // actions on the same entities can be performed.
                        synchronized (actionQueue_)
                        {
                            releaseLocks();
                            currentAction = null;
                            --activeThreadCount_;
                            // Releasing locks can make blocked queued actions runnable, so all
                            // waiting workers are woken to retry pop().
                            actionQueue_.notifyAll();
                        }
                    }
                }
            }
            finally
            {
	        	GlobalSystem.getLogFacility().debug().write(2, getName(),
					" worker thread has been stopped.");
            }
        }

        public IAction<T, ?> getCurrentAction()
		{
			return currentAction;
		}
		
		public boolean holdsLock(T entityType, Object entityId)
		{
			Object[] entities = entityLocks.get(entityType);
			return(entities != null && UtilityFunctions.indexOfInArray(entityId,
				entities) >= 0);
		}
		
		public boolean holdsReadOnlyLock(T entityType, Object entityId)
		{
			Object[] entities = readOnlyLocks.get(entityType);
			return(entities != null && UtilityFunctions.indexOfInArray(entityId,
				entities) >= 0);
		}

        Object[] getLocks(T t)
        {
            // Throws NullPointerException if this thread holds no lock of that type; returns a
            // copy, so callers cannot change the held array.
            return entityLocks.get(t).clone();
        }

        Object[] getReadOnlyLocks(T t)
        {
            return readOnlyLocks.get(t).clone();
        }
		
		private void acquireLocks(IAction<T, ?> action)
		{
			/* If action is exclusive then it simply sets global variable
			 * "exclusiveActionActive" to true.
			 */
            if (action.isExclusive())
            {
            	setExclusiveActionActive(true);
            }
			else
			{
                // This action is not exclusive,so we put ids of affected entities
                // on the list of active processing entities - processedEntityIdsByType_
        		
		        for (T entityType : action.getAffectedEntityTypes())
		        {
		        	Object[] ids = action.getAffectedEntityIds(entityType);
		        	
		        	// A null ID array means the action writes no entity of this type and records
		        	// no lock for it.
		        	if (ids != null)
		        	{
			        	// Add all entity Ids to the list of affected (active)
			        	// entities
       					UtilityFunctions.addAll(getEntitiesSetByType(entityType),
			        		ids);

			        	// Save affected entities by their action and their types.
			        	// We need to get list of ALL affected entity IDs in order to:
			        	// 1. Proper queue processing.
			        	// 2. Filtering processed/readonly processing entities in case if entity
			        	//    is used as value and key in different action types.
			        	entityLocks.put(entityType, ids);
		        	}
		        	
		        	// Save affected readonly entities by their action and their types.
		        	// We need to get list of ALL affected readonly entity IDs in order to:
		        	// 1. Proper queue processing.
		        	// 2. Filtering processed/readonly processing entities in case if entity
		        	//    is used as value and key in different action types.
		        	ids = action.getReadOnlyEntityIds(entityType);
		        	
		        	if (ids != null)
		        	{
			        	Map<Object, AtomicInteger> entities =
			        		getReadOnlyEntitiesMapByType(entityType);
			        	
			        	for (Object id : ids)
			        	{
			        		// Put readonly processing entity to the list.
		        			AtomicInteger counter = entities.get(id);
		        			
		        			if (counter == null)
		        			{
		        				counter = new AtomicInteger(0);
		        				entities.put(id, counter);
		        			}
		        			
		        			// Counts overlapping readers, e.g. two actions reading "a" give a
		        			// count of 2, and the entry stays until both release.
		        			counter.incrementAndGet();
			        	}
			        	
			        	// Save readonly processing entities by their type
			        	readOnlyLocks.put(entityType, ids);
		        	}
		        }
			}
		}
		
		private void releaseLocks()
		{
            // Uses currentAction, so it must run before currentAction is cleared.
            if (currentAction.isExclusive())
            {
            	setExclusiveActionActive(false);
            }
            else
			{
				for (Map.Entry<T, Object[]> lock : entityLocks.entrySet())
				{
					Object[] ids = lock.getValue();
					
		            if (ids != null)
		            {
		    			UtilityFunctions.removeAll(getEntitiesSetByType(lock.getKey()),
		    				ids);
                    }
				}
				
				for (Map.Entry<T, Object[]> lock : readOnlyLocks.entrySet())
				{
					Object[] ids = lock.getValue();
					
					if (ids != null)
					{
						Map<Object, AtomicInteger> entities =
							getReadOnlyEntitiesMapByType(lock.getKey());
						
						for (Object id : ids)
						{
							// Each ID was counted in acquireLocks, so get() is non-null; at zero
							// the ID is free for writers again.
							if (entities.get(id).decrementAndGet() == 0)
							{
								entities.remove(id);
							}
						}
					}
				}
				
				// Cleared so the next action on this thread starts with no leftover locks.
				entityLocks.clear();
				readOnlyLocks.clear();
			}
		}
	}
	
	protected class ActionQueue extends Queue<IAction<T, ?>>
	{
		public ActionQueue()
		{
			super(new ArrayQueueList<IAction<T, ?>>());
		}
		
		/**
		 * Pops from the list the first action which can be executed now, i.e.
		 * there are no active actions which access the entities affected by
		 * the action (see {@link #processedEntityIdsByType_}). Returns
		 * {@code null} if there is no such action.
		 */
		@Override
		@GuardedBy("actionQueue_")
		public IAction<T, ?> pop()
		{
			IAction<T, ?> action = null;
			int queueSize = size();
			
			// Scans in queue order and takes the first action with no conflict; later actions can
			// overtake blocked ones.
			for (int i = 0; i < queueSize; ++i)
			{
				IAction<T, ?> items = list_.get(i);
				
				try
				{
					boolean notExecuted = false;
					
					if (!items.isExclusive())
					{
						// Filter action - test if its execution allow to avoid
						// processing actions which affect some particular
						// entities
						if (isExclusiveActionActive())
						{
							// While an exclusive action runs nothing else starts, even
							// non-conflicting actions.
							return null;
						}
						
						Set<T> affectedEntityTypes = items.getAffectedEntityTypes();
						
						for (T entityType : affectedEntityTypes)
						{
							Object[] affectedEntityIds =
								items.getAffectedEntityIds(entityType);
							
							Object[] readOnlyEntityIds =
								items.getReadOnlyEntityIds(entityType);
							
							// In order to avoid concurrency issue we check if
							// entity IDs from both lists are not already
							// processed by some action of ANY TYPE.
							if (isProcessEntities(entityType, affectedEntityIds)
								|| isProcessReadOnlyEntities(entityType, affectedEntityIds)
								|| isProcessEntities(entityType, readOnlyEntityIds))
							{
								notExecuted = true;
								break;
							}
							
						}
					}
					else
					{
						// Exclusive action cannot be performed before all active executions
						// will be completed.
						if (activeThreadCount_ != 0)
						{
							// An exclusive action at the head of the scan also blocks every action
							// queued behind it until all workers are idle.
							return null;
						}
					}
					
					if (notExecuted == false)
					{
						action = list_.remove(i);
						break;
					}
				}
				catch (Throwable e)
				{
					// The action cannot be checked: remove it from the queue,
					// write the exception to the log, mark it as performed
					// and proceed with the remaining actions.

					GlobalSystem.getLogFacility().error().write(
						"MultiThreadActionManager could not perform action: ",
						items.getClass().getName(), ", ",  items, " \n", e);
					
					// Steps i and the size back so the loop does not skip the element that moved
					// into this slot.
					list_.remove(i--);
					queueSize--;
					
					synchronized(items)
					{
						// Marked performed even though it never ran, so invokeAndWait callers are
						// released with whatever result it has.
						items.markAsPerformed();
						items.notifyAll();
					}
				}
			}
			
			return(action);
		}
	}
}
