package com.zalrizo.report.distribution.adapters.eventservice;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.event.ESEventUtilities;
import com.zalrizo.jms.eventsrvc.message.ESMessage;
import com.zalrizo.jms.eventsrvc.message.ESObjectMessage;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTGroupEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.buffered.IRPTBufferedElement;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsElement;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsElementSpec;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsEvent;
import com.zalrizo.report.buffered.tree.RPTBufferedTreeElement;
import com.zalrizo.report.buffered.tree.RPTBufferedTreeElementSpec;
import com.zalrizo.report.buffered.tree.RPTBufferedTreeEvent;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.ArrayQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.multibin.IBin;
import com.zalrizo.util.xml.XMLData;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

/**
 * RPTCoalescingBin coalesces report events.
 * 
 */
public class RPTCoalescingBin extends ArrayQueue implements IRPTEventListener, IRPTEventSource, IBin {

    /**
     * Configuration parameter names
     */
    public static final String CFG_RPT_COALESCING_BIN = "RPTCoalescingBin";

    public static final String CFG_START_COALESCING_THRESHOLD = "startCoalescingThreshold";

    public static final String CFG_START_COMPRESSING_THRESHOLD = "startCompressingThreshold";

    /**
     * Constant for max number of attempts to create buffered element after context arrives.
     */
    protected static final int MAX_ATTEMPTS_TO_GET_BUFFER_FOR_RPTEVENT = 100;

    /**
     * The block size.
     */
    protected static final int BLOCK_SIZE = 200;

    /**
     * IRPTEventContext.
     */
    protected IRPTEventContext eventContext_;

    /**
     * IRPTBufferedElement.
     */
    protected IRPTBufferedElement buffer_;

    /**
     * Number of element events that were posted into the coalescing bin.
     */
    protected long countPosted_;

    /**
     * Number of element events that were popped out of the coalescing bin.
     */
    protected long countPopped_;

    /**
     * Start coalescing threshold.
     */
    protected int startCoalescingThreshold_ = 100;

    /**
     * Start compressing threshold.
     */
    protected int startCompressingThreshold_ = -1;

    /**
     * The topic.
     */
    private ESTopic topic;

    /**
     * The isBufferInitialized flag.
     */
    private boolean bufferInitialized;

    /**
     * The isClosed flag.
     */
    private boolean closed;

    /**
     * Number of buffer initialization attempts.
     */
    private int bufferAttempts;

    /**
     * Current weight.
     */
    private int currentWeight;

    /**
     * The description.
     */
    private String description;

    /**
     * The debug flag.
     */
    private static final boolean debugEnabled = Boolean.valueOf(System.getProperty("RPTCoalescing.DEBUG", Boolean
            .toString(true))).booleanValue();

    /**
     * Constructor.
     * 
     * @param topicRef
     *            Reference to JMS topic where events should be posted
     */
    public RPTCoalescingBin(Object topicRef) {
        this(topicRef, null);
    }

    /**
     * Constructor.
     * 
     * @param topicRef
     *            Reference to JMS topic where events should be posted
     * @param config
     *            Configuration data
     */
    public RPTCoalescingBin(Object topicRef, XMLData config) {
        if (topicRef instanceof Integer)
            topic = EventService.getTopic(((Integer) topicRef).intValue());
        else if (topicRef instanceof ESTopic)
            topic = (ESTopic) topicRef;
        else
            topic = EventService.getTopic(topicRef.toString());

        bufferInitialized = false;
        bufferAttempts = 0;

        initialize(config);

    }

    /**
     * {@inheritDoc}
     */
    public IRPTEventContext getEventContext() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public long getCountPosted() {
        return countPosted_;
    }

    /**
     * {@inheritDoc}
     */
    public long getCountPopped() {
        return countPopped_;
    }

    /**
     * {@inheritDoc}
     */
    public void close() {
        closed = true;
        stopBuffering();
        clear();
        buffer_ = null;
    }

    /**
     * {@inheritDoc}
     * 
     * Coalescing bin configuration parameters:
     * &lt;config
     *   startCoalescingThreshold="number of objects in the queue to start coalescing" [default: 100]
     * /&gt;
     */
    public void initialize(XMLData config) {
        if (null != config) {
            setStartCoalescingThreshold(config.getAttributeIntValue(CFG_START_COALESCING_THRESHOLD,
                    getStartCoalescingThreshold()));

            setStartCompressingThreshold(config.getAttributeIntValue(CFG_START_COMPRESSING_THRESHOLD,
                    getStartCompressingThreshold()));

            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getSimpleName());
            if (0 < getStartCoalescingThreshold())
                sb.append(' ').append(CFG_START_COALESCING_THRESHOLD).append(" = ").append(getStartCoalescingThreshold());
            if (0 < getStartCompressingThreshold())
                sb.append(' ').append(CFG_START_COMPRESSING_THRESHOLD).append(" = ").append(getStartCompressingThreshold());
            description = sb.toString();
        }

        GlobalSystem.getLogFacility().debug().write(getDescription() + ": debug mode is " + isDebugEnabled());
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return description;}

    /**
     * Getter for the startCoalescingThreshold.
     * 
     * @return int value of the startCoalescingThreshold.
     */
    public int getStartCoalescingThreshold() {
        return startCoalescingThreshold_;
    }

    /**
     * Setter for the startCoalescingThreshold.
     * 
     * @param startCoalescingThreshold
     *            the startCoalescingThreshold value to set.
     */
    public void setStartCoalescingThreshold(int startCoalescingThreshold) {
        startCoalescingThreshold_ = startCoalescingThreshold;
    }

    /**
     * Getter for the startCompressingThreshold.
     * 
     * @return int value of the startCompressingThreshold.
     */
    public int getStartCompressingThreshold() {
        return startCompressingThreshold_;
    }

    /**
     * Setter for the startCompressingThreshold.
     * 
     * @param startCompressingThreshold
     *            the startCompressingThreshold value to set.
     */
    public void setStartCompressingThreshold(int startCompressingThreshold) {
        startCompressingThreshold_ = startCompressingThreshold;
    }

    /**
     * Inserts the object at the tail of this queue.
     * 
     * @param obj
     *            Object to enqueue (insert)
     */
    public void push(Object obj) {
        add(obj);
    }

    /**
     * {@inheritDoc}
     */
    public void pushFront(Object obj) {
        add(obj, true);
    }

    /**
     * Inserts the object at the end (tail) of this queue.
     * 
     * @param obj
     *            Object to enqueue (insert)
     * @return <code>true</code> if object was accepted, returns <code>false</code> if the bin is closed
     */
    public boolean add(Object obj) {
        return add(obj, false);
    }

    /**
     * Inserts the object into this queue, based on a value of the second parameter: whether it is pushed to the end (tail)
     * of the queue or at the front (head).
     * 
     * @param obj
     *            Object to enqueue (insert)
     * @param front
     *            Should the object be pushed to the front (head) of the queue?
     * @return <code>true</code> if object was accepted, returns <code>false</code> if the bin is closed
     */
    protected boolean add(Object obj, boolean front) {
        if (closed) return false;

        ++countPosted_;

        boolean eventBuffered = false;

        if (obj instanceof ESObjectMessage) {
            ESObjectMessage esObjMsg = (ESObjectMessage) obj;
            if (!(esObjMsg.getTopic() instanceof TemporaryTopic)) {
                eventBuffered = bufferEventIfNeeded(esObjMsg);
                if (!eventBuffered)
                    currentWeight += computeWeight(esObjMsg);
            }
            esObjMsg.setCompressionThreshold(getStartCompressingThreshold());
        }

        if (!eventBuffered) {
            if (front)
                super.pushFront(obj);
            else
                super.push(obj);
        }

        return true;
    }

    /**
     * Removes an object from the head of this queue. Coalescing stops once the queue becomes empty.
     * 
     * @return the first object in this queue. If this queue is empty, then <code>null</code> is returned.
     */
    public Object pop() {
        Object obj = super.pop();
        // Messages to a temporary topic were not weighed when added, so they are not taken off.
        if (obj instanceof ESObjectMessage && !(((ESObjectMessage) obj).getTopic() instanceof TemporaryTopic))
            currentWeight -= computeWeight((ESObjectMessage) obj);

        if (super.isEmpty())
            stopBuffering();

        if (null != obj)
            ++countPopped_;
        return obj;
    }

    /**
     * Receives an event, wraps it into a message for the topic and enqueues it.
     * 
     * @param event
     *            An event object
     */
    public void processEvent(RPTEvent event) {
        if (null == buffer_) return;

        if (GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this)) GlobalSystem.getLogFacility().debug().write(
                RPTUtilityFunctions.getDiagnosticMessageAboutEventProcessing(this, event),
                GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput());

        ESObjectMessage objMsg = new ESObjectMessage(event);
        ESEventUtilities.setTopic(objMsg, topic);
        objMsg.setCompressionThreshold(getStartCompressingThreshold());

        currentWeight += computeWeight(objMsg);

        super.add(objMsg);
    }

    /**
     * Requests for the current snapshot of the event emitter state and registers the specified listener to record emitter
     * state changes (previously asked for using this method).
     * 
     * @param listener
     *            Interested party
     * @param query
     *            Query object used to create snapshot
     * @throws RPTAccessException
     *             if listener is interested in getting emitter state updates but emitter cannot do that
     * @throws RPTIllegalListenerException
     *             if listener is illegal, that is listener cannot specify other than this (event listener) as its event source
     */
    public void requestState(IRPTEventListener listener, IRPTStateQuery query) throws RPTAccessException, RPTIllegalListenerException {
    // do nothing
    }

    /**
     * Adds the specified listener to the list of listeners that are notified of events occurrance within the report that this
     * listener listens to.
     * 
     * @param listener
     *            Listener to add
     * @param query
     *            Query object used to create snapshot
     * @throws RPTAccessException
     *             if listener is interested in getting emitter state updates but emitter cannot do that
     * @throws RPTIllegalListenerException
     *             if listener is illegal, that is listener cannot specify other than this (event listener) as its event source
     */
    public void addListener(IRPTEventListener listener, IRPTStateQuery query) throws RPTAccessException, RPTIllegalListenerException {
    // do nothing
    }

    /**
     * Removes an existing listener from the list of listeners of report proxy events (notifications about chnages of the state
     * of the report this listener listens to).
     * 
     * @param listener
     *            Listener to remove
     * @throws RPTAccessException
     *             if listener is listening, but stopped to do that
     */
    public void removeListener(IRPTEventListener listener) throws RPTAccessException {
    // do nothing
    }

    /**
     * Returns a value to represent whether or not the threshold has been reached for the start coalescing.
     * 
     * @return <code>true</code> if weight of the queue exceeds the <code>startCoalescingThreshold</code> and coalescing should
     *         begin, <code>false</code> otherwise.
     */
    protected boolean shouldStartBuffering() {
        return currentWeight > getStartCoalescingThreshold();
    }

    /**
     * Tries to buffer the event.
     * 
     * @param esObjMessage
     *            ESObjectMessage
     * @return <code>true</code> if message was buffered, <code>false</code> otherwise.
     */
    protected boolean bufferEventIfNeeded(ESObjectMessage esObjMessage) {
        boolean isBuffered = false;
        try {
            if (null == eventContext_) {
                Serializable e = esObjMessage.getObject();
                if (e instanceof RPTContextEvent) eventContext_ = ((RPTContextEvent) e).getContext();
            } else if (!bufferInitialized) {
                initialize(esObjMessage);
            } else if (buffer_ != null) isBuffered = bufferEvent(esObjMessage);
        } catch (JMSException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return isBuffered;
    }

    /**
     * Initializes the buffer from the event carried by the message.
     * 
     * @throws JMSException
     *             if problem with retrieving object from ESObjectMessage.
     */
    protected void initialize(ESObjectMessage esObjMessage) throws JMSException {
        Serializable e = esObjMessage.getObject();

        if (e instanceof RPTEvent) {
            buffer_ = createBuffer((RPTEvent) e);
            if (buffer_ == null) ++bufferAttempts;
            if (buffer_ != null || bufferAttempts > MAX_ATTEMPTS_TO_GET_BUFFER_FOR_RPTEVENT)
                bufferInitialized = true;
        } else {
            bufferInitialized = true;
        }
    }

    /**
     * Tries to buffer event.
     * 
     * @return <code>true</code> if event was buffered else returns <code>false</code>
     * @throws JMSException
     *             if problem with retrieving object from ESObjectMessage.
     */
    protected boolean bufferEvent(ESObjectMessage esObjMessage) throws JMSException {
        boolean isBuffered = false;
        if (buffer_.isBuffering()) {

            Serializable e = esObjMessage.getObject();

            if (e instanceof RPTEvent && !(e instanceof RPTStateEvent)) {
                RPTEvent event = (RPTEvent) e;

                if (eventContext_ != null) event.setEventContext(eventContext_);

                event.setSource(this);
                buffer_.processEvent(event);
                isBuffered = true;
            }

        } else if (shouldStartBuffering()) {

            if (isDebugEnabled())
                GlobalSystem.getLogFacility().debug().write(getDescription() + ": starting coalescing at weight " + currentWeight);

            buffer_.startBuffering();
        }
        return isBuffered;
    }

    /**
     * Stops buffering event.
     */
    protected void stopBuffering() {
        if (buffer_ != null && buffer_.isBuffering()) {

            if (isDebugEnabled())
                GlobalSystem.getLogFacility().debug().write(getDescription() + ": stopping coalescing.");

            buffer_.flushAndStopBuffering();
        }
    }

    /**
     * Creates a new IRPTBufferedElement given the event object.
     * 
     * @param event
     *            The object to dertermine the IRPTBufferedElement type.
     * @return Newly created IRPTBufferedElement object.
     */
    protected IRPTBufferedElement createBuffer(RPTEvent event) {
        IRPTBufferedElement buffer = null;

        if (event instanceof RPTGroupEvent) {
            RPTGroupEvent str = (RPTGroupEvent) event;
            event = (str.getEventCount() > 0) ? str.getEventAt(0) : null;
        }

        try {
            if (event instanceof RPTTreeEvent || event instanceof RPTBufferedTreeEvent)
                buffer = new BufferedTreeElement();
            else if (event instanceof RPTRecordEvent || event instanceof RPTBufferedRecordsEvent)
                buffer = new BufferedRecordsElement();

            if (null != buffer) {
                buffer.flushAndStopBuffering();
                buffer.processEvent(new RPTStateEvent(this, null));
                buffer.addListener(this, null);
            }
        } catch (RPTElementStructureException | RPTIllegalListenerException | RPTAccessException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return buffer;
    }

    /**
     * <p>
     * The computed weight.
     * </p>
     * 
     * @param message
     *            ESObjectMessage
     * @return int The computed weight.
     */
    private static int computeWeight(ESObjectMessage message) {
        ESMessage.SerializedData blob = message.getSerializedBody();
        return Math.max((int) Math.round(((null != blob) ? blob.length_ : 0) / (double) BLOCK_SIZE), 1);
    }

    /**
     * The isDebug flag.
     * 
     * @return boolean <code>true</code> if debug is enabled, else returns <code>false</code>
     */
    private static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * BufferedTreeElement class.
     */
    protected static class BufferedTreeElement extends RPTBufferedTreeElement {

        /**
         * Constructor.
         */
        protected BufferedTreeElement() throws RPTElementStructureException {
            super(new RPTBufferedTreeElementSpec(0, 0));
        }

        /**
         * {@inheritDoc}
         */
        protected String getElementType(IRPTElementSpec elementSpec) {
            return "Buffered Tree";
        }
    }

    /**
     * BufferedRecordsElement class.
     */
    protected static class BufferedRecordsElement extends RPTBufferedRecordsElement {

        /**
         * Constructor.
         */
        protected BufferedRecordsElement() throws RPTElementStructureException {
            super(new RPTBufferedRecordsElementSpec(0, 0));
        }

        /**
         * {@inheritDoc}
         */
        protected String getElementType(IRPTElementSpec elementSpec) {
            return "Buffered Records";
        }
    }
}
