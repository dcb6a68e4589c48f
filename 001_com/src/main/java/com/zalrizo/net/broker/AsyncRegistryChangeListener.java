/*
 * Wraps another registry change listener so that each bindingChanged call is handed to an executor
 * instead of running on the caller's thread. The arguments, including the updates collection,
 * reach the delegate as received, and anything the delegate throws is logged rather than reaching
 * the executor.
 */
package com.zalrizo.net.broker;

import com.zalrizo.util.GlobalSystem;

import java.util.Collection;
import java.util.concurrent.Executor;

/**
 * передает изменения реестра делегату через исполнитель; ошибки делегата записываются в журнал
 */
public class AsyncRegistryChangeListener implements IRegistryChangeListener
{
    public AsyncRegistryChangeListener(final IRegistryChangeListener delegate, final Executor executor)
    {
        this.delegate = delegate;
        this.executor = executor;
    }

    @Override
    public void bindingChanged(final Registry reg, final long oldModCount, final long newModCount, final Collection<? extends IUpdate> updates)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    delegate.bindingChanged(reg, oldModCount, newModCount, updates);
                }
                catch (final Throwable t)
                {
                    // By now the caller of bindingChanged has already returned, so this log entry
                    // is the only trace of a delegate failure.
                    GlobalSystem.getLogFacility().error().write(t);
                }
            }
        });
    }

    private final IRegistryChangeListener delegate;
    private final Executor executor;
}
