/*
 * Exposes an existing IRDRecordFacility to remote clients over RMI: each remote method forwards
 * its arguments to the wrapped facility and hands back its result unchanged. Overloads that take
 * an index ignore it and call the name-only form, so they share that method's error handling.
 * Every failure is written to the global error log; RDException is rethrown as the same object,
 * and any other exception is wrapped in java.rmi.RemoteException. setRecord alone receives its
 * record as a string, which it decodes through a class filter before forwarding. The only instance
 * state is the facility given to the constructor.
 */
package com.zalrizo.recorddata.rmi;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacility;
import com.zalrizo.recorddata.RDException;
import com.zalrizo.recorddata.RDProviderInfo;
import com.zalrizo.recorddata.RDRecordContainer;
import com.zalrizo.recorddata.RDRecordListContainer;
import com.zalrizo.recorddata.RDRecordsContainer;
import com.zalrizo.rmi.RMIInwardAdapterBase;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IMiddlewareAdapter;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;

import java.io.ObjectInputFilter;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A rmi inward adapter which allows external client to use existing IRDRecordFacility using RMI.
 */
public class RDRmiRecordFacilityInwardAdapter extends RMIInwardAdapterBase implements IRDRmiRecordFacility, IMiddlewareAdapter
{
    /**
     * The facility is stored as given, with no null check, and every remote call below goes
     * through it; the configuration provider is used only to build the RMI base class.
     */
    public RDRmiRecordFacilityInwardAdapter(IInwardAdapterConfigProvider configProvider, IRDRecordFacility facility)
            throws java.rmi.RemoteException
    {
        // A call to super must be the first statement, so the plain inward provider is wrapped in
        // RMIInwardAdapterConfigProvider inline, inside the call itself.
        super(new RMIInwardAdapterConfigProvider(configProvider));

        this.facility = facility;
    }

    /**
     * Looks up one record by name through the facility; the two catch blocks below are the error
     * pattern repeated in every forwarding method of this class.
     */
    public IRDRecord getRecord(String name) throws java.rmi.RemoteException, RDException
    {
        try
        {
            return facility.getRecord(name);
        }
        catch( RDException e )
        {
            // RDException is caught ahead of the general handler, so it is logged and then
            // rethrown as the same object, keeping the checked type this method declares instead
            // of being wrapped.
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            // Anything else, including unchecked exceptions such as a NullPointerException from a
            // null facility, is logged and wrapped in a RemoteException whose message is
            // e.toString() and whose cause is e, so the client still receives a declared exception
            // type.
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * Same forwarding as getRecord(String), but through the facility's getRecordIfExist; what
     * comes back for an unknown name is decided entirely by the facility.
     */
    public IRDRecord getRecordIfExist(String name) throws java.rmi.RemoteException, RDException
    {
        try
        {
            return facility.getRecordIfExist(name);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }
    
    /**
     * Passes timeoutMSecs through untouched; the adapter adds no timeout of its own, so the remote
     * caller waits for as long as the facility's getRecords takes to return.
     */
    public IRDRecord [] getRecords(String [] nameList, long timeoutMSecs) throws java.rmi.RemoteException, RDException
    {
    	try
    	{
    		return facility.getRecords(nameList, timeoutMSecs);
    	}
    	catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * The index is not used: getRecord(7, "X") and getRecord(0, "X") both become getRecord("X"),
     * and that method does the logging and wrapping.
     */
    public IRDRecord getRecord(int index, String name) throws java.rmi.RemoteException, RDException
    {
        return getRecord(name);
    }

    /**
     * Untimed batch lookup; the array the facility builds is returned as is, with no copying or
     * checks here.
     */
    public IRDRecord [] getRecords(String [] nameList) throws java.rmi.RemoteException, RDException
    {
        try
        {
            return facility.getRecords(nameList);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * indexList is ignored, including its length, so index and name arrays of different sizes do
     * not fail here; only nameList reaches the facility.
     */
    public IRDRecord [] getRecords(int [] indexList, String [] nameList) throws java.rmi.RemoteException, RDException
    {
        return getRecords(nameList);
    }

    /**
     * value may be null, as the annotation allows, and is forwarded unchanged along with key.
     */
    public void setFacilityProperty(String key, @Nullable Object value) throws java.rmi.RemoteException, RDException
    {
        try
        {
            facility.setFacilityProperty(key, value);
        }
        catch (RDException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch (Exception e)
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * Returns whatever object the facility holds for key; the adapter does no conversion or type
     * check of its own.
     */
    public Object getFacilityProperty(String key) throws java.rmi.RemoteException, RDException
    {
        try
        {
            return facility.getFacilityProperty(key);
        }
        catch (RDException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch (Exception e)
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * Fetching the record and starting to listen happen in one facility call, so a client needs no
     * separate startListening round trip for the same name.
     */
    public RDRecordContainer getRecordAndStartListening(String name) throws java.rmi.RemoteException, RDException
    {
        try
        {
            return facility.getRecordAndStartListening(name);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * List form of getRecordAndStartListening; nameList goes to the facility in one call rather
     * than once per name.
     */
    public RDRecordListContainer getRecordsAndStartListening(String [] nameList) throws java.rmi.RemoteException, RDException
    {
        try
        {
            return facility.getRecordsAndStartListening(nameList);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * The index is ignored; the call reduces to getRecordAndStartListening(name).
     */
    public RDRecordContainer getRecordAndStartListening(int index, String name) throws java.rmi.RemoteException, RDException
    {
        return getRecordAndStartListening(name);
    }

    /**
     * The Set from the facility is returned directly; this adapter makes no copy of it.
     */
    public Set<String> getAllRecordNames() throws java.rmi.RemoteException, RDException
    {
        try
        {
            return facility.getAllRecordNames();
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * Starts listening on one record by name; the facility's result is void, so only an exception
     * tells the client that the call failed.
     */
    public void startListening(String recordName) throws java.rmi.RemoteException, RDException
    {
        try
        {
            facility.startListening(recordName);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * Forwards a resubscribe request for recordName to the facility, with the usual logging and
     * exception wrapping.
     */
    public void resubscribe(String recordName) throws java.rmi.RemoteException, RDException
    {
        try
        {
            facility.resubscribe(recordName);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * The index is ignored; the call reduces to startListening(name).
     */
    public void startListening(int index, String name) throws java.rmi.RemoteException, RDException
    {
        startListening(name);
    }

    /**
     * Unlike the other methods, the record arrives as a string and must be turned back into an
     * IRDRecord before the facility can store it.
     */
    public void setRecord(String record) throws java.rmi.RemoteException, RDException
    {
        // Decoding and the cast to IRDRecord happen before the try block, so any exception raised
        // here is neither logged nor wrapped by this method and reaches the caller as thrown.
        IRDRecord rec = (IRDRecord) UtilityFunctions.stringToObject(record, RECORD_FILTER);

        try
        {
            facility.setRecord(rec);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * Both names are passed to the facility as given; the adapter does not check them.
     */
    public void requestHandShakeResponse(String topicName, String recordName) throws java.rmi.RemoteException, RDException
    {
        try
        {
            facility.requestHandShakeResponse(topicName, recordName);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * The boolean comes straight from the facility; failures are reported through exceptions, not
     * through this value.
     */
    public boolean requestRecord(String recordName) throws java.rmi.RemoteException, RDException
    {
        try
        {
            return facility.requestRecord(recordName);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * The facility builds the boolean array; the adapter neither checks its length nor relates it
     * to recordNameList.
     */
    public boolean [] requestRecords(String [] recordNameList) throws java.rmi.RemoteException, RDException
    {
        try
        {
            return facility.requestRecords(recordNameList);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

	/**
	 * Takes a single root record name and returns the facility's RDRecordsContainer unchanged.
	 */
	public RDRecordsContainer getRecordsByRootRecordNameAndStartListening(String rootRecordName) throws java.rmi.RemoteException, RDException
    {
        try
        {
            return facility.getRecordsByRootRecordNameAndStartListening(rootRecordName);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * Toggles the facility's setting directly, so the change applies to every user of that
     * facility and not only to this remote client.
     */
    public void setSendingUpdatesToProxies(boolean enable) throws java.rmi.RemoteException, RDException
    {
       try
       {
           facility.setSendingUpdatesToProxies(enable);
       }
       catch( RDException e )
       {
           GlobalSystem.getLogFacility().error().write(e);
           throw e;
       }
       catch( Exception e )
       {
           GlobalSystem.getLogFacility().error().write(e);
           throw new java.rmi.RemoteException(e.toString(), e);
       }

    }

    /**
     * Reads back the value set through setSendingUpdatesToProxies, or by any other caller of the
     * facility.
     */
    public boolean isSendingUpdatesToProxies() throws java.rmi.RemoteException, RDException
    {
        try
        {
            return facility.isSendingUpdatesToProxies();
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * The level and both name arrays go to the facility unchanged; the adapter does not check
     * them.
     */
    public void setDiagnotiscsLevel(int level, String[] recordNames, String[] fieldNames) throws java.rmi.RemoteException, RDException
    {
        try
        {
            facility.setDiagnotiscsLevel(level, recordNames, fieldNames);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * Returns the facility's process handle string as is.
     */
    public String getProcessHandle() throws java.rmi.RemoteException, RDException
    {
        try
        {
            return facility.getProcessHandle();
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * commandArgs is passed through as the same Configurator received by this method; the adapter
     * does not read or alter it.
     */
    public void sendCommandToProviders(String[] names, String command, Configurator commandArgs) throws java.rmi.RemoteException, RDException
    {
        try
        {
            facility.sendCommandToProviders(names, command, commandArgs);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * Provider names come from the facility as one array, and the adapter does not filter them.
     */
    public String [] getProviderNames() throws java.rmi.RemoteException, RDException
    {
        try
        {
            return facility.getProviderNames();
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * Status of one provider as a string, exactly as the facility reports it.
     */
    public String getProviderStatus(String providerName) throws java.rmi.RemoteException, RDException
    {
        try
        {
            return facility.getProviderStatus(providerName);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * Extended status string, forwarded from the facility's getProviderStatusEx without change.
     */
    public String getProviderStatusEx(String providerName) throws java.rmi.RemoteException, RDException
    {
        try
        {
            return facility.getProviderStatusEx(providerName);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * Provider type as a long, returned as the facility gives it.
     */
    public long getProviderType(String providerName) throws java.rmi.RemoteException, RDException
    {
        try
        {
            return facility.getProviderType(providerName);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * Flags are returned as a plain Object, since their type is left to the facility.
     */
    public Object getProviderFlags(String providerName) throws java.rmi.RemoteException, RDException
    {
        try
        {
            return facility.getProviderFlags(providerName);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * Arguments are forwarded in the same order, property name first and then provider name; the
     * order of the throws clause changes nothing.
     */
    public Object getProviderProperty(String propertyName, String providerName) throws RDException, java.rmi.RemoteException
    {
        try
        {
            return facility.getProviderProperty(propertyName, providerName);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * Returns the facility's RDProviderInfo object for the named provider.
     */
    public RDProviderInfo getProviderInfo(String providerName) throws RDException, java.rmi.RemoteException
    {
        try
        {
            return facility.getProviderInfo(providerName);
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * The mode is the facility's own FacilityMode enum value, returned unchanged.
     */
    public IRDRecordFacility.FacilityMode getFacilityMode() throws java.rmi.RemoteException, RDException
    {
        try
        {
            return facility.getFacilityMode();
        }
        catch( RDException e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw e;
        }
        catch( Exception e )
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }
    }

    /**
     * Set once in the constructor and read by every forwarding method; if it is null, each call
     * logs and throws a RemoteException that wraps a NullPointerException.
     */
    private IRDRecordFacility facility;

    /**
     * The record string comes from the client, so it may create record classes only; they write their fields as
     * plain data (RDRmiRecordFacilityOutwardAdapter sends them with objectToString).
     */
    private static final ObjectInputFilter RECORD_FILTER =
            ObjectInputFilter.allowFilter(IRDRecord.class::isAssignableFrom, ObjectInputFilter.Status.REJECTED);
}
