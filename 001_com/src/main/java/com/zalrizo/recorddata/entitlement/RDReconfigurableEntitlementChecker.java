package com.zalrizo.recorddata.entitlement;

import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.complset.ComplementableSet;
import com.zalrizo.util.reflect.proxy.MulticastHelper;
import com.zalrizo.util.xml.XMLData;

import java.util.BitSet;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Entitlement checker that can be reconfigured at run time.
 *
 * {@link #refresh(boolean)} with {@code false} argument
 * doesn't change the configured delegate;
 * passing {@code true} cleans up the current delegate and replaces it
 * with a new checker created by {@link RDEntitlementSubsystem}
 * from the configuration resource
 * (if the configuration is broken, a {@link RDDummyEntitlementChecker} is used instead).
 * If a forced refresh yields the same refresh stamp as before,
 * {@link #refresh(boolean)} artificially increments its return value,
 * so the replacement can still be detected.
 *
 * Calling {@link #setDelegate(IRDEntitlementBulkChecker)} directly
 * doesn't clean up the old delegate.
 *
 * Change notifications of the current delegate are forwarded
 * to the change listeners of this checker.
 */
public class RDReconfigurableEntitlementChecker extends RDDelegatingEntitlementChecker implements IRDEntitlementCheckerChangeListener
{
    static final String ATTR_RESOURCE = "resource";

    /**
     * Constructs new reconfigurable entitlement checker
     * that uses explicitly provided configuration resource.
     */
    public RDReconfigurableEntitlementChecker(String resource)
    {
        super(null);
        // The private method is used since setDelegate may be overridden
        replaceDelegate(getEntitlementCheckerByResource(resource));
        // Baseline stamp to which a later forced refresh is compared.
        refreshVal_ = super.refresh(false);
        incVal_ = 0;
        resource_ = resource;
    }

    /**
     * Constructs new reconfigurable entitlement checker
     * using the resource named by the "resource" attribute of the given configuration.
     */
    public RDReconfigurableEntitlementChecker(XMLData aCfg)
    {
        this(aCfg.getAttributeStringValue(ATTR_RESOURCE));
    }

    static IRDEntitlementBulkChecker getEntitlementCheckerByResource(String resource)
    {
        try
        {
            return RDEntitlementSubsystem.newCheckerByConfig(new XMLData(resource));
        }
        catch(BadConfigFileException e)
        {
            // log the problem and fall back to a dummy checker
            GlobalSystem.getLogFacility().warning().write(e);
            // A broken configuration leaves a checker built with false rather than failing
            // construction or refresh.
            return new RDDummyEntitlementChecker(false);
        }
    }

    /*
     * Replaces the delegate (cleaning up the old one) if {@code forceRefresh} is {@code true}.
     * @return result of real {@link RDDelegatingEntitlementChecker#refresh(boolean)};
     * note, it should be treated as opaque since it is incremented artificially
     * if the delegate was replaced without a change of the refresh stamp.
     */
    @Override
    public long refresh(boolean forceRefresh)
    {
        // The write lock keeps checks from running while the delegate is briefly null between the
        // two setDelegate calls.
        writeLock_.lock();
        try
        {
            if(forceRefresh)
            {
                // Get rid of the old checker
                IRDEntitlementBulkChecker oldChecker = setDelegate(null);
                if (oldChecker != null) oldChecker.cleanup();
                // Plug the new one
                setDelegate(getEntitlementCheckerByResource(resource_));
            }
            long newRefreshVal = super.refresh(forceRefresh);
            // A forced refresh always replaces the delegate, so an unchanged stamp is bumped. For
            // example, stamps 5 then 5 return 5 then 6, and a later unforced 5 still returns 6.
            if(forceRefresh && newRefreshVal == refreshVal_)
                ++incVal_;
            refreshVal_ = newRefreshVal;
            // Because incVal_ persists, the returned value never drops back after an increment
            // unless the delegate's own stamp decreases.
            return refreshVal_ + incVal_;
        }
        finally { writeLock_.unlock(); }
    }

    @Override
    public int getSubscriptionNumberLimit(String userID, String serviceName)
    {
        readLock_.lock();
        try {  return super.getSubscriptionNumberLimit(userID, serviceName); }
        finally { readLock_.unlock(); }
    }

    @Override
    public <T> boolean isEntitled(String userID, String serviceName, T object, RDEntitledObjectType<T> type)
    {
        readLock_.lock();
        try{ return super.isEntitled(userID, serviceName, object, type); }
        finally { readLock_.unlock(); }
    }

    @Override
    public <T> BitSet checkEntitled(String userID, String serviceName, RDEntitledObjectType<T> type, Collection<? extends T> objects)
    {
        readLock_.lock();
        try { return super.checkEntitled(userID, serviceName, type, objects);  }
        finally { readLock_.unlock(); }
    }

    @Override
    public <T> BitSet checkPrepared(String userID, String serviceName, RDEntitledObjectType<T> type, Collection<? extends T> keys) {
        readLock_.lock();
        try { return super.checkPrepared(userID, serviceName, type, keys);  }
        finally { readLock_.unlock(); }
    }

    /**
     * Closes the entitlement checker
     * and cleans up the currently plugged delegate.
     */
    @Override
    public void cleanup()
    {
        // The write lock keeps checks from running while the delegate is cleaned up.
        writeLock_.lock();
        try {
            IRDEntitlementBulkChecker oldChecker = setDelegate(null);
            if (oldChecker != null) oldChecker.cleanup();
        }
        finally { writeLock_.unlock(); }
    }

    /**
     * Replaces the delegate with the given one and moves the change listener
     * registration of this checker to it; the old delegate isn't cleaned up.
     *
     * @param delegate a checker to delegate all calls to (or {@code null})
     *
     * @return the previous delegate
     */
    @Override
    public IRDEntitlementBulkChecker setDelegate(IRDEntitlementBulkChecker delegate) {
        return replaceDelegate(delegate);
    }

    /*
     * Replaces the delegate, registering this checker as change listener
     * of the new one and unregistering it from the old one.
     *
     * @return replaced delegate
     */
    private IRDEntitlementBulkChecker replaceDelegate(IRDEntitlementBulkChecker binding) {
        // The new delegate gets this listener before it is plugged in, so no change it signals
        // after becoming the delegate is missed.
        if (binding != null) binding.addChangeListener(this);
        IRDEntitlementBulkChecker unbinding = super.setDelegate(binding);
        if (unbinding != null) unbinding.removeChangeListener(this);
        return unbinding;
    }

    /**
     * Adds new change listener.
     */
    @Override
    public void addChangeListener(IRDEntitlementCheckerChangeListener listener)
    {
        // Null listeners are rejected here because the multicaster would call them.
        listeners_.addListener(Objects.requireNonNull(listener, "listener"));
    }

    /**
     * Removes given listener.
     */
    @Override
    public void removeChangeListener(IRDEntitlementCheckerChangeListener listener)
    {
        listeners_.removeListener(listener);
    }

    /*
     * for IRDEntitlementCheckerChangeListener interface implementation.
     */
    @Override
    public void onEntitlementChanged(long prevImprint, long newImprint, ComplementableSet<String> entitledUserIds, ComplementableSet<String> entitledInstruments) {
        listeners_.getMulticaster().onEntitlementChanged(prevImprint, newImprint, entitledUserIds, entitledInstruments);
    }

    private final MulticastHelper<IRDEntitlementCheckerChangeListener> listeners_ = MulticastHelper.newInstance(IRDEntitlementCheckerChangeListener.class);

    private final ReentrantReadWriteLock lock_ = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock readLock_ = lock_.readLock();
    private final ReentrantReadWriteLock.WriteLock writeLock_ = lock_.writeLock();

    private final String resource_;
    private      long refreshVal_;
    private      long incVal_;
}
