/*
 * Declares the remote operations through which a record facility is reached over Java RMI. They
 * cover looking up records by name or by index and name, registering for updates, requesting and
 * setting records, switching update forwarding to proxies, diagnostics, and querying or commanding
 * providers. Every method declares java.rmi.RemoteException, as RMI requires of methods on a
 * Remote interface, alongside RDException for facility errors. The methods documented as proxies
 * take their meaning from the same-named IRDRecordFacility methods.
 */
package com.zalrizo.recorddata.rmi;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacility;
import com.zalrizo.recorddata.RDException;
import com.zalrizo.recorddata.RDProviderInfo;
import com.zalrizo.recorddata.RDRecordContainer;
import com.zalrizo.recorddata.RDRecordListContainer;
import com.zalrizo.recorddata.RDRecordsContainer;
import com.zalrizo.util.Configurator;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * Rmi inward adapter interface for a remote sequential record data facility.
 */
public interface IRDRmiRecordFacility extends java.rmi.Remote
{
	IRDRecord getRecord (String name) throws java.rmi.RemoteException, RDException;

	IRDRecord getRecordIfExist (String name) throws java.rmi.RemoteException, RDException;
	
	IRDRecord [] getRecords (String [] nameArray, long timeoutMSecs) throws java.rmi.RemoteException, RDException;

    /**
     * Identifies a record by an index together with its name; the same index-and-name pairing
     * recurs in the array lookup, the listening lookup and startListening.
     */
    IRDRecord getRecord (int index, String name) throws java.rmi.RemoteException, RDException;

	IRDRecord [] getRecords (String [] nameArray) throws java.rmi.RemoteException, RDException;

	/**
	 * Takes an index array and a name array side by side, the batch counterpart of the single
	 * index-and-name overload.
	 */
	IRDRecord [] getRecords (int [] indexArray, String [] nameArray) throws java.rmi.RemoteException, RDException;

	/**
	 * Returns an RDRecordContainer rather than a bare IRDRecord, and joins the lookup with update
	 * registration in one remote call.
	 */
	RDRecordContainer getRecordAndStartListening (String name) throws java.rmi.RemoteException, RDException;

	RDRecordListContainer getRecordsAndStartListening (String [] nameArray) throws java.rmi.RemoteException, RDException;

    RDRecordContainer getRecordAndStartListening (int index, String name) throws java.rmi.RemoteException, RDException;

	/**
	 * Returned as a Set, so each record name appears at most once.
	 */
	Set<String> getAllRecordNames () throws java.rmi.RemoteException, RDException;

	void startListening(String recordName) throws java.rmi.RemoteException, RDException;

	void startListening(int index, String name) throws java.rmi.RemoteException, RDException;

	void setRecord (String record) throws java.rmi.RemoteException, RDException;

	void requestHandShakeResponse (String topicName, String recordName) throws java.rmi.RemoteException, RDException;

	boolean requestRecord (String recordName) throws java.rmi.RemoteException, RDException;

	/**
	 * Batch form of requestRecord that returns one boolean result array for the given name list.
	 */
	boolean [] requestRecords (String [] recordNameList) throws java.rmi.RemoteException, RDException;
	
	RDRecordsContainer getRecordsByRootRecordNameAndStartListening(String rootRecordName)throws java.rmi.RemoteException, RDException;
    
    /**
     * Sets the flag that isSendingUpdatesToProxies reads back.
     */
    void setSendingUpdatesToProxies(boolean enable) throws java.rmi.RemoteException, RDException;
    
    boolean isSendingUpdatesToProxies() throws java.rmi.RemoteException, RDException;

    /**
     * Takes a level plus record and field name arrays that select what the level applies to.
     */
    void setDiagnotiscsLevel(int level, String[] recordNames, String[] fieldNames) throws java.rmi.RemoteException, RDException;

    String getProcessHandle() throws java.rmi.RemoteException, RDException;

    /**
     * A proxy for {@link IRDRecordFacility#setFacilityProperty(String, Object)}.
     */
    void setFacilityProperty(String key, @Nullable Object value) throws java.rmi.RemoteException, RDException;

    /**
     * A proxy for {@link IRDRecordFacility#getFacilityProperty(String)}.
     */
    Object getFacilityProperty(String key) throws java.rmi.RemoteException, RDException;

    /**
     * A proxy for {@link IRDRecordFacility#sendCommandToProviders(String[], String, Configurator)}.
     */
    void sendCommandToProviders(String[] names, String command, Configurator commandArgs) throws java.rmi.RemoteException, RDException;

    /**
     * A proxy for {@link IRDRecordFacility#getProviderNames()}.
     */
    String [] getProviderNames() throws java.rmi.RemoteException, RDException;

    /**
     * A proxy for {@link IRDRecordFacility#getProviderStatus(String)}.
     */
    String getProviderStatus(String providerName) throws java.rmi.RemoteException, RDException;

    /**
     * A proxy for {@link IRDRecordFacility#getProviderStatusEx(String)}.
     */
    String getProviderStatusEx(String providerName) throws java.rmi.RemoteException, RDException;

    /**
     * A proxy for {@link IRDRecordFacility#getProviderType(String)}.
     */
    long getProviderType(String providerName) throws java.rmi.RemoteException, RDException;

    /**
     * A proxy for {@link IRDRecordFacility#getFacilityMode()}.
     */
    IRDRecordFacility.FacilityMode getFacilityMode() throws java.rmi.RemoteException, RDException;

    /**
     * A proxy for {@link IRDRecordFacility#getProviderFlags(String)}.
     */
    Object getProviderFlags(String providerName) throws java.rmi.RemoteException, RDException;

    /**
     * A proxy for {@link IRDRecordFacility#getProviderProperty(String, String)}.
     */
    Object getProviderProperty(String propertyName, String providerName) throws java.rmi.RemoteException, RDException;

    RDProviderInfo getProviderInfo(String providerName) throws java.rmi.RemoteException, RDException;

    /**
     * A proxy for {@link IRDRecordFacility#resubscribe(String)}.
     */
    void resubscribe(String recordName) throws java.rmi.RemoteException, RDException;
}
