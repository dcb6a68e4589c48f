/*
 * Creates RMI adapters for component operators: outward ones that wrap a remote stub as a local
 * IComponentOperator, and inward ones that export a local operator, cached so each operator object
 * gets one.
 */
package com.zalrizo.appadmin.rmi;

import com.zalrizo.appadmin.IComponentOperator;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.IMiddlewareAdapter;

import java.util.HashMap;
import java.util.Map;

class RMIComponentOperatorAdapterFactory {
    public RMIComponentOperatorAdapterFactory() {
    }

    public IComponentOperator createOutwardRmiAdapter(IRMIComponentOperator rmiComponentOperator) throws CannotConnectException {
        RMIOutwardComponentOperatorAdapter ret = new RMIOutwardComponentOperatorAdapter(rmiComponentOperator);
        ret.connect();
        return ret;
    }

    public synchronized RMIInwardComponentOperatorAdapter createInwardRmiAdapter(IComponentOperator componentOperator) throws CannotConnectException {
        // The map is keyed by the operator itself through its equals and hashCode, and
        // synchronization stops two concurrent misses from exporting two adapters for one
        // operator. An adapter is stored only after connect() succeeds, so a failure leaves no
        // entry and the next call retries.
        RMIInwardComponentOperatorAdapter ret = (RMIInwardComponentOperatorAdapter)operatorAdapters.get(componentOperator);
        if(ret == null) {
            ret = new RMIInwardComponentOperatorAdapter(componentOperator);
            ret.connect();
            operatorAdapters.put(componentOperator, ret);
        }

        return ret;
    }

    public void destroyInwardAdapter(IComponentOperator operator) {
    }
    public void destroyInwardAdapter(IMiddlewareAdapter adapter) {
    }

    private Map operatorAdapters = new HashMap();
}
