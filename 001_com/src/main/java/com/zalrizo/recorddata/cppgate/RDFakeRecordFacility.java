/*
 * Fake record facility for driving a provider in tests. Records are created on demand and never
 * kept, and recordChanged counts updates in processedCount for the speed measurement. The other
 * methods either log their call when logging is on or return fixed answers such as true, empty
 * sets, null or "connected". No state links one call to the next except that counter.
 */
package com.zalrizo.recorddata.cppgate;

import com.zalrizo.recorddata.IRDPropertyListener;
import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordCleaner;
import com.zalrizo.recorddata.IRDRecordContext;
import com.zalrizo.recorddata.IRDRecordFacility;
import com.zalrizo.recorddata.IRDRecordFacilityForProvider;
import com.zalrizo.recorddata.RDException;
import com.zalrizo.recorddata.RDProvider;
import com.zalrizo.recorddata.RDProviderInfo;
import com.zalrizo.recorddata.RDRecord;
import com.zalrizo.recorddata.RDRecordContainer;
import com.zalrizo.recorddata.RDRecordListContainer;
import com.zalrizo.recorddata.RDRecordsContainer;
import com.zalrizo.recorddata.event.RDFeedEvent;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.xml.XMLData;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Used for tests and performance measurements. Does not anything in fact.
 */
public class RDFakeRecordFacility implements IRDRecordFacilityForProvider {
	/**
	 * Incremented by recordChanged and read by the speed test before and after its sleep; it only
	 * grows.
	 */
	private int processedCount = 0;
	private boolean logging;

	public RDFakeRecordFacility(boolean logging) {
		super();
		this.logging = logging;
	}

	/**
	 * Every name is accepted for every provider, so no record is filtered out.
	 */
	@Override
	public boolean isRecordForProvider(String recordName, String providerName) {
		return true;
	}

	/**
	 * Each record serves as its own lock, so callers locking on different records never contend.
	 */
	@Override
	public Object getLockObjForRecord(IRDRecord rec) {
		return rec;
	}

	/**
	 * Nothing is built unless logging is on, which keeps the per-update cost low during speed
	 * runs; a null record prints as "(null)".
	 */
	private void log(String method, IRDRecord rec) {
		if (this.logging) {
			StringBuffer sb = new StringBuffer();
			sb.append("RDFakeRecordFacility::").append(method).append(": record=");
			sb.append(rec == null ? "(null)" : rec.toString());
			System.out.println(sb);
		}
	}

	/**
	 * The no-argument form turns logging on, unlike the speed test, which passes false.
	 */
	public RDFakeRecordFacility() {
		this(true);
	}

	/**
	 * A new record is made on every call and not stored, so asking twice for the same name gives
	 * two distinct objects.
	 */
	private static IRDRecord createRecord(String strRecord) {
		IRDRecord record = new RDRecord();
		record.setName(strRecord);
		return record;
	}

	private static IRDRecord createRecordWithParent(String strRecord, String strParent) {
		IRDRecord record = createRecord(strRecord);
		record.setParentRecordName(strParent);
		return record;
	}

	/**
	 * The only place the counter moves: each call adds one, whatever record is passed, after the
	 * optional log line.
	 */
	@Override
	public void recordChanged(IRDRecord rec) {
		log("recordChanged", rec);
		++this.processedCount;
	}

	int getProcessedCount() {
		return this.processedCount;
	}

	/**
	 * The field setters ignore the field id and value and only log the record.
	 */
	public void setCharFieldValue(int nFieldID, char nValue, IRDRecord rec) {
		log("setCharFieldValue", rec);
	}

	public void setIntFieldValue(int nFieldID, int nValue, IRDRecord rec) {
		log("setIntFieldValue", rec);
	}

	public void setLongFieldValue(int nFieldID, long nValue, IRDRecord rec) {
		log("setLongFieldValue", rec);
	}

	public void setFloatFieldValue(int nFieldID, float nValue, IRDRecord rec) {
		log("setFloatFieldValue", rec);
	}

	public void setDoubleFieldValue(int nFieldID, double nValue, IRDRecord rec) {
		log("setDoubleFieldValue", rec);
	}

	public void setStringFieldValue(int nFieldID, String value, IRDRecord rec) {
		log("setStringFieldValue", rec);
	}

	public void setXMLDataFieldValue(int nFieldID, XMLData value, IRDRecord rec) {
		log("setXMLDataFieldValue", rec);
	}

	public void setObjectFieldValue(int fieldID, Object value, IRDRecord rec) {
		log("setObjectFieldValue", rec);
	}

	/**
	 * The provider name becomes the new record's parent name; for example ("A", "P") yields record
	 * A with parent P.
	 */
	@Override
	public IRDRecord getRecordForPublishing(String strRecordName,
			String strProviderName) {
		IRDRecord record = createRecordWithParent(strRecordName, strProviderName);
		log("getRecordForPublishing", record);
		return record;
	}

	@Override
	public IRDRecord getRecord(String strRecordName) throws RDException {
		IRDRecord record = createRecord(strRecordName);
		log("getRecord", record);
		return record;
	}

	/**
	 * Reports every record as absent, although getRecord would create one for the same name.
	 */
	@Override
	public IRDRecord getRecordIfExist(String recordName) throws RDException {
		return null;
	}

	/**
	 * Only the first name is used, so the result always has one element; an empty names array
	 * throws ArrayIndexOutOfBoundsException. The timeout only appears in the log text.
	 */
	@Override
	public IRDRecord[] getRecords(String[] names, long timeout)
			throws RDException {
		log("getRecords(" + timeout + ")", null);
		return new IRDRecord[] { createRecord(names[0]) };
	}

	@Override
	public IRDRecord[] getRecords(String[] names) throws RDException {
		log("getRecords", null);
		return new IRDRecord[] { createRecord(names[0]) };
	}

	/**
	 * The listening variants return null instead of a container, and startListening only logs.
	 */
	@Override
	public RDRecordContainer getRecordAndStartListening(String strRecordName)
			throws RDException {
		return null;
	}

	@Override
	public RDRecordListContainer getRecordsAndStartListening(String[] names)
			throws RDException {
		return null;
	}

	@Override
	public void startListening(String strRecordName) throws RDException {
		log("startListening", null);
	}

	@Override
	public void setRecord(IRDRecord rec) throws RDException {
		log("setRecord", rec);
	}

	@Override
	public void requestHandShakeResponse(String strTopicName,
			String strRecord) throws RDException {
		log("requestHandShakeResponse(\"" + strTopicName + "\", \"" + strRecord + "\"", null);
	}

	/**
	 * Every request reports success without fetching anything.
	 */
	@Override
	public boolean requestRecord(String strRecord) throws RDException {
		log("requestRecord(\"" + strRecord + "\"", null);
		return true;
	}

	/**
	 * The result has one true per requested name, so three names give {true, true, true}.
	 */
	@Override
	public boolean[] requestRecords(String[] strRecords) throws RDException {
		log("requestRecords(" + Arrays.toString(strRecords) + "", null);
		boolean[] b = new boolean[strRecords.length];
		Arrays.fill(b, true);
		return b;
	}

	@Override
	public RDRecordsContainer getRecordsByRootRecordNameAndStartListening(
			String strRecordName) throws RDException {
		return null;
	}

	/**
	 * Both name queries return the shared immutable empty set, so callers cannot add to it.
	 */
	@Override
	public Set<String> getAllRecordNames() {
		return Collections.emptySet();
	}

	@Override
	public Set<String> getRecordNamesForProvider(RDProvider provider,
			boolean namesForSubscription) {
		return Collections.emptySet();
	}

	@Override
	public void setSendingUpdatesToProxies(boolean sendingUpdatesToProxies)
			throws RDException {
	}

	@Override
	public boolean isSendingUpdatesToProxies() throws RDException {
		return false;
	}

	@Override
	public void setDiagnotiscsLevel(int arg0, String[] arg1, String[] arg2)
			throws RDException {
	}

	@Override
	public int getDiagnosticsLevel() {
		return 0;
	}

	@Override
	public void addPropertyListener(IRDPropertyListener listener) {
	}

	@Override
	public void removePropertyListener(IRDPropertyListener listener) {
	}

	@Override
	public void setFacilityProperty(String name, @Nullable Object value)
			throws RDException {
	}

	@Override
	public Object getFacilityProperty(String name) throws RDException {
		return null;
	}

	@Override
	public String getProcessHandle() throws RDException {
		return null;
	}

	@Override
	public void onProviderFailure(RDProvider provider) {
	}

	@Override
	public void fireRDEvent(RDFeedEvent e) {
	}

	/**
	 * Printing on finalize shows in the test output when the facility is collected, for example
	 * after the final gc call.
	 */
	@Override
	protected void finalize() {
		System.out.println("RDFakeRecordFacility::finalize()\n");
	}

	@Override
	public void sendCommandToProviders(String[] providerName, String cmd,
			Configurator config) throws RDException {
	}

	@Override
	public String[] getProviderNames() throws RDException {
		return null;
	}

	/**
	 * Status queries report "connected" for any name, whether or not it names a provider.
	 */
	@Override
	public String getProviderStatus(String name) throws RDException {
		return "connected";
	}

	@Override
	public String getProviderStatusEx(String name) throws RDException {
		return "connected";
	}

	/**
	 * A type of -1 and the L2 mode below are fixed answers, independent of the name passed.
	 */
	@Override
	public long getProviderType(String name) throws RDException {
		return -1;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public IRDRecordFacility.FacilityMode getFacilityMode() throws RDException {
		return IRDRecordFacility.FacilityMode.L2;
	}

	@Override
	public IRDRecordContext getContext() {
		return null;
	}

	@Override
	public synchronized IRDRecordCleaner getCustomRecordCleaner() {
		return null;
	}

	@Override
	public Object getProviderFlags(String providerName) throws RDException {
		return null;
	}

	@Override
	public Object getProviderProperty(String propertyName, String providerName)
			throws RDException {
		return null;
	}

	@Override
	public RDProviderInfo getProviderInfo(String providerName)
			throws RDException {
		return null;
	}

	@Override
	public void resubscribe(String providerName) {
	}
}
