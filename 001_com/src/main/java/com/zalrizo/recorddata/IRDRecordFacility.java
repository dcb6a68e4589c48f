/*
 * Central record-data service. It fetches records by name, singly or in batches with an optional
 * timeout, and starts listening for their updates. It requests records and handshakes and toggles
 * update sending to proxies. It exposes providers by name for status, flags, properties, info,
 * commands and resubscription. Every method declares RDException.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.Configurator;

import java.util.Set;

import javax.annotation.Nullable;

public interface IRDRecordFacility {
	/**
	 * The levels are ordered from 0 to 2, so callers compare with >=, as DummyRDProvider does
	 * against MEDIUM_DIAGNOSTICS_LEVEL.
	 */
	int MIN_DIAGNOSTICS_LEVEL = 0;
	int MEDIUM_DIAGNOSTICS_LEVEL = 1;
	int MAX_DIAGNOSTICS_LEVEL = 2;

	long DEFAULT_REMOTE_RECORD_TIMEOUT = -1;

	/**
	 * The modes are L1, L2 and NBBO, read back through getFacilityMode.
	 */
	public enum FacilityMode {
		L1,
		L2,
		NBBO
	}

	IRDRecord getRecord(String pRecordName) throws RDException;

	IRDRecord getRecordIfExist(String pRecordName) throws RDException;

	IRDRecord[] getRecords(String[] pRecordNames, long pTimeoutInMillis) throws RDException;

	IRDRecord[] getRecords(String[] pRecordNames) throws RDException;

	/**
	 * Returns the current record in a container and starts listening for its updates; the list
	 * variant does this for several names.
	 */
	RDRecordContainer getRecordAndStartListening(String pRecordName) throws RDException;

	RDRecordListContainer getRecordsAndStartListening(String[] pRecordNames) throws RDException;

	Set<String> getAllRecordNames() throws RDException;

	public void startListening(String pRecordName) throws RDException;

	void setRecord(IRDRecord pRecord) throws RDException;

	void requestHandShakeResponse(String pTopicName, String pRecordName) throws RDException;

	boolean requestRecord(String pRecordName) throws RDException;

	boolean[] requestRecords(String[] pRecordNames) throws RDException;

	RDRecordsContainer getRecordsByRootRecordNameAndStartListening(String pRootRecordName) throws RDException;

	void setSendingUpdatesToProxies(boolean pSend) throws RDException;

	boolean isSendingUpdatesToProxies() throws RDException;

	void setDiagnotiscsLevel(int pLevel, String[] pRecordNames, String[] pFieldNames) throws RDException;

	String getProcessHandle() throws RDException;

	void setFacilityProperty(String pName, @Nullable Object pValue) throws RDException;

	Object getFacilityProperty(String pName) throws RDException;

	void sendCommandToProviders(String[] pProviderNames, String pCommand, Configurator pProperties) throws RDException;

	String[] getProviderNames() throws RDException;

	String getProviderStatus( String pProviderName) throws RDException;

	String getProviderStatusEx( String pProviderName) throws RDException;

	@Deprecated
	long getProviderType( String pProviderName) throws RDException;

	FacilityMode getFacilityMode() throws RDException;

	Object getProviderFlags(String pName) throws RDException;

	Object getProviderProperty(String pProperty, String pProviderName) throws RDException;

	RDProviderInfo getProviderInfo(String pProviderName) throws RDException;

	public void resubscribe(String pRecordName) throws RDException;
}
