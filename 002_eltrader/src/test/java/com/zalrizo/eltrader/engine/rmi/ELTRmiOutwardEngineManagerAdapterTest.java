/*
 * Checks that ELTRmiOutwardEngineManagerAdapter calls getProperties exactly twice when the remote
 * manager answers ping but fails on every other call. The remote manager is a dynamic proxy whose
 * reference is put into the adapter's XML config.
 */
package com.zalrizo.eltrader.engine.rmi;

import static org.junit.Assert.assertEquals;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.junit.Test;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.rmi.IRMIPingable;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.log.LogFacilityManager;
import com.zalrizo.util.xml.XMLData;

public class ELTRmiOutwardEngineManagerAdapterTest {

    /**
     * Static and never reset, so the count of 2 holds only while this class has one test.
     */
    static int getPropertiesCalls;

    /** Answers ping; getProperties and every other call throw RemoteException. */
    static class FailingManager implements InvocationHandler, Serializable {
        /**
         * The handler is Serializable, since a dynamic proxy can only be serialized together with
         * its handler.
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Ping returns null, so the manager looks reachable.
            if ("ping".equals(method.getName()))
                return null;
            if ("getProperties".equals(method.getName()))
                getPropertiesCalls++;
            throw new RemoteException("down");
        }
    }

    /** The lookup succeeds but getProperties keeps failing: connecting gives up after two tries. */
    @Test
    public void connectTriesGetPropertiesTwice() throws Exception {
        // The proxy implements both the manager and the pingable interfaces, so both kinds of call
        // reach FailingManager.
        Remote manager = (Remote) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IELTRmiEngineManager.class, IRMIPingable.class }, new FailingManager());
        XMLData config = XMLData.valueOf("<EngineManager name='m' reference='" + RMIUtilityFunctions.object_to_string(manager) + "'/>");
        ILogFacility log = ELTSystem.getLogFacility();
        // Swaps in a configured log facility for the adapter; the finally block restores the
        // previous one whatever happens.
        ELTSystem.setLogFacility(new LogFacilityManager.ConfiguredLogFacility());
        try {
            // The constructor does the connecting; a RuntimeException from it is expected and
            // ignored.
            new ELTRmiOutwardEngineManagerAdapter(config);
        } catch (RuntimeException e) {
            // no properties came, so the local cache cannot be filled
        } finally {
            ELTSystem.setLogFacility(log);
        }
        assertEquals(2, getPropertiesCalls);
    }
}
