/*
 * Runs a daemon thread that keeps a proxy factory connected. While active, it retries open until
 * the factory is open, then blocks until a session-closed callback arrives, pauses one second and
 * loops to reconnect. onSessionClosed wakes it, and the sessionClosed flag, guarded by this
 * object's monitor, keeps a close signalled before the wait begins.
 */
package com.zalrizo.protocol.fast.service;

import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.util.GlobalSystem;

public class FastServiceConnector extends Thread implements IFastListener
{

    private final FastServiceProxyFactory<?, ?> proxyFactory;
    /**
     * volatile so that setActive(false) from another thread is seen by the loops; run sets it true
     * on start, so a setActive(false) before start has no effect.
     */
    private volatile boolean active = false;
    /**
     * Set by onSessionClosed and consumed by onConnected; guarded by this.
     */
    private boolean sessionClosed = false;

    public FastServiceConnector(String name, FastServiceProxyFactory<?, ?> factory)
    {
        super(name);
        setDaemon(true);
        proxyFactory = factory;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    @Override
    public void run()
    {
        GlobalSystem.getLogFacility().debug().write("FAST reconnector '" + getName() + "' started");
        active = true;
        while (active)
        {
            while (active && !proxyFactory.isOpen())
            {
                try
                {
                    // Failures are logged and retried at once, with no delay.
                    proxyFactory.open();
                }
                catch (Exception ex)
                {
                    GlobalSystem.getLogFacility().error().write(ex);
                }
            }
            // Rechecked because the inner loop also exits when active turns false.
            if (proxyFactory.isOpen())
            {
                onConnected();
            }

        }
        GlobalSystem.getLogFacility().debug().write("FAST reconnector '" + getName() + "' stopped");
    }

    protected void onConnected()
    {
        synchronized (this)
        {
            try
            {
                // Woken by onSessionClosed; a close signalled before wait starts is kept in sessionClosed.
                while (!sessionClosed)
                {
                    this.wait();
                }
                sessionClosed = false;
                // After the session is closed, wait 1 second
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                // An interrupt is only logged; run's loop goes on and reconnects or waits again
                // while active.
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    public IFastMessage obtainDecoderMessage(FastMessageTemplate template, long sessionId)
    {
        throw new UnsupportedOperationException();
    }

    public void onSessionClosed(IFastSessionHandle handle)
    {
        synchronized (this)
        {
            sessionClosed = true;
            this.notifyAll();
        }

    }

    public void onSessionOpened(IFastSessionHandle handle)
    {
    }

    public void onTemplateReceived(FastMessageTemplate template)
    {
    }

    public void onMessageReceived(IFastMessage message, IFastSessionHandle handle)
    {

    }

}
