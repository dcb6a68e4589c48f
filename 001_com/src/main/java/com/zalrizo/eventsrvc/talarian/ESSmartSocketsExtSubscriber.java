/*
 * Adapts an `IESSubscriber` to a SmartSockets process callback. Each message is turned into an
 * event by `eventToInternal` and passed to the target's `onEvent`; if conversion fails, the null
 * result is passed as is. `refCount` tracks how many broker registrations use this wrapper, and
 * the broker changes it only while holding its lock.
 */
package com.zalrizo.eventsrvc.talarian;

import com.zalrizo.eventsrvc.ESException;
import com.zalrizo.eventsrvc.IESSubscriber;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.GlobalSystem;
import com.smartsockets.TipcMsg;
import com.smartsockets.TipcProcessCb;

class ESSmartSocketsExtSubscriber
implements TipcProcessCb
{
    public ESSmartSocketsExtSubscriber(IESSubscriber target)
    {
        target_ = target;
    }
    
    public void process(TipcMsg msg, Object userData)
    {
        try
        {
            ESEventBase event = ESSmartSocketsEvent.eventToInternal(msg);
            target_.onEvent(event);
        }
        catch (ESException e)
        {
            // An `ESException` from `onEvent` is logged so that it does not escape into the
            // dispatch loop.
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    public void addRef()
    {
        ++refCount;
    }

    public void removeRef()
    {
        --refCount;
    }
    
    public int getRefCount()
    {
        return refCount;
    }


    protected IESSubscriber target_;

    private int refCount = 0;
}
