/*
 * Keeps registered component operators under periodic health checks. Two daemon Pinger threads,
 * one for backend handles and one for frontend handles, wake every ping interval, copy their
 * shared component list into a work queue and ping each operator with retries. Results flow into
 * handlePingSuccess and handlePingFailure, which either unregister the operator or track it in the
 * stale map, publishing one event per change of state. A third daemon thread, LockedPingerWatcher,
 * polls both pingers and replaces any pinger stuck on one operator longer than the pinger timeout,
 * first retrying that operator once and then escalating. addWatch and removeWatch keep the handle
 * lists in step with registrations.
 */
package com.zalrizo.appadmin;

import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.CollectedException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.esevent.SevereSystemErrorEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

class ComponentOperatorWatcher
{
	private static final int millisPerSecond = 1000;
	static final String CFG_COMMAND_TO_EXECUTE_IN_CASE_PING_PROBLEM = "pingProblemCommand";
	static final String CFG_INTERNAL_COMMAND_TO_EXECUTE_IN_CASE_PING_PROBLEM = "pingProblemInternalCommand";
	static final String CFG_DETAILED_PING_LOG = "detailedPingLogging";
	/**
	 * Read once at class load from the JVM system property named by CFG_DETAILED_PING_LOG; when
	 * true, pingOperators logs each attempt and each success.
	 */
	static boolean PingLoggingEnabled_ = Boolean.getBoolean(CFG_DETAILED_PING_LOG);
	static String PingProblemCommand_;
	static String PingProblemInternalCommand_;
	/**
	 * Both commands are read from system properties at class load and stay null when unset, which
	 * switches off the matching step in runPingProblemServiceCommand.
	 */
	static
	{
		GlobalSystem.getLogFacility().debug().write("Detailed ping logging is " + (PingLoggingEnabled_ ? "enabled" : "disabled"));
		PingProblemCommand_ = System.getProperties().getProperty(CFG_COMMAND_TO_EXECUTE_IN_CASE_PING_PROBLEM, null);
		GlobalSystem.getLogFacility().debug().write(PingProblemCommand_ != null ? "Ping problem command is set to \"" + PingProblemCommand_ + "\"" : "Ping problem command is not set");
		PingProblemInternalCommand_ = System.getProperties().getProperty(CFG_INTERNAL_COMMAND_TO_EXECUTE_IN_CASE_PING_PROBLEM, null);
		GlobalSystem.getLogFacility().debug().write(PingProblemInternalCommand_ != null ? "Ping problem internal command is set to \"" + PingProblemInternalCommand_ + "\"" : "Ping problem internal command is not set");
	}

	private AppAdmin appAdmin;
	private boolean terminateOnPingTimeout = false;
	/**
	 * Handles currently reported as failing, with the handle as both key and value; presence makes
	 * failure and recovery events fire only when the state changes.
	 */
	private ConcurrentHashMap<String,String> staleComponents = new ConcurrentHashMap<String,String>(16);
	/**
	 * Handles whose operator data asks for termination on a failed ping; addWatch adds or removes
	 * each handle as it is registered.
	 */
	private ConcurrentHashMap<String,String> terminateComponents = new ConcurrentHashMap<String,String>(16);
	/**
	 * Passed by reference to the matching Pinger as its componentList, so edits here change what
	 * that pinger's next round pings.
	 */
	private java.util.List backendComponents = new ArrayList();
	private java.util.List frontendComponents = new ArrayList();
	private LockedPingerWatcher lockedPingerWatcher;
	private Pinger backendPinger;
	private Pinger frontendPinger;
	private double pingTime;
	private long pingInterval;
	private long pingerTimeoutInterval;
	/**
	 * Shared suffix for pinger thread names, incremented on each Pinger construction.
	 */
	private static int threadCounter;

	/**
	 * Runs the configured external command and then the internal interpreter command, each only
	 * when set; a failure in one is logged and does not stop the other. The locked-pinger watcher
	 * calls this when it escalates a stall.
	 */
	static void runPingProblemServiceCommand(String reason)
	{
		if(PingProblemCommand_ != null)
		{
			GlobalSystem.getLogFacility().debug().write("Trying to run command\n" + PingProblemCommand_ + "\n" + reason);
			try
			{
				UtilityFunctions.runExternalTool(PingProblemCommand_);
			}
			catch(CollectedException e)
			{
				GlobalSystem.getLogFacility().debug().write("Exception on running external command", e);
			}
		}

		if(PingProblemInternalCommand_ != null)
		{
			GlobalSystem.getLogFacility().debug().write("Trying to run CmdInterpreter with command\n" + PingProblemInternalCommand_);
			try
			{
				GlobalSystem.getCmdInterpreter().interpretLine(GlobalSystem.getCmdInterpreter().getWriter(), PingProblemInternalCommand_, true);
			}
			catch(IOException e)
			{
				GlobalSystem.getLogFacility().debug().write("Exception on running CmdInterpreter's command", e);
			}
		}
	}

	public ComponentOperatorWatcher(AppAdmin appAdmin,
									int operatorPingInterval,
									int operatorPingerTimeoutInterval)
	{
		this.appAdmin = appAdmin;
		terminateOnPingTimeout = GlobalSystem.shouldTerminateOnPingTimeout();
		// Converts seconds to milliseconds: an interval of 30 becomes 30000 ms.
		pingInterval = operatorPingInterval * millisPerSecond;
		pingerTimeoutInterval = operatorPingerTimeoutInterval * millisPerSecond;

		// The backend pinger uses pending count 3 with 5 attempts per operator, and the frontend
		// pinger uses pending count 3 with 10 attempts; each reads its handles from the list
		// passed here.
		backendPinger = new Pinger("Backend Pinger ", 3,5, backendComponents);
		frontendPinger = new Pinger("Frontend Pinger ", 3,10, frontendComponents);
		lockedPingerWatcher = new LockedPingerWatcher();
		startWatch();
	}

	protected synchronized void startWatch()
	{
		// A non-positive ping interval leaves all three threads unstarted, which turns watching
		// off.
		if(pingInterval > 0)
		{
			backendPinger.startRunning();
			frontendPinger.startRunning();
			lockedPingerWatcher.startRunning();
		}
	}

	/**
	 * Clears each thread's running flag and interrupts it, which ends a pending interval sleep or
	 * watcher wait at once.
	 */
	protected synchronized void stopWatch()
	{
		backendPinger.stopRunning();
		frontendPinger.stopRunning();
		lockedPingerWatcher.stopRunning();
	}

	/**
	 * Ignores this process's own handle, so the process never pings itself. Calling removeWatch
	 * first drops any stale mark and abandons an in-flight ping of the handle, so a
	 * re-registration starts fresh; the handle then lands exactly once in either the backend list
	 * or the frontend list.
	 */
	synchronized void addWatch(String operatorHandle, double tm)
	{
		if(!operatorHandle.equals(GlobalSystem.getProcessHandle()))
		{
			removeWatch(operatorHandle, tm);
			
			ComponentOperatorData opData = appAdmin.getComponentOperatorEntry(operatorHandle).getOperatorData();
			boolean isBackendComponent = opData.isBackendComponent();
			if (opData.shouldBeTerminated())
			{
				terminateComponents.put(operatorHandle, operatorHandle);
			}
			else
			{
				terminateComponents.remove(operatorHandle);
			}
			java.util.List list = isBackendComponent ? backendComponents : frontendComponents;
			if (!list.contains(operatorHandle))
				list.add(operatorHandle);
		}
	}

	synchronized void removeWatch(String operatorHandle, double tm)
	{
		backendComponents.remove(operatorHandle);
		frontendComponents.remove(operatorHandle);
		backendPinger.removeWatch(operatorHandle);
		frontendPinger.removeWatch(operatorHandle);
		if(operatorHandle != null)
		{
			staleComponents.remove(operatorHandle);
		}
	}

	long getOperatorPingInterval()
	{
		return pingInterval;
	}

	long getPingerTimeOutInterval()
	{
		return pingerTimeoutInterval;
	}

	/**
	 * Runs one ping round per pinger on the caller's thread and returns the summed ping
	 * milliseconds. Each field is read into a local once because the watcher thread may swap in a
	 * replacement pinger between the null check and the call.
	 */
	int forcePingComponents()
	{
		int retVal = 0;
		Pinger pinger = backendPinger;
		if(pinger != null)
		{
			retVal += pinger.forcePing();
		}
		pinger = frontendPinger;
		if(pinger != null)
		{
			retVal += pinger.forcePing();
		}
		return retVal;
	}

	private void failComponentOperator(String operatorHandle)
	{
		try
		{
			// Holding the AppAdmin lock makes the lookup, the failed mark and the unregistration
			// one step for other code that synchronizes on it. The operator is unregistered even
			// when no entry was found.
			synchronized (appAdmin)
			{
				ComponentOperatorEntry coe = appAdmin.getComponentOperatorEntry(operatorHandle);
				if (coe != null)
					coe.setFailedToPing();
				else
					GlobalSystem.getLogFacility().warning().write("Component operator watcher cannot find operator entry for "+operatorHandle);
				appAdmin.unregisterComponentOperator(operatorHandle);
			}
		}
		catch(CannotConnectException ex)
		{
			GlobalSystem.getLogFacility().error().write(ex);
		}
	}

	/**
	 * Returns a copy of the stale handles taken from the map at the time of the call.
	 */
	public String[] getStaleComponentsList()
	{
		Object[] oa = staleComponents.values().toArray();
		String[] sca = new String[oa.length];
		for(int k = 0; k < sca.length; k++)
		{
			sca[k] = (String)oa[k];
		}
		return sca;
	}

	private void handlePingFailure(String operatorHandle, String message)
	{
		// Termination applies to every operator when the global flag is set, and otherwise only to
		// handles marked by addWatch; any other failing handle is only marked stale.
		if(terminateOnPingTimeout || (operatorHandle != null && terminateComponents.containsKey(operatorHandle)))
		{
			failComponentOperator(operatorHandle);
		}
		else if(operatorHandle != null)
		{
			// If this operator wasn't already in the stale list, publish the failure
			if(staleComponents.putIfAbsent(operatorHandle, operatorHandle) == null)
			{
				GlobalSystem.getLogFacility().error().write("Pinger failure", message);
				appAdmin.publishAboutFailedPing(operatorHandle);
			}
		}
	}

	private void handlePingSuccess(String operatorHandle)
	{
		// Publishes recovery only when the handle was stale, so a healthy operator raises no event
		// on every ping.
		if(operatorHandle != null && staleComponents.remove(operatorHandle) != null)
		{
			appAdmin.publishAboutSuccessfulPing(operatorHandle);
		}
	}

	/**
	 * Daemon thread that wakes every tenth of the pinger timeout and replaces any pinger stuck on
	 * one operator. For example, a 60000 ms timeout gives a check every 6000 ms.
	 */
	private class LockedPingerWatcher extends Thread
	{
		private boolean running;

		LockedPingerWatcher()
		{
			super("Locked pinger watcher");
			setDaemon(true);
		}

		public final void run()
		{
			GlobalSystem.getLogFacility().debug().write(getName() + " started");
			try
			{
				// Holding its own monitor during each check serializes it with pingOperators,
				// which sets and clears the locked handle while synchronized on this object; wait
				// releases the monitor between checks.
				synchronized(this)
				{
					while(running)
					{
						wait(getPingerTimeOutInterval() / 10);
						if(running)
						{
							// The fields take the returned replacement, so later calls through
							// them reach the live thread.
							backendPinger = checkPinger(backendPinger);
							frontendPinger = checkPinger(frontendPinger);
						}
					}
				}
			}
			catch(InterruptedException e)
			{
			}
			GlobalSystem.getLogFacility().debug().write(getName() + " stopped");
		}

		/**
		 * Elapsed time counts from when the pinger began its current operator. On a first stall,
		 * the operator goes back to the front of the queue and a replacement marked retried
		 * starts. If the pinger stalls while retried is still set, meaning no ping call has
		 * returned since, the watcher dumps stacks, runs the problem commands, publishes a severe
		 * error and reports a ping failure. It then starts a fresh replacement with retried
		 * cleared and does not re-queue the operator.
		 */
		private Pinger checkPinger(Pinger pinger)
		{
			long lockedFor = System.currentTimeMillis() - pinger.getStartTime();
			String lockedOperatorHandle = pinger.getLockedOperatorHandle();
			if(lockedOperatorHandle != null && (lockedFor >= getPingerTimeOutInterval()))
			{
				if(pinger.retried)
				{
					GlobalSystem.getLogFacility().warning().write("Watcher detected that '" + lockedOperatorHandle + "' is locked >= " + getPingerTimeOutInterval() + " msec." + " Performing stacks dump...");
					UtilityFunctions.dumpAllStacks();
					runPingProblemServiceCommand("Pinger '" + pinger.getName() + "' is locked on operator with name '" + lockedOperatorHandle + "'");
					SevereSystemErrorEvent e = new SevereSystemErrorEvent();
					e.setErrorMessage("Watcher detected that pinger '" + pinger.getName() + "' is locked >= " + getPingerTimeOutInterval() + " msec on operator '" + lockedOperatorHandle + "'");
					GlobalSystem.publishSevereSystemErrorEvent(e);
					handlePingFailure(lockedOperatorHandle, "'" + pinger.getName() + "' is locked on operator '" + lockedOperatorHandle + "' longer than " + lockedFor + " msec");
					pinger = new Pinger(pinger);
					pinger.retried = false;
				}
				else
				{
					GlobalSystem.getLogFacility().warning().write("Watcher detected that '" + lockedOperatorHandle + "' is locked >= " + getPingerTimeOutInterval() + " msec. Will try again one more time");
					pinger.operatorsToPing.add(0, lockedOperatorHandle);
					pinger = new Pinger(pinger);
				}
				// The replacement shares the old queue, so it first finishes the handles left over
				// from the interrupted round.
				pinger.startRunning();
			}
			return pinger;
		}

		public final void startRunning()
		{
			running = true;
			// A Thread can be started only once, so a later call on a live thread only sets the
			// flag.
			if(!isAlive())
			{
				start();
			}
		}

		public final void stopRunning()
		{
			running = false;
			if(isAlive())
			{
				interrupt();
			}
		}

	}

	/**
	 * Worker thread that pings the handles of one component list in rounds. A replacement built
	 * from a stalled pinger stops the old thread and shares its queue and component list, so the
	 * rest of the interrupted round carries over.
	 */
	private class Pinger extends Thread
	{
		private String lockedOperatorHandle;
		private java.util.List operatorsToPing;
		/**
		 * Tries per operator in each round; failed tries are separated by retryDelay milliseconds.
		 */
		private int pingAttempts = 1;
		private long retryDelay = 1000;
		private boolean running;

		private long pingStartTime;
		/**
		 * Multiplier of the pinger timeout in the estimate sent to each operator of how long until
		 * its next ping; zero switches the estimate off.
		 */
		private int pendingCount;
		private String namePrefix;
		private java.util.List componentList;
		/**
		 * Summed ping milliseconds of the last scheduled round; zero until a round has completed.
		 */
		private int lastPingTime;
		/**
		 * Handle now being pinged; removeWatch sets it to null to abandon the remaining tries.
		 */
		private String currentOperatorHandle;
		/**
		 * Set on replacement pingers and cleared whenever a ping call returns; the watcher
		 * escalates when a stall happens while it is still set.
		 */
		private boolean retried;
		/**
		 * Serializes scheduled rounds with forcePing so the shared queue is never drained by two
		 * threads at once.
		 */
		private final Object pingLock = new Object();

		public Pinger(Pinger retry)
		{
			super(retry.namePrefix + ++ComponentOperatorWatcher.threadCounter);
			retry.stopRunning();
			operatorsToPing = retry.operatorsToPing;
			pendingCount = retry.pendingCount;
			namePrefix = retry.namePrefix;
			componentList = retry.componentList;
			pingAttempts = retry.pingAttempts;
			retryDelay = retry.retryDelay;
			retried = true;
			setDaemon(true);
		}

		public Pinger(String namePrefix, int pendingCount, int attempts, java.util.List cl)
		{
			super(namePrefix+ ++threadCounter);
			operatorsToPing = new ArrayList();
			this.pendingCount = pendingCount;
			this.namePrefix = namePrefix;
			componentList = cl;
			pingAttempts = attempts;
			setDaemon(true);
		}

		public synchronized void removeWatch(String operatorHandle)
		{
			componentList.remove(operatorHandle);
			// Setting the current handle to null ends the retry loop in pingOperators for that
			// operator at its next check.
			if (operatorHandle.equals(currentOperatorHandle))
			{
				currentOperatorHandle = null;
			}
		}

		public void run()
		{
			try
			{
				GlobalSystem.getLogFacility().debug().write(getName() + " started pinging");
				// Only a replacement pinger starts with a non-empty queue, and it finishes that
				// leftover round before its first interval sleep.
				if(!operatorsToPing.isEmpty())
				{
					synchronized(pingLock)
					{
						pingOperators();
					}
				}
				while(running)
				{
					sleep(getOperatorPingInterval());
					synchronized(pingLock)
					{
						// Refilling under the watcher lock stops addWatch and removeWatch from
						// changing the list mid-copy. Locks nest as pingLock, then the watcher,
						// then this pinger.
						synchronized(ComponentOperatorWatcher.this)
						{
							synchronized(Pinger.this)
							{
								if(running)
								{
									prepareOpereatorsToBePinged();
								}
							}
						}
						lastPingTime = pingOperators();
					}
				}
			}
			catch(InterruptedException ignored)
			{
			}
			catch(Exception e)
			{
				GlobalSystem.getLogFacility().error().write(e);
			}
			GlobalSystem.getLogFacility().debug().write(getName() + " stopped pinging");
		}

		void startRunning()
		{
			running = true;
			if(!isAlive())
			{
				start();
			}
		}

		final void stopRunning()
		{
			running = false;
			if(isAlive())
			{
				interrupt();
			}
		}

		final String getLockedOperatorHandle()
		{
			return lockedOperatorHandle;
		}

		final long getStartTime()
		{
			return pingStartTime;
		}

		/**
		 * Runs one ping round on the caller's thread, serialized with the pinger's own rounds.
		 */
		int forcePing()
		{
			synchronized(pingLock)
			{
				prepareOpereatorsToBePinged();
				return pingOperators();
			}
		}

		/**
		 * Replaces the queue with a copy of the component list, dropping any leftover handles.
		 */
		protected void prepareOpereatorsToBePinged()
		{
			operatorsToPing.clear();
			operatorsToPing.addAll(componentList);
		}

		/**
		 * Takes handles from the queue one at a time and returns the summed ping milliseconds of
		 * the handles that reached the timing step. It stops early once running is false, so a
		 * stopped pinger returns 0.
		 */
		private int pingOperators()
		{
			int pingTimeSumOfOperators = 0;

			while(running && !operatorsToPing.isEmpty())
			{
				// Taking the handle under this pinger's lock pairs with removeWatch, which
				// compares the handle and sets it to null under the same lock.
				synchronized(ComponentOperatorWatcher.class)
				{
					synchronized(Pinger.this)
					{
						currentOperatorHandle = (String)operatorsToPing.remove(0);
					}
				}

				try
				{
					boolean ret = false;
					boolean error = false;
					long pingTimeStart = System.currentTimeMillis();
					ComponentOperatorEntry coe = appAdmin.getComponentOperatorEntry(currentOperatorHandle);
					IComponentOperator co = null;
					if(coe == null)
					{
						error = true;
					}
					else
					{
						co = coe.getOperator();
					}
					// Written under the watcher's lock so checkPinger sees the handle and the
					// start time together.
					synchronized(lockedPingerWatcher)
					{
						lockedOperatorHandle = currentOperatorHandle;
						pingStartTime = System.currentTimeMillis();
					}

					int tries = 1;
					int retries = pingAttempts;
					// Tries stop on success, a missing entry, used-up attempts, shutdown, or
					// removeWatch setting the handle to null.
					while(running && !ret && !error && (retries > 0) && (currentOperatorHandle != null))
					{
						try
						{
							long pingTerminationInterval = 0;
							int localPendingCount =  pendingCount;
							// Until a round has a recorded time, the list size replaces the
							// pending count. For example, interval 30000, 4 components and timeout
							// 60000 give 30000 + 0 + 4 * 60000 = 270000 ms; with a last round of
							// 1200 and count 3 the estimate is 30000 + 1200 + 180000 = 211200 ms.
							if(localPendingCount != 0 && lastPingTime == 0)
							{
								synchronized(ComponentOperatorWatcher.this)
								{
									localPendingCount = componentList.size();
								}
							}
							pingTerminationInterval = localPendingCount != 0 ? (getOperatorPingInterval() + lastPingTime + localPendingCount * getPingerTimeOutInterval()) : 0;
							coe.getPingData().setPingTermintationInterval(pingTerminationInterval);

							if(PingLoggingEnabled_)
								GlobalSystem.getLogFacility().debug().write("Trying to ping operator with name '" + lockedOperatorHandle + "' (pingTerminationInterval = " + pingTerminationInterval/1000 + " sec., attempts left = " + retries + ")...");
							try
							{
								ret = co.ping(coe.getPingData());
								// Any returned ping, true or false, shows the pinger is not stuck,
								// so the watcher's escalation flag is cleared.
								retried = false;
							}
							catch(CannotConnectException ex)
							{
								ret = false;
							}
							if(ret && PingLoggingEnabled_)
								GlobalSystem.getLogFacility().debug().write("Pinging of operator with name '" + lockedOperatorHandle + "' has been successfully completed");
						}
						catch(Throwable ex)
						{
							GlobalSystem.getLogFacility().error().write(ex);
						}
						// Handles that are already stale get no delay between attempts; any other
						// failed try waits retryDelay.
						if(running && !ret && ((currentOperatorHandle == null) || !staleComponents.containsKey(currentOperatorHandle)))
						{
							ComponentOperatorEntry _coe = appAdmin.getComponentOperatorEntry(currentOperatorHandle);
							if(null == _coe)
							{
								error = true;
							}
							else
							{
								long pingTimeInterruption = System.currentTimeMillis();
								GlobalSystem.getLogFacility().warning().write("Operator with name " + currentOperatorHandle + " has failed to ping (" + (pingTimeInterruption - pingStartTime) + " msec) will try again in about " + retryDelay + " msec");
								long duration;
								synchronized(this)
								{
									duration = 0;
									// Loops because wait can return early; interrupts are
									// swallowed, and only a cleared running flag or enough elapsed
									// time ends the wait.
									while(running && (duration < retryDelay))
									{
										try
										{
											wait(retryDelay - duration);
										}
										catch(InterruptedException ignored)
										{
										}
										duration = System.currentTimeMillis() - pingTimeInterruption;
									}
								}
							}
						}
						retries--;
					}
					synchronized(lockedPingerWatcher)
					{
						lockedOperatorHandle = null;
					}

					if(running && !error)
					{
						// With termination on timeout, a failed ping records no timing and goes
						// straight to failure handling.
						if(ret || !terminateOnPingTimeout)
						{
							synchronized(ComponentOperatorWatcher.this)
							{
								double pingTime = System.currentTimeMillis() - pingTimeStart;
								coe.setLengthOfTimeToPerformLastPing(pingTime);

								if(ret)
								{
									coe.setLastSuccessfulPingMoment(pingStartTime);
									handlePingSuccess(currentOperatorHandle);
								}

								// The compound assignment narrows the double to int.
								pingTimeSumOfOperators += pingTime;
							}
						}

						if(!ret)
							handlePingFailure(currentOperatorHandle,"'" + getName() + "' failed to ping operator '" + currentOperatorHandle + "'");
					}
				}
				catch(Exception ex)
				{
					// Any exception in this step, including a missing operator object, is reported
					// as a ping failure for the current handle.
					GlobalSystem.getLogFacility().error().write(ex);
					handlePingFailure(currentOperatorHandle, "'" + getName() + "' failed to ping operator '" + currentOperatorHandle + "'");
				}
			}

			return pingTimeSumOfOperators;
		}
	}
}
