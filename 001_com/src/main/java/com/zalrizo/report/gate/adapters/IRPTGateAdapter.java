package com.zalrizo.report.gate.adapters;

import com.zalrizo.report.gate.IRPTEventStringListener;
import com.zalrizo.util.IMiddlewareAdapter;

/**
 * A middleware adapter that feeds event strings into the gate; getType identifies the kind of
 * adapter.
 */
public interface IRPTGateAdapter extends IMiddlewareAdapter {

    public Object getType();
    
    /**
     * Initializes the adapter.
     * 
     * @throws RPTGateAdapterInitializationException in case of any initialization errors
     */
    public void initialize(IRPTGateAdapterConfigProvider configProvider) throws RPTGateAdapterInitializationException;

    /**
     * 
     * @throws RPTGateAdapterInitializationException in case of any uninitialization errors
     */
    public void uninitialize() throws RPTGateAdapterInitializationException;

    /**
     * Unregisters the specified listener.
     * 
     * @param listener listener
     */
    public void unregisterListener(IRPTEventStringListener listener);

}
