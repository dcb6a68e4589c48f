package com.zalrizo.util.sysalert;

/**
 * Listeners of {@link SystemAlertClient} must implement that interface.
 */
public interface ISystemEventListener
{
    /**
     * Zero-length, so it has no state to change and any number of holders can share it.
     */
    public static final ISystemEventListener[] EMPTY_ARRAY = new ISystemEventListener[0];

    /**
     * This method is called when system error event is recived by {@link SystemAlertClient}.
     * 
     * @param errorEvent
     *            error event info
     */
    public void onSystemError(SystemEvent errorEvent);

    /**
     * This method is called when system warning event is recived by {@link SystemAlertClient}.
     * 
     * @param warningEvent
     *            warning event info
     */
    public void onSystemWarning(SystemEvent warningEvent);
}
