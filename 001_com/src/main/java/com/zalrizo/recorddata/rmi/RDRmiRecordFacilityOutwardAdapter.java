/*
 * Exposes a record facility whose operations are each forwarded over RMI to a remote stub, so
 * callers use the same IRDRecordFacility interface as for a local facility. Each interface method
 * wraps its remote call in a Callable and hands it to invokeOverRMI. That method supplies the
 * stub, turns failures into RDException and retries once after a dropped connection. The
 * remoteFacility field is the shared state: connect fills it by lookup, and disconnect and any
 * RemoteException clear it. Because invokeOverRMI reconnects whenever it finds the field null,
 * callers do not have to call connect first.
 */
package com.zalrizo.recorddata.rmi;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacility;
import com.zalrizo.recorddata.RDAdapterException;
import com.zalrizo.recorddata.RDException;
import com.zalrizo.recorddata.RDProviderInfo;
import com.zalrizo.recorddata.RDRecordContainer;
import com.zalrizo.recorddata.RDRecordListContainer;
import com.zalrizo.recorddata.RDRecordsContainer;
import com.zalrizo.rmi.RMIOutwardAdapterBase;
import com.zalrizo.rmi.RMIOutwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.rmi.RemoteException;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

/**
 * A RMI Outward adapter for RDF.
 * 
 * To work correctly with RDF this adapter caches a remote stub of the RDF. In certain error conditions (remote
 * exceptions) this stub will be set to null. When one of the methods of the RDF are called, and this stub is null, then
 * it is first refreshed. The method then is executed on that stub. 
 * 
 */
public class RDRmiRecordFacilityOutwardAdapter extends RMIOutwardAdapterBase implements IRDRecordFacility {
    /**
     * Stub to use for that connection to RDF. This is set to null in case of remote exceptions. This is reinitialized 
     * to valid value when its used, if this is null. 
     */
    private IRDRmiRecordFacility remoteFacility;

    /**
     * Wraps the given provider in an RMIOutwardAdapterConfigProvider for the base class; no
     * connection is made here, only by an explicit connect or the first call through
     * invokeOverRMI.
     */
    public RDRmiRecordFacilityOutwardAdapter(IOutwardAdapterConfigProvider configProvider) {
        super(new RMIOutwardAdapterConfigProvider(configProvider));
    }

    @Override
    public void connect() throws CannotConnectException {
        // Replaces the stub with a fresh lookup result, passing this adapter itself to the lookup;
        // if the lookup throws CannotConnectException the assignment never happens and the field
        // keeps its old value. invokeOverRMI calls this whenever the stub is null.
        remoteFacility = (IRDRmiRecordFacility)RMIUtilityFunctions.lookup(this);
    }

    @Override
    public void disconnect() {
        // Only drops the cached stub, so a disconnected adapter still works: the next call through
        // invokeOverRMI looks the stub up again.
        remoteFacility = null;
    }
    
    @Override
    public String getStringReference() {
        // Reads the field directly instead of going through invokeOverRMI, so it never reconnects;
        // after disconnect or a RemoteException it converts whatever the field holds at that
        // moment, which may be null.
        return RMIUtilityFunctions.object_to_string(remoteFacility);
    }

    @Override
    public IRDRecord getRecord(final String name) throws RDException {
        // Parameters are final because the anonymous Callable captures them, the same pattern as
        // every forwarding method below; the callable reads remoteFacility only when it runs, so
        // it uses the stub invokeOverRMI has set up just before.
        return invokeOverRMI(new Callable<IRDRecord>() {
            @Override
            public IRDRecord call() throws Exception {
                return remoteFacility.getRecord(name);
            }
            
        });
    }

    @Override
    public IRDRecord getRecordIfExist(final String name) throws RDException {
        return invokeOverRMI(new Callable<IRDRecord>() {
            @Override
            public IRDRecord call() throws Exception {
                return remoteFacility.getRecordIfExist(name);
            }
            
        });
    }

    @Override
    public IRDRecord[] getRecords(final String[] names, final long timeoutInMillis) throws RDException {
        return invokeOverRMI(new Callable<IRDRecord[]>() {
            @Override
            public IRDRecord[] call() throws Exception {
                return remoteFacility.getRecords(names, timeoutInMillis);
            }
            
        });
    }

    @Override
    public IRDRecord[] getRecords(final String[] names) throws RDException {
        return invokeOverRMI(new Callable<IRDRecord[]>() {
            @Override
            public IRDRecord[] call() throws Exception {
                return remoteFacility.getRecords(names);
            }
            
        });
    }

    @Override
    public RDRecordContainer getRecordAndStartListening(final String name) throws RDException {
        return invokeOverRMI(new Callable<RDRecordContainer>() {
            @Override
            public RDRecordContainer call() throws Exception {
                return remoteFacility.getRecordAndStartListening(name);
            }
            
        });
    }
    
    @Override
    public RDRecordListContainer getRecordsAndStartListening(final String[] names) throws RDException {
        return invokeOverRMI(new Callable<RDRecordListContainer>() {
            @Override
            public RDRecordListContainer call() throws Exception {
                return remoteFacility.getRecordsAndStartListening(names);
            }
            
        });
    }

    @Override
    public Set<String> getAllRecordNames() throws RDException {
        return invokeOverRMI(new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return remoteFacility.getAllRecordNames();
            }
            
        });
    }

    @Override
    public void startListening(final String name) throws RDException {
        // A Void callable returns null only to satisfy the Callable contract, and the result of
        // invokeOverRMI is discarded here.
        invokeOverRMI(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                remoteFacility.startListening(name);
                return null;
            }
        });
    }

    @Override
    public void setRecord(final IRDRecord record) throws RDException {
        invokeOverRMI(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Unlike the other methods, which pass their arguments as given, this one turns
                // the record into a string with UtilityFunctions.objectToString, and that string
                // is what goes to the remote side.
                remoteFacility.setRecord(UtilityFunctions.objectToString(record));
                return null;
            }
        });
    }

    @Override
    public void requestHandShakeResponse(final String topicName, final String recordName) throws RDException {
        invokeOverRMI(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                remoteFacility.requestHandShakeResponse(topicName, recordName);
                return null;
            }
        });
    }

    @Override
    public boolean requestRecord(final String recordName) throws RDException {
        // The Boolean from invokeOverRMI is unboxed to the primitive return type, as also happens
        // with isSendingUpdatesToProxies and with the Long in getProviderType.
        return invokeOverRMI(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return remoteFacility.requestRecord(recordName);
            }
        });
    }

    @Override
    public boolean[] requestRecords(final String[] recordNames) throws RDException {
        return invokeOverRMI(new Callable<boolean[]>() {
            @Override
            public boolean[] call() throws Exception {
                return remoteFacility.requestRecords(recordNames);
            }
        });
    }

    @Override
    public RDRecordsContainer getRecordsByRootRecordNameAndStartListening(final String name) throws RDException {
        return invokeOverRMI(new Callable<RDRecordsContainer>() {
            @Override
            public RDRecordsContainer call() throws Exception {
                return remoteFacility.getRecordsByRootRecordNameAndStartListening(name);
            }
        });
    }

    @Override
    public void setSendingUpdatesToProxies(final boolean isSending) throws RDException {
        invokeOverRMI(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                remoteFacility.setSendingUpdatesToProxies(isSending);
                return null;
            }
        });
    }

    @Override
    public boolean isSendingUpdatesToProxies() throws RDException {
        return invokeOverRMI(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return remoteFacility.isSendingUpdatesToProxies();
            }
        });
    }

    @Override
    public void setDiagnotiscsLevel(final int level, final String[] recordNames, final String[] fieldNames) throws RDException {
        invokeOverRMI(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                remoteFacility.setDiagnotiscsLevel(level, recordNames, fieldNames);
                return null;
            }
        });
    }

    @Override
    public String getProcessHandle() throws RDException {
        return invokeOverRMI(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return remoteFacility.getProcessHandle();
            }
        });
    }

    @Override
    public void setFacilityProperty(final String property, @Nullable final Object value) throws RDException {
        invokeOverRMI(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                remoteFacility.setFacilityProperty(property, value);
                return null;
            }
        });
    }

    @Override
    public Object getFacilityProperty(final String propertyName) throws RDException {
        return invokeOverRMI(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return remoteFacility.getFacilityProperty(propertyName);
            }
        });
    }

    @Override
    public void sendCommandToProviders(final String[] providerNames, final String command, final Configurator commandProperties) throws RDException {
        invokeOverRMI(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                remoteFacility.sendCommandToProviders(providerNames, command, commandProperties);
                return null;
            }
        });
    }

    @Override
    public String[] getProviderNames() throws RDException {
        return invokeOverRMI(new Callable<String[]>() {
            @Override
            public String[] call() throws Exception {
                return remoteFacility.getProviderNames();
            }
        });
    }

    @Override
    public String getProviderStatus(final String providerName) throws RDException {
        return invokeOverRMI(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return remoteFacility.getProviderStatus(providerName);
            }
        });
    }

    @Override
    public String getProviderStatusEx(final String providerName) throws RDException {
        return invokeOverRMI(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return remoteFacility.getProviderStatusEx(providerName);
            }
        });
    }

    @Override
    public long getProviderType(final String providerName) throws RDException {
        return invokeOverRMI(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return remoteFacility.getProviderType(providerName);
            }
        });
    }

    @Override
    public FacilityMode getFacilityMode() throws RDException {
        return invokeOverRMI(new Callable<FacilityMode>() {
            @Override
            public FacilityMode call() throws Exception {
                return remoteFacility.getFacilityMode();
            }
        });
    }

    @Override
    public Object getProviderFlags(final String providerName) throws RDException {
        return invokeOverRMI(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return remoteFacility.getProviderFlags(providerName);
            }
        });
    }

    @Override
    public Object getProviderProperty(final String propertyName, final String providerName) throws RDException {
        return invokeOverRMI(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return remoteFacility.getProviderProperty(propertyName, providerName);
            }
        });
    }

    @Override
    public RDProviderInfo getProviderInfo(final String providerName) throws RDException {
        return invokeOverRMI(new Callable<RDProviderInfo>() {
            @Override
            public RDProviderInfo call() throws Exception {
                return remoteFacility.getProviderInfo(providerName);
            }
        });
    }
    
    /**
     * Passes an RDException through unchanged so errors raised by the remote facility keep their
     * type; anything else, a RemoteException included, is wrapped by
     * createServerInteractionException. The exception is returned for the caller to throw, not
     * thrown here.
     */
    private static RDException toRDException(Exception e) throws RDException {
        if (!(e instanceof RDException)) {
            return RDAdapterException.createServerInteractionException(e);
        }

        return (RDException)e;
    }

    @Override
    public void resubscribe(final String sessionId) throws RDException {
        invokeOverRMI(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                remoteFacility.resubscribe(sessionId);
                return null;
            }
        });
    }
    
    /**
     * If failed, it first tries to re lookup the stub, then the callable is run again
     */
    protected <T> T invokeOverRMI(Callable<T> callable) throws RDException {
        // The attempt budget is two, and a lookup made during this call uses one of them. If the
        // stub is non-null on entry, a RemoteException clears it, logs a warning, reconnects and
        // retries once. If the stub was null on entry, the first attempt has already used the
        // budget, so a RemoteException is thrown at once.
        try {
            int i = 0;
            // Trace with a cached stub: i=0, the call fails and i becomes 1, so a warning is
            // logged; the next pass finds the stub null, connects and sets i=2, then calls again
            // and either returns or fails with i=3 and throws. Either way the loop never exits
            // normally.
            while (i < 2) {
                if (null == remoteFacility) {
                    connect();
                    // Counting the lookup here is what limits a call that starts with no stub to a
                    // single remote attempt.
                    i++;
                }
                try {
                    return callable.call();
                } catch (RemoteException e) {
                    // Cleared before the budget check, so even when this invocation gives up, the
                    // next one looks up a new stub.
                    remoteFacility = null;
                    if (++i > 1) {
                        throw toRDException(e);
                    }
                    // The warning is logged only when a retry follows; the final failure is
                    // reported through the thrown exception instead.
                    GlobalSystem.getLogFacility().warning().write(
                            2, 
                            new Object[] {"Connection to remote RDF has dropped, attempting to reconnect: ",
                            e.getMessage()}
                    );
                } catch (Exception e) {
                    // Any other failure is not retried and does not clear the stub, including an
                    // RDException raised by the remote facility.
                    throw toRDException(e);
                }
            }
            
            //an exception should have been thrown before this is executed, so this is just to make the compiler happy
            return null;
        } catch (CannotConnectException e) {
            // A failed lookup on either attempt becomes a not-connected error rather than a server
            // interaction error, and the CannotConnectException itself is not passed on as the
            // cause.
            throw RDAdapterException.createNotConnectedException();
        }
    }
    
}
