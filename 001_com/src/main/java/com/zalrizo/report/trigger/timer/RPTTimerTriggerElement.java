/*
 * Fires timer events at a fixed period while the element has listeners. All instances share one
 * daemon java.util.Timer, which the first constructor creates. Adding a listener starts a
 * FiringTask, and removing the last one cancels it. Each run builds an RPTTimerTriggerEvent
 * stamped with the current time, sends it (under the chain report's lock when one is attached) and
 * keeps it as the only state replayed for full-state queries. Chain report events record which
 * report owns the element and attach a listener that stops firing when that report is unregistered
 * from its manager.
 */
package com.zalrizo.report.trigger.timer;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractElement;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTReportStatusEvent;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.chainreport.RPTChainReport;
import com.zalrizo.report.chainreport.RPTInternalChainReportEvent;
import com.zalrizo.report.trigger.IRPTTriggerElement;
import com.zalrizo.report.trigger.RPTBaseTriggerEvent;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.TimerTask;

import java.util.Timer;

public class RPTTimerTriggerElement extends RPTAbstractElement implements IRPTTriggerElement {
	private static IRPTElementCreator elementCreator = new RPTAbstractElementCreator() {
		public Class getElementClass() {
			return RPTTimerTriggerElement.class;
		}

		public Class getElementSpecClass() {
			return RPTTimerTriggerElementSpec.class;
		}

		public IRPTElement createReportElement(IRPTElementSpec spec) throws RPTReportCreationException {
			try {
				return new RPTTimerTriggerElement((RPTTimerTriggerElementSpec) spec);
			} catch (RPTElementStructureException e) {
				throw new RPTReportCreationException(e);
			}
		}
	};

	public static IRPTElementCreator getDefaultElementCreator() {
		return elementCreator;
	}

	/**
	 * Static and shared by every instance, so all timer triggers run on one timer thread; it is
	 * created once and never replaced.
	 */
	private static Timer timer;

	/**
	 * Set after each firing, cleared by clearState and returned by createFullStateEventFlow, so
	 * full-state queries get at most one event.
	 */
	private RPTBaseTriggerEvent lastEvent = null;

	protected class FiringTask extends TimerTask {
		protected void onTimerEvent() {
			// lastEvent is updated only after fireRPTEvent returns. Locking the chain report
			// serializes the firing with any other code that holds the same report's lock.
			RPTBaseTriggerEvent event = createEvent(getCurrentTimeMillis());
			if (chainReport != null) {
				synchronized (chainReport) {
					fireRPTEvent(event);
				}
			} else {
				fireRPTEvent(event);
			}
			lastEvent = event;
		}

		protected void handleError(Throwable exception) {
			// stopFiring also clears firingTask and the started flag, so a later addListener can
			// schedule a fresh task.
			super.handleError(exception);
			//if a FiringTask catches any Throwable it would terminate and therefore should be stopped.
			stopFiring();
		}
	}

	private IRPTEventListener chainReportListener;
	private FiringTask firingTask;
	/**
	 * True only while a task is scheduled on the timer; it stays false when the period is not
	 * positive.
	 */
	private boolean firingStarted;
	private RPTChainReport chainReport; // Current Chain Report, which this element is referred to.

	public RPTTimerTriggerElement(RPTTimerTriggerElementSpec spec) throws RPTElementStructureException {
		super(spec);

		// Locking on the class ensures that concurrent constructors create only one Timer.
		synchronized (RPTTimerTriggerElement.class) {
			if (timer == null) {
				timer = new Timer("RPTTimerTriggerElement Timer", true);
			}
		}
	}

	protected FiringTask createFiringTask() {
		return new FiringTask();
	}

	protected void startFiring() {
		// A fresh task is created each time, because a cancelled task cannot be scheduled again.
		// For example, a 1000 ms period fires at once and then every 1000 ms. A period of 0
		// schedules nothing and leaves the flag false, so each call fires only the single
		// immediate event.
		if (!isFiringStarted()) {
			firingTask = createFiringTask();
			long period = getTimerTriggerSpec().getFiringPeriodInMilliseconds();
			if (period > 0) {
				timer.schedule(firingTask, period, period);    // Calls firingTask.run() periodically.
				firingStarted = true;
			}

			// This direct call runs on the caller's thread and provides the first firing; the
			// timer's first run follows one period later.
			firingTask.run();
		}
	}

	protected void stopFiring() {
		// Cancelling stops further periodic runs; when nothing was scheduled (period not
		// positive), nothing happens.
		if (isFiringStarted()) {
			firingTask.cancel();
			firingTask = null;
			firingStarted = false;
		}
	}

	public boolean isFiringStarted() {
		return firingStarted;
	}

	public synchronized void addListener(IRPTEventListener listener, IRPTStateQuery stateQuery) throws RPTIllegalListenerException, RPTAccessException {
		// The new listener has to be registered first so that it receives the immediate event that
		// startFiring fires on this thread.
		super.addListener(listener, stateQuery); // Should be Before startFiring()!
		startFiring();
	}

	public synchronized void removeListener(IRPTEventListener listener) throws RPTAccessException {
		super.removeListener(listener); // Should be Before stopFiring()!
		// Firing continues while any listener remains; only the removal that leaves zero stops the
		// timer.
		if (getListenerCount() <= 0) {
			stopFiring();
		}
	}

	public synchronized void processEvent(RPTEvent event) {
		super.processEvent(event);	

		// On any chain report event, the canceller is first removed from the previous report, then
		// added to the new report on ELEMENT_ADDED, or the report is forgotten on ELEMENT_REMOVED.
		// Failures are only logged as warnings.
		if (event instanceof RPTInternalChainReportEvent) {
			if (chainReport != null) {
				try {
					chainReport.removeListener(getTimerCanceller());
				} catch (RPTException e) {
					GlobalSystem.getLogFacility().warning().write("Timer canceller hasn't been removed from report \"" + chainReport.getName() + "\"");
				}
			}

			RPTChainReport report = ((RPTInternalChainReportEvent) event).getSourceChainReport();
			if (((RPTInternalChainReportEvent) event).getAction() == RPTInternalChainReportEvent.ACTION_ELEMENT_ADDED) {
				chainReport = report;

				try {
					chainReport.addListener(getTimerCanceller(), null);
				} catch (RPTException e) {
					GlobalSystem.getLogFacility().warning().write("Timer canceller hasn't been added to report \"" + chainReport.getName() + "\"");
				}
			}

			else if (((RPTInternalChainReportEvent) event).getAction() == RPTInternalChainReportEvent.ACTION_ELEMENT_REMOVED) {
				chainReport = null;
			}
		}
	}

	/**
	 * Incoming events never cause a firing; this element is driven only by the timer.
	 */
	protected void processSingleEvent(RPTEvent event) {
	}

	protected RPTStateEvent[] createFullStateEventFlow(RPTCompleteStateQuery stateQuery) {
		// Before the first firing the state event carries a null event array; after it, the array
		// holds the single last event.
		RPTEvent[] events = null;
		if (lastEvent != null) {
			events = new RPTEvent[] { lastEvent };
		}

		return new RPTStateEvent[] { new RPTStateEvent(this, events, stateQuery, false) };
	}

	protected void clearState() {
		lastEvent = null;
	}

	public Object getId() {
		return getTimerTriggerSpec().getTriggerId();
	}

	protected RPTTimerTriggerElementSpec getTimerTriggerSpec() {
		return (RPTTimerTriggerElementSpec) spec_;
	}

	protected void applySpec(IRPTElementSpec newSpec) {
		// Restarting makes startFiring read the period from the spec again. It also fires one
		// immediate event, and an element that is not firing is left alone.
		if (isFiringStarted()) {
			stopFiring();
			startFiring();
		}
	}

	private long getCurrentTimeMillis() {
		// Time source for fired events.
		return System.currentTimeMillis();
	}

	protected RPTBaseTriggerEvent createEvent(long currentTimeMillis) {
		return new RPTTimerTriggerEvent(this, this.getId(), getTimerTriggerSpec().getTriggerDescription(),
				currentTimeMillis);
	}

	private IRPTEventListener getTimerCanceller() {
		// Created once and cached, so the same instance that was added to a report can later be
		// removed from it.
		if (chainReportListener == null) {
			chainReportListener = new IRPTEventListener() {
				public void processEvent(RPTEvent event) {
					// Firing stops only when the report reports its unregistration from the
					// manager and this element has exactly one listener.
					if (event instanceof RPTReportStatusEvent &&
					    RPTTimerTriggerElement.this.getListenerCount() == 1 &&
					    ((RPTReportStatusEvent) event).getAction() == RPTReportStatusEvent.ACTION_WAS_UNREGISTERED_ON_MANAGER) {
						RPTTimerTriggerElement.this.stopFiring();
					}
				}
			};
		}

		return chainReportListener;
	}

	protected IRPTEventContext createEventContext() {
		throw new UnsupportedOperationException("Not yet implemneted");
	}

}
