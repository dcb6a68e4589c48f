/*
 * Base servant that does nothing by default but supplies shared plumbing. perform sends error
 * messages to performError, which logs a warning, and all other messages to the empty
 * performNormal. A reference count runs init on the first registration and close when the count
 * drops back to zero. fillMapWithServants enters each of its names into a map under a duplication
 * policy.
 */
package com.zalrizo.net.broker;

import com.zalrizo.net.broker.link.ICommunicationOutput;
import com.zalrizo.net.broker.link.Message;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.log.ILogger;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class NullServant
    implements INameAwareServant, IRegisterAware, IServantMapping
{
    private final AtomicInteger
        referenceCount = new AtomicInteger();

    /**
     * Starts as an empty list; setNames rejects null, so names() never returns null.
     */
    private Collection<String>
        servantNames = Collections.emptyList();


    protected void setNames (Collection<String> names) {
        if (names == null) {
            throw new NullPointerException("names");
        }
        servantNames = names;
    }

    @Override
    public Collection<String> names() {
        return servantNames;
    }

    /**
     * True only for a null link. Registrar.doAdd relies on this to refuse overwriting names bound
     * to such local servants.
     */
    @Override
    public boolean isBoundTo (ICommunicationOutput link) {
        return link == null;
    }

    @Override
    public void link (ICommunicationOutput link, boolean isClose) {
    }

    @Override
    public void perform (ICommunicationOutput link, Message msg)
        throws IOException
    {
        if (msg.error())
        {
            performError(link, msg);
        } else {
            performNormal(link, msg);
        }
    }

    public void performNormal (ICommunicationOutput link, Message cmd)
        throws IOException
    {
    }

    protected void logUnhandledErrorResponse(ILogger log, Message cmd) {
        log.write(names(), "Unhandled Error Response:\n" + cmd);
    }

    public void performError (ICommunicationOutput link, Message err)
        throws IOException
    {
        logUnhandledErrorResponse(GlobalSystem.getLogFacility().warning(), err);
    }

    /**
     * Initializes associated resources; this method is called when the servant is registered for the first time;
     * subsequent registrations do not call this method.
     */
    public void init () {
    }

    public void close () {
    }

    @Override
    public void onRegister (Registry registry, String name) {
        // The count goes 0→1 on the first registration, which calls init. Registering twice and
        // unregistering twice moves it 2→1 with no action, then 1→0, which calls close.
        if (referenceCount.getAndIncrement() == 0) {
            init();
        }
    }

    @Override
    public void onUnregister (Registry registry, String name) {
        if (referenceCount.decrementAndGet() == 0) {
            close();
        }
    }

    /**
     * Fills servant's names into the <code>map</code> with using actual duplication policy specified by <code>policy</code>.
     * @param policy
     * @param map
     * @return same as input <code>map</code>
     */
    @Override
    public <M extends Map<String, IServant>> M fillMapWithServants (IDuplicationPolicy policy, M map) {
        // Every name goes through the policy, so how a clash with an existing entry is resolved is
        // decided by DuplicationPolicies.
        for (String s : names()) {
            DuplicationPolicies.putProperly(policy, map, s, this);
        }
        return map;
    }
}
