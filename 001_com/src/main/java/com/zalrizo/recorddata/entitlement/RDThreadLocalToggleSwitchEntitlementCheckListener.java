/*
 * Forwards check notifications to a delegate only on threads that have switched it on, while
 * refresh notifications always pass through; each thread starts out disabled.
 */
package com.zalrizo.recorddata.entitlement;

/**
 * A helper class implementing listener that can be temporarily disabled on per-thread basis.
 */
public class RDThreadLocalToggleSwitchEntitlementCheckListener implements IRDToggleSwitchEntitlementCheckListener
{
    /**
     * Constructs a delegating view.
     *
     * @param aDelegate    delegate for view
     */
    public RDThreadLocalToggleSwitchEntitlementCheckListener(IRDEntitlementCheckListener aDelegate)
    {
        if (aDelegate == null) throw new NullPointerException("delegate");
        delegate_ = aDelegate;
    }

    @Override
    public boolean isEnabled()
    {
        // Any non-null thread-local value marks the current thread as enabled; the stored value
        // itself is never read.
        return enabledFlag_.get() != null;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Disabling removes the thread's entry instead of storing null, which drops it from the
        // thread's map.
        if (enabled) enabledFlag_.set("");
        else enabledFlag_.remove();
    }

    @Override
    public <T> void onChecked(String userId, String serviceName, T object, RDEntitledObjectType<T> type, boolean entitled)
    {
        if (isEnabled()) delegate_.onChecked(userId, serviceName, object, type, entitled);
    }

    @Override
    public void onRefresh()
    {
        // There is no isEnabled check here, so refreshes reach the delegate on every thread.
        delegate_.onRefresh();
    }

    final private ThreadLocal<Object> enabledFlag_ = new ThreadLocal<Object>();
    final private IRDEntitlementCheckListener delegate_;
}
