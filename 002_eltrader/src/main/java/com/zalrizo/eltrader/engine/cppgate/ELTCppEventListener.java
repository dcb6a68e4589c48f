package com.zalrizo.eltrader.engine.cppgate;

import com.zalrizo.eltrader.engine.esevent.ELTAdminMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTAppMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionStateEvent;
import com.zalrizo.util.IEventListener;

/**
 * The class is a wrapper of the native code where the most intelligence
 * lays in native functions. Do not change!
 */
class ELTCppEventListener
        implements IEventListener {

    // handle of the native peer; 0 means no peer is attached.
    private long nativeHandle;


    public ELTCppEventListener(long handle) {
        nativeHandle = handle;
    }

    /**
     * Synchronized with setNativeHandle so an event never reaches the native side through a handle
     * that is being replaced.
     */
    public synchronized void onEvent(Object eventData) {
        // A zero handle means no peer is attached, so events are silently dropped.
        if (nativeHandle != 0) {

            // Event types other than these three are ignored.
            if (eventData instanceof ELTAdminMessageEvent)
                nativeOnAdminEvent(nativeHandle, eventData);
            else if (eventData instanceof ELTAppMessageEvent)
                nativeOnAppEvent(nativeHandle, eventData);
            else if (eventData instanceof ELTConnectionStateEvent)
                nativeOnStateEvent(nativeHandle, eventData);
        }
    }

    /**
     * Setting the handle to 0 detaches the native peer; later events are then discarded.
     */
    protected synchronized void setNativeHandle(long newHandle) {
        nativeHandle = newHandle;
    }

    protected native void nativeOnAdminEvent(long handle, Object eventData);

    protected native void nativeOnAppEvent(long handle, Object eventData);

    protected native void nativeOnStateEvent(long handle, Object eventData);

}
