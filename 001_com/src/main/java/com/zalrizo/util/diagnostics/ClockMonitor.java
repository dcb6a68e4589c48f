/*
 * Detects jumps in the wall clock. A daemon thread sleeps for the given delay and then runs
 * ClockCheckTask, which compares the latest interval of wall time with the previous one. A change
 * of more than one second is logged as an error and kept as a pending message, which
 * getDiagnosticMessage hands out once and then clears.
 */
package com.zalrizo.util.diagnostics;

import com.zalrizo.util.GlobalSystem;

public class ClockMonitor implements IDiagnosable
{
	private IDiagnosable  checkTask;
	
	public ClockMonitor(long clockCheckDelay) {
		Runnable clockCheckTask = new ClockCheckTask();
		checkTask = (IDiagnosable)clockCheckTask;
		startMonitorThread(clockCheckTask, clockCheckDelay);
	}
	
	private void startMonitorThread(final Runnable clockCheckTask, final long delay) {
		Thread monitorThread = new Thread("ClockMonitor")
		{
			public void run() {
				try {
					// The loop ends when the thread is interrupted, either during sleep or between
					// checks; because the thread is a daemon, it does not keep the JVM running.
					while (!isInterrupted() && isAlive()) {
						sleep(delay);
						clockCheckTask.run();
					}
				} catch (InterruptedException ignore) { /*end the job*/ }
			}
		};
		monitorThread.setDaemon(true);
		monitorThread.start();
	}
	
	public String getName() {
		return "Clock Monitor";
	}
	
	public String getDiagnosticMessage(boolean forcedRetrieval) {
		return checkTask.getDiagnosticMessage(forcedRetrieval);
	}
	
	
	private static class ClockCheckTask implements IDiagnosable, Runnable {
	
		private static final long MAX_DRIFT_MS = 1000; 
		
		private long lastElapsed = 0;
		private long lastTimestamp = System.currentTimeMillis();
		private String pendingMessage;
		
		@Override
		public synchronized void run() {
			long nextTimestamp = System.currentTimeMillis();
			long nextElapsed = nextTimestamp - lastTimestamp;
            long diff = nextElapsed - lastElapsed;
            // Requiring lastElapsed > 0 skips the first run and the run after a reported jump, so
            // that interval becomes a new baseline. Example: with intervals of 10000 ms and then
            // 12500 ms, diff is 2500 and the log shows 2.5 sec.
            if ((lastElapsed > 0) && (Math.abs(diff) > MAX_DRIFT_MS)) {
            	pendingMessage = "System time was adjusted by " + diff / 1000.0 + " sec";
            	GlobalSystem.getLogFacility().error().write(pendingMessage);
            	lastElapsed = 0;
            } else {
            	lastElapsed = nextElapsed;
            }
            // The time is read again after logging, so time spent inside this method is left out
            // of the next interval.
            lastTimestamp = System.currentTimeMillis();
		}

		@Override
		public synchronized String getDiagnosticMessage(boolean forcedRetrieval) {
            String res =  pendingMessage;
            pendingMessage = null;
            // A pending message is returned once. Without one, a forced call returns null and any
            // other call returns "OK".
            return res != null ? res : (forcedRetrieval ? null : "OK");
		}

		@Override
		public String getName() {
			// by design
			throw new UnsupportedOperationException();
		}
	}
	
	public static void main(String[] args) throws InterruptedException {
		new ClockMonitor(10000);
		Thread.sleep(60000);
	}

}
