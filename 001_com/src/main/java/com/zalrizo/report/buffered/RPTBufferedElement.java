package com.zalrizo.report.buffered;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractElement;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTEventSourceStatusEvent;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTFlushEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportStatusEvent;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.chainreport.RPTChainReport;
import com.zalrizo.report.chainreport.RPTInternalChainReportEvent;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.INamed;
import com.zalrizo.util.TimerTask;

/**
 * {@link com.zalrizo.report.IRPTElement report element} that collects incoming events and forwards them to
 * registered event listeners together. This abstract class does not make assumptions about the details of events
 * collection process; subclasses perform it in {@link #processKnownEvent(RPTEvent)} and {@link #flushBuffer()}.
 * <p/>
 * The element is configured with buffer capacity transmitted in spec.<br> The buffer can have two different capacity
 * components - time limit and event count limit. There are several conditions which may indicate that the buffer is
 * full:
 * <ul>
 * <li>Particular time interval elapsed after the last buffer flush</li>
 * <li>Buffered event count reaches particular value</li>
 * </ul>
 */
public abstract class RPTBufferedElement<Spec extends RPTBufferedElementSpec> extends RPTAbstractElement<Spec>
                                                                              implements IRPTBufferedElement<Spec>, INamed {
    /**
     * A special spec used for cancellation of buffering process.
     */
    private static final IRPTElementSpec noBufferingSpec = new RPTBufferedElementSpec(-1, 1);
    /**
     * A special spec used for activation of buffering process.
     */
    private static final IRPTElementSpec bufferingSpec = new RPTBufferedElementSpec(-1, Integer.MAX_VALUE);

    /**
     * Events accepted since the last count-triggered flush or state clear; it is compared against
     * the spec event count.
     */
    private int bufferedEventCount;

    /**
     * Index of this element in chain report. Is initially set to -1 thus element considered to be not chain report member.
     */
    private int elementIndex = -1;

    /**
     * This timer causes buffered state flush by timeout.
     */
    private TimerTask flushTimer;

    /**
     * Event source which is responsible for transmitting state events. Is initially left empty (i.e. {@code null}) and is
     * set when particular event arrives.
     */
    private IRPTEventSource eventSource;

    /**
     * Chain report to which this element belongs to. Is initially left empty (i.e. {@code null}) and is set when "added
     * to chain report" event arrives.
     */
    private RPTChainReport chainReport;

    /**
     * Listener which is added to parent chain report to cancel timer if there are no other listeners attached to this
     * element. Is initially left empty (i.e. {@code null}) and is set when timer canceller is requested by
     * {@link #getTimerCanceller()}.
     */
    private IRPTEventListener timerCancellerListener;
    
    /**
     * Whether element will transmit all input state events 'as is' unbuffered.
     * Default value is {@code false}.
     */
    private boolean stateEventPassThrough;

    /**
     * Constructor of report element.
     *
     * @param spec report element spec
     * @throws RPTElementStructureException if the structure of the element spec is invalid
     * @see RPTAbstractElement#RPTAbstractElement(IRPTElementSpec)
     */
    public RPTBufferedElement(final Spec spec) throws RPTElementStructureException {
        // The base constructor receives the spec; the timer is only set up later, when a spec is
        // applied, state is cleared or a first listener arrives.
        super(spec);
    }

    /**
     * Flush whatever this element has collected.
     */
    @Override
    public abstract void flushBuffer();

    /**
     * Clears state.
     *
     * @see IRPTBuffer#clear()
     */
    @Override
    public void clear() {
        clearState();
    }

    /**
     * Flushes buffer and stops buffering. Further {@code processEvent()}'s will cause immediate event forwarding to
     * listeners.
     */
    @Override
    public synchronized void flushAndStopBuffering() {
        if (GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this)) {
            writeDiagnostic("stopped buffering");
        }
        // Swapping to the shared spec with event count 1 makes every later event pass straight
        // through, and applySpec flushes what is already held.
        spec_ = (Spec)noBufferingSpec;
        applySpec(spec_);
    }

    /**
     * Start buffering. This method is inverse operation to {@link #flushAndStopBuffering()}.
     */
    @Override
    public synchronized void startBuffering() {
        if (GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this)) {
            writeDiagnostic("started buffering");
        }
        // Event count Integer.MAX_VALUE means accumulate without a count limit and, per
        // setupTimer, without a timer, so only explicit flushes release events.
        spec_ = (Spec)bufferingSpec;
        applySpec(spec_);
    }

    /**
     * Whether this element performs event accumulation currently.
     *
     * @return whether this element performs event accumulation or not
     */
    @Override
    public boolean isBuffering() {
        final RPTBufferedElementSpec bufferedSpec = getBufferedSpec();
        final int eventCount = bufferedSpec.getEventCount();
        // Count 1 means pass-through. Otherwise buffering is on if either limit is positive, e.g.
        // (500, 50) or (-1, MAX_VALUE) buffer while (0, 0) does not.
        return eventCount != 1 && (eventCount > 0 || bufferedSpec.getTimeout() > 0);
    }

    /**
     * Method of getting the current state of report chain member element. The request is forwarded to the
     * event source while holding the chain report and event source locks.
     *
     * @param listener event listener to register
     * @param query state query
     * @throws RPTIllegalListenerException if registration of specified listener is forbidden
     * @throws RPTAccessException if access isn't allowed for some reason
     */
    @Override
    public void requestState(final IRPTEventListener listener, final IRPTStateQuery query)
            throws RPTIllegalListenerException, RPTAccessException {
        if (chainReport != null) {
            synchronized (chainReport) {
                // Locks are taken chain report first, then the upstream element, matching the
                // timer and addListener paths. The first element in a chain has no upstream
                // element to lock.
                if (eventSource == null || elementIndex == 0) {
                    requestStateImpl(listener, query);
                } else {
                    synchronized (eventSource) {
                        requestStateImpl(listener, query);
                    }
                }
            }
        } else {
            requestStateImpl(listener, query);
        }
    }

	@Override
	public boolean isEmpty() {
		return !isFilled();
	}	

    protected synchronized void requestStateImpl(final IRPTEventListener listener, final IRPTStateQuery query)
            throws RPTIllegalListenerException, RPTAccessException {
        // The buffer is flushed before the request is forwarded, so held events reach listeners
        // ahead of the requested state.
        reportFlushReason("state request");
        flushBuffer();

        if (eventSource != null) {
            eventSource.requestState(listener, query);
        }
    }

    /**
     * Flushes the buffer and restarts the internal timer if necessary.
     *
     * @param spec report element spec
     * @see RPTAbstractElement#applySpec(IRPTElementSpec)
     */
    @Override
    protected void applySpec(final Spec spec) {
        reportFlushReason("spec applying");
        // Flushing before the timer restart ensures events collected under the old limits are sent
        // before the new limits take effect.
        flushBuffer();

        setupTimer();
    }

    /**
     * Returns event context of the event source or {@code null} if there is no event source yet.
     *
     * @return event source context
     * @see RPTAbstractElement#createEventContext()
     */
    @Override
    protected IRPTEventContext createEventContext() {
        return eventSource != null ? eventSource.getEventContext() : null;
    }

    /**
     * (Re)creates timer so flushing occurs every spec timeout milliseconds. The timer is only created when the timeout
     * is positive and the event count doesn't disable or unlimit buffering.
     */
    protected synchronized void setupTimer() {
        cancelTimer();

        final int timeout = getBufferedSpec().getTimeout();
        final int eventCount = getBufferedSpec().getEventCount();
        // No timer for pass-through (count 1), for unlimited buffering (MAX_VALUE), for
        // non-positive timeouts, or while the system shuts down.
        if (timeout > 0 && eventCount != 1 && eventCount != Integer.MAX_VALUE && !GlobalSystem.isUninitializing()) {
            flushTimer = new TimerTask(false) {
                @Override
            	protected void onTimerEvent() {
                    reportFlushReason("timeout");
                    // Same lock order as requestState and addListener, so the timer thread cannot
                    // deadlock against them.
                    if (chainReport != null) {
                        synchronized (chainReport) {
                            if (eventSource == null || elementIndex == 0) {
                                flushBuffer();
                            } else {
                                synchronized (eventSource) {
                                    flushBuffer();
                                }
                            }
                        }
                    } else {
                        flushBuffer();
                    }
                }
            };
            // Repeats every timeout ms after a first delay of timeout ms, e.g. flushes at 500,
            // 1000, 1500 ms with the default spec.
            GlobalSystem.getTimer().schedule(flushTimer, timeout, timeout);
        }
    }

    /**
     * Cancels active timer, if any.
     */
    protected synchronized void cancelTimer() {
        if (flushTimer != null) {
            flushTimer.cancel();
            flushTimer = null;
        }
    }

    /**
     * Re-creates the internal state. This method is supposed to be overriden by implementation-dependent elements to get
     * the internal state rebuilt. Note, that subclassing element must call this one to cause the other side effects such
     * as timer restart.
     */
    @Override
    protected void clearState() {
        bufferedEventCount = 0;
        // Restarting the timer gives a full timeout interval after the state is cleared.
        setupTimer();
    }

    /**
     * Processes incoming report events. Event source status events and internal chain report events are handled
     * here; other events are passed to the base implementation and, as single events, are buffered by subclass
     * overriden {@link RPTBufferedElement#processKnownEvent(RPTEvent)}.
     *
     * @param event event to process
     * @see RPTAbstractElement#processEvent(RPTEvent)
     */
    @Override
    public synchronized void processEvent(final RPTEvent event) {
        if (event instanceof RPTEventSourceStatusEvent) {
            processEventSourceStatusEvent((RPTEventSourceStatusEvent)event);
        } else if (event instanceof RPTInternalChainReportEvent) {
            processInternalChainReportEvent((RPTInternalChainReportEvent)event);
        } else {
            super.processEvent(event);
        }
    }

    protected void processEventSourceStatusEvent(final RPTEventSourceStatusEvent event) {
        // Action 0 with this element as listener means it was just attached to a source; an
        // initial state event is sent downstream at once.
        if (event.getAction() == RPTEventSourceStatusEvent.ACTION_LISTENER_ADDED && event.getEventListener() == this) {
            eventSource = (IRPTEventSource)event.getSource();
            fireRPTEvent(new RPTStateEvent(event.getSource(), null));
        }
    }

    @Override
    protected void processSingleEvent(final RPTEvent event) {
        // The first event's source is remembered when no source has yet been recorded, so state
        // requests can be forwarded later.
        if (eventSource == null) {
            eventSource = (IRPTEventSource)event.getSource();
        }

        final int eventCount = getBufferedSpec().getEventCount();

        // State events are passed through unbuffered only if pass-through is enabled
        if (eventCount != 1 && (!isStateEventProcessing() || !stateEventPassThrough)) {
			if (processKnownEvent(event)) {
	            bufferedEventCount++;

	            // A negative count disables the count limit, leaving only the timer. When the
	            // limit is reached the timer restarts so the next timed flush is a full interval
	            // later.
	            if (eventCount >= 0 && eventCount != Integer.MAX_VALUE && bufferedEventCount >= eventCount) {
	                reportFlushReason("event count");
	                flushBuffer();
	                bufferedEventCount = 0;

	                setupTimer();
	            }

	            // The event is held in the buffer, so it must not also be fired directly below.
	            return;
		    } else {
		    	reportFlushReason("unknown event");
				// An event the subclass cannot buffer forces a flush first so downstream listeners
				// keep the original event order.
				flushBuffer();
			}
        }

        fireRPTEvent(event);
    }

    protected void processInternalChainReportEvent(final RPTInternalChainReportEvent event) {
        // Any canceller on the previous chain report is detached first, so one element never
        // listens to two chains.
        if (chainReport != null) {
            try {
                chainReport.removeListener(getTimerCanceller());
            } catch (RPTException e) {
                GlobalSystem.getLogFacility().warning().write(
                        "Timer canceller hasn't been removed from report \"" + chainReport.getName() + "\"");
            }
        }
        final RPTChainReport sourceChainReport = event.getSourceChainReport();
        // 0 - element added to chain report
        if (event.getAction() == RPTInternalChainReportEvent.ACTION_ELEMENT_ADDED) {
            chainReport = sourceChainReport;            
            try {
                chainReport.addListener(getTimerCanceller(), null);
            } catch (RPTException e) {
            	    GlobalSystem.getLogFacility().warning().write(
                        "Timer canceller hasn't been added to report \"" + chainReport.getName() + "\"");
            }
        }

        // Runs for every action, including removal, where chainReport still points at the old
        // chain. A positive index makes the previous element the upstream source.
        final int indexOfElement = chainReport.getIndexOfElement(this);
        elementIndex = indexOfElement;
        if (indexOfElement > 0) {
            eventSource = chainReport.getReportElementAt(indexOfElement - 1);
        }
    }

    @Override
    protected void processStateEvent(final RPTStateEvent event) {
        //Flush if necessary
        if (event.isFirst()) {
            // A new state sequence makes buffered changes obsolete context, so they are flushed
            // before the state is taken in.
            flushBuffer();
        }
        eventSource = (IRPTEventSource)event.getSource();
        super.processStateEvent(event);
    }

    @Override
    protected void processFlushEvent(final RPTFlushEvent event) {
        // A flush clears buffered content and the count instead of sending it, then passes the
        // flush downstream.
        clearState();
        fireRPTEvent(event);
    }

    @Override
    public void addListener(final IRPTEventListener listener, final IRPTStateQuery query)
			throws RPTAccessException, RPTIllegalListenerException {
    	if (chainReport != null) {
			synchronized (chainReport) {
				if (eventSource == null || elementIndex == 0) {
					addListenerImpl(listener, query);
				} else {
					synchronized (eventSource) {
						addListenerImpl(listener, query);
					}
				}
			}
		} else {
			addListenerImpl(listener, query);
		}
    }

    protected synchronized void addListenerImpl(final IRPTEventListener listener, final IRPTStateQuery query)
			throws RPTAccessException, RPTIllegalListenerException {
        super.addListener(listener, query);

        // Timer starts only when the first listener appears, so elements with no listeners keep no
        // timer running.
        if (getListenerCount() == 1 && flushTimer == null) {
            setupTimer();
        }
    }

	@Override
    public synchronized void removeListener(final IRPTEventListener listener) throws RPTAccessException {
        super.removeListener(listener);

        // With no listeners left nothing would receive timed flushes, so the timer stops.
        if (getListenerCount() <= 0) {
            cancelTimer();
            flushTimer = null;
        }
    }

    /**
     * Default buffers nothing: every event flushes and passes through unchanged until a subclass
     * overrides this.
     */
    protected boolean processKnownEvent(final RPTEvent event) {
        return false;
    }

    protected RPTBufferedElementSpec getBufferedSpec() {
        return (RPTBufferedElementSpec)spec_;
    }

    protected IRPTEventSource getEventSource() {
        return eventSource;
    }

    private IRPTEventListener getTimerCanceller() {
        if (timerCancellerListener == null) {
            timerCancellerListener = new IRPTEventListener() {
                @Override
                public void processEvent(final RPTEvent event) {
                    if (event instanceof RPTReportStatusEvent) {
                        // Action 1 - removed, action 0 - added
                        if (getListenerCount() == 1 && ((RPTReportStatusEvent)event).getAction() == RPTReportStatusEvent.ACTION_WAS_UNREGISTERED_ON_MANAGER) {
                            cancelTimer();
                        } else if (getListenerCount() > 0 && ((RPTReportStatusEvent)event).getAction() == RPTReportStatusEvent.ACTION_WAS_REGISTERED_ON_MANAGER) {
                            setupTimer();
                        }
                    }
                }
            };
        }
        return timerCancellerListener;
    }

    @Override
    protected GroupEventBuilder createGroupEventBuilder() {
        return new BufferedGroupEventBuilder();
    }

    /**
     * Whether this element currently holds buffered content.
     * 
     * @return whether this element holds buffered content or not
     */
	abstract protected boolean isFilled();

    private void writeDiagnostic(final String message) {
        GlobalSystem.getLogFacility().debug().write(RPTUtilityFunctions.getDiagnosticMessagePrefix(this) + ' ' + message,
                GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput());
    }

    private void reportFlushReason(final String reason) {
        // The null check on the diagnostics center allows flush paths, such as a timer firing, to
        // run when diagnostics are unavailable; nothing is written for an empty buffer.
        if (GlobalSystem.getDiagnosticsCenter() != null && GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this) && isFilled()) {
            writeDiagnostic("flushes because of " + reason + "; buffered event count = " + bufferedEventCount + getAdditionalFlushDiagnostic());
        }
    }

    protected String getAdditionalFlushDiagnostic() {
        return "";
    }

    class BufferedGroupEventBuilder extends GroupEventBuilder {
        @Override
        protected Object getSourceForOutgoingGroupEvent() {
            return getOriginalGroupEventSource();
        }
    }

	@Override
	public String getName() {
		// chainReport is read once into a local so a concurrent change cannot make the null check
		// and the use disagree.
		RPTChainReport chainReport_ = chainReport; // to avoid race condition
		return chainReport_ != null ? chainReport_.getName() + "#" + elementIndex : null;
	}
	
	/**
	 * Takes effect only while buffering; with event count 1 every event already passes through.
	 */
	public void setStateEventPassThrough(boolean value) {
		stateEventPassThrough = value;
	}
	
	public boolean getStateEventPassThrough() {
		return stateEventPassThrough;
	}
}
