/*
 * Owns one ComStock session and the services built on it, with a single static instance created by
 * initialize(configProvider) and torn down by uninitialize. Session state changes reach
 * SessionListener, which only queues a StateEvent. The queue's dispatcher thread then runs
 * perform, which notifies every registered ISystemCallback. When the session goes inactive,
 * perform also closes and reopens it and reinitializes whichever services already exist. Services
 * are created lazily on first request and all share the one session. The lazy getters and
 * reinitialize synchronize on the instance, so a getter cannot run in the middle of a reconnect.
 */
package com.zalrizo.util.comstock;

import com.zalrizo.util.EventQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComStockSystem
{
    /**
     * Set by the static initialize and cleared by uninitialize; getInstance returns null outside
     * that window.
     */
    protected static ComStockSystem Instance_;

    protected ISession session_;

    protected IDynamicQuoteService dynamicQuoteSevice_;

    protected IGenericDataService genericDataService_;

    protected INewsService newsService_;

    protected SessionListener sessionListener_;

    /**
     * Copy-on-write so perform can iterate on the dispatcher thread while other threads add
     * callbacks; each loop walks a snapshot taken when it starts.
     */
    protected CopyOnWriteArrayList<ISystemCallback> callbackList_ = new CopyOnWriteArrayList<ISystemCallback>();

    /**
     * Serializes state events: they run one at a time on the queue's own thread, in the order the
     * listener posted them.
     */
    private EventQueue<StateEvent> stateEventQueue;

    /**
     * Attaches the listener before anything can open the session, then starts the dispatcher so
     * queued events get performed. The session is used at once, so the config type must be one
     * that SessionFactory recognizes.
     */
    public ComStockSystem(ComStockConfigProvider configProvider)
        throws ComStockException
    {
        session_ = SessionFactory.createSession("DefaultSession", configProvider);
        sessionListener_ = new SessionListener();
        session_.addSessionListener(sessionListener_);
        stateEventQueue = new EventQueue<StateEvent>(new IEventDispatcher<StateEvent>() {
            @Override
            public void dispatchEvent(StateEvent e)
            {
                e.perform();
            }
        }, "ComStock state event dispatcher");
        stateEventQueue.startDispatching();
    }

    /**
     * Adds the callback before opening, so it is already in the list when state events produced by
     * the open are dispatched.
     */
    public void initialize(ISystemCallback callback)
        throws ComStockException
    {
        addCallback(callback);
        session_.open();
    }

    public void setDebugLevel(String debugLevel) {
        session_.setDebugLevel(debugLevel);
    }

    public void setDebugSymbolFiletr(String debugSymbolFilter) {
        session_.setDebugSymbolFiletr(debugSymbolFilter);
    }

    /**
     * Null is ignored, and a callback already in the list (by equals) is not added a second time.
     */
    public void addCallback(ISystemCallback callback)
    {
        if (callback != null)
        {
            callbackList_.addIfAbsent(callback);
        }
    }

    /**
     * Created and initialized on the first call only; later calls, and reinitialize, reuse the
     * same object. The news and generic getters below follow the same pattern.
     */
    public synchronized IDynamicQuoteService getDynamicQuoteService()
        throws ComStockException
    {
        if (dynamicQuoteSevice_ == null)
        {
            dynamicQuoteSevice_ = ServiceFactory.createDynamicQuoteService(session_);
            dynamicQuoteSevice_.initialize();
        }

        return dynamicQuoteSevice_;
    }

    public synchronized IGenericDataService getGenericDataService()
        throws ComStockException
    {
        if (genericDataService_ == null)
        {
            genericDataService_ = ServiceFactory.createGenericDataService(session_);
            genericDataService_.initialize();
        }

        return genericDataService_;
    }

    public synchronized INewsService getNewsService()
        throws ComStockException
    {
        if (newsService_ == null)
        {
            newsService_ = ServiceFactory.createNewsService(session_);
            newsService_.initialize();
        }

        return newsService_;
    }

    protected ISession getSession()
    {
        return session_;
    }

    protected void uninitializeSystem()
    {
        session_.removeSessionListener(sessionListener_);
    }

    /**
     * Runs on the dispatcher thread after an INACTIVE event. A failed close is logged and the
     * reopen still goes ahead. Inside the reopen, any exception is logged and skips the remaining
     * steps, so a failure in the news service leaves the quote and generic services without a
     * reinitialize.
     */
    protected synchronized void reinitialize()
    {
        // Close previous session
        try
        {
            session_.close();
        }
        catch (ComStockException ex)
        {
            GlobalSystem.getLogFacility().error().write(ex);
        }
        // Open new one
        try
        {
            session_.open();
            if (newsService_ != null)
            {
                newsService_.reinitialize();
            }
            if (dynamicQuoteSevice_ != null)
            {
                dynamicQuoteSevice_.reinitialize();
            }
            if (genericDataService_ != null)
            {
                genericDataService_.reinitialize();
            }
        }
        catch (ComStockException ex)
        {
            GlobalSystem.getLogFacility().error().write(ex);
        }
    }

    /**
     * Only the first call builds the instance; later calls ignore their config until uninitialize
     * clears the instance.
     */
    public static synchronized void initialize(ComStockConfigProvider configProvider)
        throws ComStockException
    {
        if (Instance_ == null)
        {
            Instance_ = new ComStockSystem(configProvider);
        }
    }

    public static synchronized void uninitialize()
    {
        if (Instance_ != null)
        {
            // The listener is removed first so that state changes during the shutdown below are
            // not queued; an INACTIVE event would otherwise make perform reopen the session.
            Instance_.uninitializeSystem();

            if (Instance_.dynamicQuoteSevice_ != null)
            {
                try
                {
                    Instance_.dynamicQuoteSevice_.uninitialize();
                }
                catch (com.zalrizo.util.comstock.ComStockException ex)
                {
                }
                finally
                {
                    Instance_.dynamicQuoteSevice_ = null;
                }
            }
            if (Instance_.genericDataService_ != null)
            {
                try
                {
                    Instance_.genericDataService_.uninitialize();
                }
                catch (com.zalrizo.util.comstock.ComStockException ex)
                {
                }
                finally
                {
                    Instance_.genericDataService_ = null;
                }
            }

            // Close errors are dropped, and the session field is nulled either way.
            try
            {
                Instance_.session_.close();
            }
            catch (com.zalrizo.util.comstock.ComStockException ex)
            {
            }
            finally
            {
                Instance_.session_ = null;
            }
            Instance_ = null;
        }
    }

    public static ComStockSystem getInstance()
    {
        return Instance_;
    }

    /**
     * Called on whatever thread the session reports from. It only queues the event, so callbacks
     * and reinitialize never run on that thread.
     */
    protected class SessionListener
        implements ISessionListener
    {
        @Override
        public void sessionStateChanged(ISession session, int state)
        {
            stateEventQueue.postEvent(new StateEvent(session, state));
        }
    }

    /**
     * Reads the login index when the event is posted, not when it is performed, so callbacks get
     * the index current at the moment of the change.
     */
    private final class StateEvent {
        private int loginIndex;
        private int state;

        public StateEvent(ISession session, int state) {
            this.loginIndex = session.getCurrentLoginIndex();
            this.state = state;
        }

        public void perform()
        {
            // On INACTIVE, callbacks get sessionClosed before reinitialize reopens the session.
            // STARTING and ACTIVE pass the captured index; for example, state 1 calls
            // sessionOpened(loginIndex) on each callback. Any other state value does nothing.
            if (state == ISession.SESSION_STATE_INACTIVE) {
                Iterator<ISystemCallback> iCallbacks = callbackList_.iterator();
                while (iCallbacks.hasNext())
                {
                    iCallbacks.next().sessionClosed();
                }
                reinitialize();
            }
            else if (state == ISession.SESSION_STATE_STARTING) {
                Iterator<ISystemCallback> iCallbacks = callbackList_.iterator();
                while (iCallbacks.hasNext())
                {
                    iCallbacks.next().sessionOpening(loginIndex);
                }
            }
            else if (state == ISession.SESSION_STATE_ACTIVE) {
                Iterator<ISystemCallback> iCallbacks = callbackList_.iterator();
                while (iCallbacks.hasNext())
                {
                    iCallbacks.next().sessionOpened(loginIndex);
                }
            }
        }
    }

    /**
     * Injects an INACTIVE change through the normal listener path, so the callbacks, close and
     * reopen run on the dispatcher thread just as they would after a real drop.
     */
    public void reconnect()
    {
        sessionListener_.sessionStateChanged(getSession(), ISession.SESSION_STATE_INACTIVE);
    }
}
