/*
 * Decorates a link with a timed action, fire, driven by a reusable warden built on a scheduler.
 * start creates the scheduler from the factory and a SmartReusableWarden that is given time_ and
 * this object, whose run calls fire. Subclasses drive the warden through startWarden, stopWarden
 * and restartWarden. These do nothing before start and after close, because warden is null then.
 * close drops the warden, closes the scheduler and always closes the delegate. The nested Factory
 * takes a time from config or an argument and wraps only when that time is in range.
 */
package com.zalrizo.net.broker.link;

import com.zalrizo.util.TimeUnitUtil;
import com.zalrizo.util.warden.reusable.IReusableWarden;
import com.zalrizo.util.warden.reusable.SmartReusableWarden;
import com.zalrizo.util.warden.scheduler.IScheduler;
import com.zalrizo.util.warden.scheduler.ISchedulerFactory;
import com.zalrizo.util.warden.scheduler.LoggingExceptionHandler;
import com.zalrizo.util.warden.scheduler.TimerAsSchedulerFactory;
import com.zalrizo.util.xml.XMLData;

import java.util.concurrent.TimeUnit;

/**
 * A {@link DelegatingCommunicationLink} that has a reusable warden and {@link #close() closes} the underlying resources.
 */
public abstract class DelegatingWithWardenCommunicationLink extends DelegatingCommunicationLink implements Runnable
{
    /**
     * Milliseconds handed to the warden; the factory converts the configured value with
     * getConfigTimeValueInMillis.
     */
    protected final long time_;
    private final ISchedulerFactory schedulerFactory;
    private IScheduler scheduler;
    private IReusableWarden warden;
    
    
    protected DelegatingWithWardenCommunicationLink(long time, ISchedulerFactory schedulerFactory, ICommunicationLink toDecorate, boolean ownsLink)
    {
        super(toDecorate, ownsLink);
        this.time_ = time;
        this.schedulerFactory = schedulerFactory;
    }
    
    /**
     * Final, so subclasses supply their behaviour only through fire.
     */
    public final void run()
    {
        fire();
    }
    
    protected abstract void fire();

    /**
     * {@link #scheduler Scheduler} will be closed in {@link #close()}
     * @return this instance, never null.
     */
    public DelegatingWithWardenCommunicationLink start()
    {
        this.scheduler = schedulerFactory.newInstance();
        this.warden = new SmartReusableWarden(scheduler, time_, new LoggingExceptionHandler(), this);
        return this;
    }
    
    public void close()
    {
        try
        {
            // The warden is cleared first, so later startWarden, stopWarden or restartWarden calls
            // become no-ops.
            this.warden = null;
            if(this.scheduler != null)
            {
                this.scheduler.close();
                this.scheduler = null;
            }
        }
        finally
        {
            // The delegate is closed even if closing the scheduler throws.
            super.close();
        }
    }
    
    protected void startWarden()
    {
        if(warden != null)
            warden.start();
    }
    
    protected void stopWarden()
    {
        if(warden != null)
            warden.stop();
    }
    
    protected void restartWarden()
    {
        if(warden != null)
            warden.restart();
    }
    
    static ISchedulerFactory newDefaultSchedulerFactory(String wardenThreadName, boolean daemon)
    {
        return new TimerAsSchedulerFactory().withName(wardenThreadName).withDaemon(daemon);
    }
    
    /**
     * A configurable {@link ICommunicationLink} factory for {@link DelegatingWithWardenCommunicationLink} instances.
     */
    public static abstract class Factory<L extends DelegatingWithWardenCommunicationLink>
    {
        
        /**
         * Builds the link without starting it; newInstance calls start on the result.
         */
        protected abstract L newPlainInstance(long time, ISchedulerFactory sf, ICommunicationLink toDecorate, boolean ownsLink);
        /**
         * 
         * @param config not null
         * @return the configured time value converted to milliseconds
         */
        protected long getConfigTimeValueInMillis(XMLData config)
        {
            return TimeUnitUtil.valueWithDefaultUnit(getConfigTimeValueAsString(config), TimeUnit.MILLISECONDS);
        }
        
        protected abstract String getConfigTimeValueAsString(XMLData config);

        public ICommunicationLink newInstance(long time, ISchedulerFactory sf, ICommunicationLink toDecorate, boolean ownsLink)
        {
            // Range check: 0 or 5000 gets a started warden link, while -1 or Long.MAX_VALUE (the
            // "infinity" case) gets none.
            if(time >= 0 && time < Long.MAX_VALUE)
            {
                toDecorate = newPlainInstance(time, sf, toDecorate, ownsLink).start();
            }
            else if (ownsLink == false)
            {
                // With no warden and a link that is not owned, a plain delegator is returned so
                // that closing it leaves toDecorate open; an owned link is returned as is.
                toDecorate = new DelegatingCommunicationLink(toDecorate, ownsLink);
            }
            return toDecorate;
        }
        
        public ICommunicationLink newInstance(long time, ISchedulerFactory sf, ICommunicationLink toDecorate)
        {
            return newInstance(time, sf, toDecorate, OWN);
        }
        
        public ICommunicationLink newInstance(XMLData config, ISchedulerFactory sf, ICommunicationLink toDecorate, boolean ownsLink)
        {
            return newInstance(getConfigTimeValueInMillis(config), sf, toDecorate, ownsLink);
        }

        public ICommunicationLink newInstance(XMLData config, ISchedulerFactory sf, ICommunicationLink toDecorate)
        {
            return newInstance(config, sf, toDecorate, OWN);
        }
        
        /**
         * @param config not null
         * @param toDecorate not null
         * @return no warden link if the configured time is negative or Long.MAX_VALUE
         */
        public ICommunicationLink newInstance(XMLData config, ICommunicationLink toDecorate)
        {
            // Uses a scheduler factory chosen by the subclass for this link and takes ownership
            // through the OWN overload.
            return newInstance(config, newDefaultSchedulerFactory(toDecorate), toDecorate);
        }
        
        protected abstract ISchedulerFactory newDefaultSchedulerFactory(ICommunicationLink toDecorate);
    }
}
