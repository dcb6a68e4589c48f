package com.zalrizo.util.timer;

/**
 * Implementors of this interface must be aware of the fact that they can be used in different timer
 * event dispatchers supplied by client.
 */
public interface ITimerListener
{
    /**
     * Called each time a scheduled task fires; the event names its timer and task ID.
     */
    void onTimerEvent(ITimerEvent timerEvent);    
}
