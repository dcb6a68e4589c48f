/*
 * Runs a client session to a remote quote server: open walks the configured logins, connects,
 * starts a reader thread and logs on, and close stops it again. The reader thread,
 * MessageProcessor, takes each incoming message from the connector. It sends quote messages to
 * quote listeners, reassembles multi-part news per source for news listeners, and hands every
 * other message to a waiting Slot popped from slotQueue_. processMessage is the request side: it
 * queues a Slot, writes the request and blocks on the Slot until the reader fills it. Callers
 * first get the session sequence number and pass it back, so requests made before a reconnect fail
 * instead of running on the new connection.
 */
package com.zalrizo.util.comstock.icl;

import com.zalrizo.util.EventListenerList;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.Queue;
import com.zalrizo.util.comstock.ComStockConfigProvider;
import com.zalrizo.util.comstock.ComStockException;
import com.zalrizo.util.comstock.ExchangeMap;
import com.zalrizo.util.comstock.IExchange;
import com.zalrizo.util.comstock.IMessage;
import com.zalrizo.util.comstock.IMessageListener;
import com.zalrizo.util.comstock.ISession;
import com.zalrizo.util.comstock.ISessionListener;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

public class ICLSession implements ISession {

    protected static final int MP_STATE_STARTING = 0;
    protected static final int MP_STATE_ACTIVE = 1;
    protected static final int MP_STATE_INACTIVE = 2;
    protected static final int MP_STATE_STOPPED = 3;

    /**
     * Read once in the constructor from the system properties; the accepted values are low, med,
     * high and none.
     */
    protected static final String SYSPROP_DEBUG_LEVEL = "comstockDebugLevel";

    public static final int DEBUG_LEVEL_NONE = 0;
    public static final int DEBUG_LEVEL_LOW = 10;
    public static final int DEBUG_LEVEL_MED = 20;
    public static final int DEBUG_LEVEL_HIGH = 30;

    protected ComStockConfigProvider configProvider_;

    protected ICLConnector connector_;

    protected Object sessionId_;

    protected boolean isLoggedOn_ = false;

    /**
     * Pending request slots. The reader pops one for each non-quote, non-news message, so replies
     * are paired with requests only through this pop order.
     */
    protected Queue slotQueue_ = new Queue();

    protected Queue realtimeQueue_ = new Queue();

    protected MessageProcessor messageProcessor_;

    protected EventListenerList cspQuoteListenerList_ = new EventListenerList();

    protected EventListenerList sessionListenerList_ = new EventListenerList();

    protected Map cspNewsListenerMap_ = new HashMap();

    /**
     * Serialises open, close and the push-then-write step in processMessage, so slots are queued
     * in the same order as their requests are written.
     */
    protected Object connectorLock_ = new Object();

    /**
     * Notified after each successful open.
     */
    protected Object sessionStateLock_ = new Object();

    /**
     * Raised once for each login entry tried in open; processMessage rejects any call that passes
     * an older value.
     */
    protected long sessionSeqNumber_ = 0;

    protected int currentLoginIndex_;

    protected int debugLevel_;

    /**
     * Reader thread: loops on connector_.read() until it is stopped or a read throws, then
     * releases or fails any slots still waiting.
     */
    private class MessageProcessor extends Thread {
        protected int activeState = MP_STATE_STARTING;

        protected Map prevNewsMessageMap = new HashMap();

        /**
         * Polls every 100 ms until run has left the starting state, so a caller checking right
         * after start() blocks briefly instead of seeing false.
         */
        public boolean isMessageProcessorActive() {
            while (activeState == MP_STATE_STARTING) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
            }
            return (activeState == MP_STATE_ACTIVE);
        }

        /**
         * Takes effect only when the loop next checks the state, that is, after the current read
         * returns.
         */
        public void pendingToStop() {
            activeState = MP_STATE_STOPPED;
        }

        /**
         * Keeps at most one unfinished news message per source in prevNewsMessageMap. A part with
         * the same sequence number as the buffered one is merged into it, and the result is
         * delivered once its last part is present. A part with a new number flushes the buffered
         * message as it stands and is buffered in its place. A message that already reports its
         * last part is delivered directly, without looking at the buffer.
         */
        protected void processNewsMessage(ICLMessage message) {
            ICLNewsMessage msg = new ICLNewsMessage(3, message.getData());
            if (msg.isLastPartPresent()) {
                if (msg.prepareData()) {
                    fireCspNewsMessage(msg);
                }
            } else {
                String source = msg.getSource();
                ICLNewsMessage prevMsg = (ICLNewsMessage) prevNewsMessageMap.get(msg.getSource());
                if (prevMsg != null) {
                    if (msg.getSeqNumber() == prevMsg.getSeqNumber()) {
                        prevMsg.addDataFrom(msg);
                        if (prevMsg.isLastPartPresent()) {
                            prevNewsMessageMap.remove(source);
                            if (prevMsg.prepareData()) {
                                fireCspNewsMessage(prevMsg);
                            }
                        }
                    } else {
                        if (prevMsg.prepareData()) {
                            fireCspNewsMessage(prevMsg);
                        }
                        prevNewsMessageMap.put(source, msg);
                    }
                } else {
                    prevNewsMessageMap.put(source, msg);
                }
            }
        }

        public void run() {
            setName("MessageProcessor");
            activeState = MP_STATE_ACTIVE;
            Slot slot;
            try {
                while (activeState != MP_STATE_STOPPED) {
                    ICLMessage message = connector_.read();
                    if (message != null) {
                        switch (message.getMessageId()) {
                        case ICL.CSP_QUOTE:
                            fireCspQuoteMessage(message);
                            break;

                        case ICL.CSP_NEWS:
                            processNewsMessage(message);
                            break;

                        default:
                            // A reply that arrives with no queued slot stalls reading, polling
                            // every 50 ms, until some caller queues one; quotes and news behind it
                            // wait too.
                            while (slotQueue_.isEmpty()) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException ie) {
                                }
                            }
                            slot = (Slot) slotQueue_.pop();
                            // Setting and notifying under the slot's monitor wakes the caller
                            // waiting in Slot.get.
                            synchronized (slot) {
                                slot.set(message);
                                slot.notifyAll();
                            }
                        }
                    }
                }
            } catch (ComStockException ce) {
                GlobalSystem
                    .getLogFacility()
                    .error()
                    .write("Error reading data from ComStock. Exception is " + ce);
            }
            // Reached after pendingToStop or after a read error; only the error case is marked
            // INACTIVE.
            if (activeState != MP_STATE_STOPPED) {
                activeState = MP_STATE_INACTIVE;
            }
            while (!slotQueue_.isEmpty()) {
                slot = (Slot) slotQueue_.pop();
                synchronized (slot) {
                    // Releases the waiters still queued. After a requested stop they get a
                    // CSP_UNKNOWN message, which Slot.get returns; after an error they get a
                    // CSP_ERROR message, which makes Slot.get throw.
                    slot.set(new ICLMessage((activeState == MP_STATE_STOPPED) ? ICL.CSP_UNKNOWN : ICL.CSP_ERROR, ""));
                    slot.notifyAll();
                }
            }

            // Skipped after close, because logout clears isLoggedOn_ before the processor is
            // stopped.
            if (isLoggedOn_) {
                fireSessionStateChanged(SESSION_STATE_INACTIVE);
            }
        }
    }

    /**
     * One-shot mailbox between a requesting thread and the reader thread.
     */
    private static class Slot {
        private ICLMessage message;

        public void set(ICLMessage message) {
            this.message = message;
        }

        /**
         * Waits in a loop, ignoring interrupts, until a message is set; a CSP_ERROR message
         * becomes an exception, and any other id is returned.
         */
        public ICLMessage get() throws ComStockException {
            synchronized (this) {
                while (message == null) {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                    }
                }
            }
            if (message.getMessageId() == ICL.CSP_ERROR)
                throw new ComStockException("Error processing message, response is empty");
            return message;
        }
    }

    public ICLSession(Object sessionId, ComStockConfigProvider configProvider) {
        configProvider_ = configProvider;
        sessionId_ = sessionId;
        setDebugLevel(System.getProperties().getProperty(SYSPROP_DEBUG_LEVEL, null));
    }

    public void setDebugSymbolFiletr(String filter) {
        // do nothing
    }

    /**
     * Null or unrecognised values leave the level unchanged, and it starts at DEBUG_LEVEL_NONE.
     * Each check uses >=, so a higher level also logs everything a lower one does.
     */
    public void setDebugLevel(String debugLevel) {
        if (debugLevel != null) {
            if ("low".equals(debugLevel))
                debugLevel_ = DEBUG_LEVEL_LOW;
            else if ("med".equals(debugLevel))
                debugLevel_ = DEBUG_LEVEL_MED;
            else if ("high".equals(debugLevel))
                debugLevel_ = DEBUG_LEVEL_HIGH;
            else if ("none".equals(debugLevel))
                debugLevel_ = DEBUG_LEVEL_NONE;
        }
    }

    /**
     * Active means a connector exists, it reports connected, and logon succeeded.
     */
    protected boolean isActive() {
        return connector_ != null && connector_.isConnected() && isLoggedOn_;
    }

    /**
     * Tries the login entries in index order. For each entry a fresh connector is tried up to
     * getConnectAttempts times, with a one-second pause after each failure, and the first success
     * returns. If every entry fails, the method returns without throwing and the session stays
     * inactive.
     */
    public void open() throws ComStockException {
        if (isActive())
            return;
        // Rechecked under the lock so that concurrent callers open the session only once.
        synchronized (connectorLock_) {
            if (isActive())
                return;
            currentLoginIndex_ = 0;
            int countLogins = configProvider_.getLoginCount();
            if (countLogins < 1) {
                GlobalSystem.getLogFacility().info().write(new Object[] { "ComStockSession: no login info was found..." });
                throw new ComStockException("No login info was found for connecting to ComStock server");
            }
            currentLoginIndex_ = 0;
            String host = null;
            int port;
            int count;
            while (currentLoginIndex_ < countLogins) {
                sessionSeqNumber_++;
                count = configProvider_.getConnectAttempts(currentLoginIndex_);
                host = configProvider_.getHost(currentLoginIndex_);
                port = configProvider_.getPort(currentLoginIndex_);
                connector_ = new ICLConnector(sessionId_, host, port, this);
                while (true) {
                    try {
                        fireSessionStateChanged(SESSION_STATE_STARTING);
                        GlobalSystem.getLogFacility().debug().write("Trying to open ComStock session with id " + sessionId_);
                        connector_.connect();
                        Slot slot;
                        // Slots left from a previous connection get CSP_ERROR, so their waiters
                        // throw instead of receiving a reply from this connection.
                        while (!slotQueue_.isEmpty()) {
                            slot = (Slot) slotQueue_.pop();
                            synchronized (slot) {
                                slot.set(new ICLMessage(ICL.CSP_ERROR, ""));
                                slot.notifyAll();
                            }
                        }
                        realtimeQueue_.clear();
                        // The reader must be running before logon, because logon's reply is
                        // delivered through a slot.
                        messageProcessor_ = new MessageProcessor();
                        messageProcessor_.start();
                        // After the exchanges are loaded from this login's resource, one more
                        // exchange with app id TimeStamp is registered.
                        ExchangeMap.initialize(configProvider_.getExchangeConfigResource(currentLoginIndex_), this);
                        ExchangeMap.addProviderToAppExchange(new ICLExchange(
                                                                             new ICLExchange.Id((byte) 31),
                                                                             "TimeStamp",
                                                                             "Comstock Network Timestamp", 0, null));
                        logon(currentLoginIndex_);
                        GlobalSystem.getLogFacility().debug().write("ComStock session with id " + sessionId_ + " opened");
                        fireSessionStateChanged(SESSION_STATE_ACTIVE);
                        synchronized (sessionStateLock_) {
                            sessionStateLock_.notifyAll();
                        }
                        return;
                    } catch (Throwable e) {
                        // Any failure, including one from logon, stops this attempt's reader and
                        // drops the connector before retrying.
                        if (messageProcessor_ != null) {
                            messageProcessor_.pendingToStop();
                            messageProcessor_ = null;
                        }
                        try {
                            connector_.disconnect();
                        } catch (Throwable de) {
                        }
                        GlobalSystem
                            .getLogFacility()
                            .error()
                            .write("Error opening " + sessionId_ + " session, " + e.getMessage());
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                        }
                        // count drops after each failure, so with 3 attempts the loop connects at
                        // most 3 times (3→2, 2→1, then 1→0 stops); a count of 0 or 1 gives one
                        // attempt.
                        if (--count > 0)
                            continue;
                    }
                    if (isActive())
                        return;
                    // Moves on to the next login entry, which gets a new sequence number.
                    currentLoginIndex_++;
                    break;
                }
            }
        }
    }

    /**
     * Nothing is sent to the server: logout only clears the flag, then the reader is told to stop
     * and the connector is disconnected and released.
     */
    public void close() throws ComStockException {
        if (!isActive())
            return;
        synchronized (connectorLock_) {
            if (isActive()) {
                GlobalSystem.getLogFacility().debug().write("Trying to close ComStock session with id " + sessionId_);
                logout();
                messageProcessor_.pendingToStop();
                messageProcessor_ = null;
                connector_.disconnect();
                connector_ = null;
                GlobalSystem.getLogFacility().debug().write("ComStock session with id " + sessionId_ + " closed");
            }
        }
    }

    public int getCurrentLoginIndex() {
        return currentLoginIndex_;
    }

    /**
     * May block briefly while a new reader is starting; the returned value is the one
     * processMessage expects.
     */
    public long getCurrentSessionSequenceNumber() throws ComStockException {
        if (isMessageProcessorActive() && isActive())
            return sessionSeqNumber_;
        else
            throw new ComStockException("Cannot send message: session is inactive.");
    }

    /**
     * Id 2 is sent without waiting for a reply, and id 11 queues a slot but returns null without
     * waiting. Every other id blocks until the processor delivers the matching response, and
     * fails at once when no processor is active.
     */
    public ICLMessage processMessage(ICLMessage message, long sessionSeqNumber) throws ComStockException {
        // A number taken before a reconnect no longer matches, so stale requests fail instead of
        // reaching the new connection.
        if (sessionSeqNumber_ != sessionSeqNumber)
            throw new ComStockException("Error message processing, wrong session sequence number");
        Slot slot;
        ICLMessage response = null;
        // The slot is queued but never waited on, so whichever reply pops it is discarded instead
        // of being handed to another caller.
        if (message != null && message.getMessageId() == ICL.CSP_ADD_SYM_WL) {
            slot = new Slot();
            synchronized (connectorLock_) {
                slotQueue_.push(slot);
                if (message != null && connector_ != null) {
                    connector_.write(message);
                    if (debugLevel_ >= DEBUG_LEVEL_MED)
                        GlobalSystem.getLogFacility().debug().write(new Object[] { "Sent message: ", message });
                }
            }
        }
        else if (message != null && message.getMessageId() == ICL.CSP_GET_SYMD && connector_ != null) {
            connector_.write(message);
            if (debugLevel_ >= DEBUG_LEVEL_MED)
                GlobalSystem.getLogFacility().debug().write(new Object[] { "Sent message: ", message });
        }
        else {
            slot = new Slot();
            synchronized (connectorLock_) {
                slotQueue_.push(slot);
                // With no active reader nothing would fill the slot, so it is failed up front and
                // get throws at once; the request is still written and the slot stays queued.
                if (!isMessageProcessorActive())
                    slot.set(new ICLMessage(ICL.CSP_ERROR, ""));
                if (message != null && connector_ != null) {
                    connector_.write(message);
                    if (debugLevel_ >= DEBUG_LEVEL_MED)
                        GlobalSystem.getLogFacility().debug().write(new Object[] { "Sent message: ", message });
                }
            }
            // Blocks outside the lock, so other requests can be sent in the meantime.
            response = slot.get();
        }
        return response;
    }

    public void addSessionListener(ISessionListener l) {
        sessionListenerList_.add(ISessionListener.class, l);
    }

    public void removeSessionListener(ISessionListener l) {
        sessionListenerList_.remove(ISessionListener.class, l);
    }

    public void addCspQuoteListener(IMessageListener listener) {
        cspQuoteListenerList_.add(IMessageListener.class, listener);
    }

    public void removeCspQuoteListener(IMessageListener listener) {
        cspQuoteListenerList_.remove(IMessageListener.class, listener);
    }

    /**
     * Creates the per-provider list on first use; news whose source has no list is never
     * delivered.
     */
    public void addCspNewsListener(String providerId, IMessageListener listener) {
        EventListenerList cspNewsListenerList = (EventListenerList) cspNewsListenerMap_.get(providerId);
        if (cspNewsListenerList == null) {
            cspNewsListenerList = new EventListenerList();
            cspNewsListenerMap_.put(providerId, cspNewsListenerList);
        }
        cspNewsListenerList.add(IMessageListener.class, listener);
    }

    public void removeCspNewsListener(String providerId, IMessageListener listener) {
        EventListenerList cspNewsListenerList = (EventListenerList) cspNewsListenerMap_.get(providerId);
        if (cspNewsListenerList != null)
            cspNewsListenerList.remove(IMessageListener.class, listener);
    }

    protected boolean isMessageProcessorActive() {
        return messageProcessor_ != null && messageProcessor_.isMessageProcessorActive();
    }

    /**
     * Sends the set-user request for this login entry through processMessage and waits for its
     * reply. Success is decided by text, not by message id: with a 5-character login, response
     * characters 1–5 must equal request characters 9–13.
     */
    protected void logon(int loginIndex) throws ComStockException {
        if (!isMessageProcessorActive())
            throw new ComStockException("Message processor is not active");
        isLoggedOn_ = false;
        ICLMessage loginRequest = ICLMessageFactory.createSetUserMessage(configProvider_.getLogin(loginIndex),
                                                                         configProvider_.getPassword(loginIndex));
        if (debugLevel_ >= DEBUG_LEVEL_MED)
            GlobalSystem.getLogFacility().debug().write(new Object[] { "Sending LoginUser: ", loginRequest });
        ICLMessage response = processMessage(loginRequest, sessionSeqNumber_);
        if (response == null)
            throw new ComStockException("Error reading data");
        isLoggedOn_ = response.getStringData().regionMatches(1, loginRequest.getStringData(), 9,
                                                             configProvider_.getLogin(loginIndex).length());
        if (!isLoggedOn_)
            throw new ComStockException("Invalid username or password, " + response.getStringData());
        if (debugLevel_ >= DEBUG_LEVEL_LOW)
            GlobalSystem.getLogFacility().debug().write(new Object[] { "Logon successful" });
    }

    protected void logout() {
        isLoggedOn_ = false;
    }

    /**
     * Listener lists are read as pairs with the listener second, hence the odd indexes only. This
     * runs on whichever thread changed the state: the caller of open, or the reader thread.
     */
    protected void fireSessionStateChanged(int newState) {
        Object[] listeners = sessionListenerList_.getListenerList();
        for (int i = 1; i < listeners.length; i += 2) {
            ((ISessionListener) listeners[i]).sessionStateChanged(this, newState);
        }
    }

    /**
     * Called on the reader thread, so a slow listener delays every later message, including
     * request replies.
     */
    protected void fireCspQuoteMessage(final IMessage message) {
        Object[] listeners = cspQuoteListenerList_.getListenerList();
        for (int i = 1; i < listeners.length; i += 2) {
            ((IMessageListener) listeners[i]).onMessage(message);
        }
    }

    /**
     * Routed by the message's source to the listeners registered under that provider id.
     */
    protected void fireCspNewsMessage(final ICLNewsMessage message) {
        EventListenerList cspNewsListenerList = (EventListenerList) cspNewsListenerMap_.get(message.getSource());
        if (cspNewsListenerList != null) {
            Object[] listeners = cspNewsListenerList.getListenerList();
            for (int i = 1; i < listeners.length; i += 2) {
                ((IMessageListener) listeners[i]).onMessage(message);
            }
        }
    }

    /**
     * Builds an exchange from its XML attributes; a missing volumeMultiplier defaults to 1.
     */
    public IExchange createExchange(XMLData data) {
        return new ICLExchange(new ICLExchange.Id(data.getAttributeStringValue("csId")),
            data.getAttributeStringValue("appId"), data.getAttributeStringValue("description"),
            data.getAttributeIntegerValue("volumeMultiplier", 1), data.getAttributeStringValue("country"));
    }

    public int getDebugLevel() {
        return debugLevel_;
    }
}
