/*
 * Measures how fast a native provider delivers record updates. main builds the test, and
 * testWrapper loads the provider from a library name. The provider is handed a fake facility
 * through reflection and a batch of records is subscribed. The facility's update count is sampled
 * across a fixed sleep, then the records are unsubscribed, the provider is uninitialized and the
 * total is printed. The facility is set before any subscribe call, and the unsubscribe calls reuse
 * the same generated record names.
 */
package com.zalrizo.recorddata.cppgate;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacilityForProvider;
import com.zalrizo.util.DecimalFormat;

import java.lang.reflect.Method;

public class RDCppTest {
	public static void main(String[] args) {
		System.out.println("Starting test");
		try {
			RDCppTest test = new RDCppTest();
			test.testWrapper();
		}
		catch (Exception e) {
			System.out.println("Exception while executing test: " + e);
			e.printStackTrace();
		}
	}
	
	private RDCppProvider       provider;
	private IRDRecordFacilityForProvider facility;
	
	private void pause(int time) {
		System.out.println("sleeping for " + (time / 1000.0) + " sec.");
		try {
			Thread.sleep(time);
		}
		catch (InterruptedException e) {
			System.out.println("sleep interrupted: " + e);
			e.printStackTrace();
		}
		System.out.println("waking up");
	}
	
	/**
	 * Test records processing speed
	 */
	protected void testWrapper() throws Exception {
		//define provider name to be used
		String libraryName = System.getProperty("RDCppProvider.library");
		// An unset or empty system property falls back to a default library name, with a different
		// default on Windows.
		if ((libraryName == null) || (libraryName.length() == 0)) {
			libraryName = "recorddata";
			if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
				//On windows compiled lib is suffixed with "_vs71"
				//trying to use it by default
				libraryName = "recorddata_vs71";
				
			}
		}
		
		//create provider
		provider = new RDCppProvider(libraryName, "createProvider", "dummy_provider", null);
		
		//create fake facility
		RDFakeRecordFacility fakeFaculity = new RDFakeRecordFacility(false);
		
		//go
		test(provider, fakeFaculity);
		
		//and cleanup
		System.out.println("trying cleanup");
		// Uninitialize runs after test has unsubscribed every record; the gc call then gives
		// finalizers, such as container release, a chance to run before the final count is
		// printed.
		provider.uninitialize();
				
		System.gc();
		System.err.println("records processed: " + fakeFaculity.getProcessedCount());
		
		System.out.println("--- done ---");
	}
	
	protected void test(RDCppProvider provider, RDFakeRecordFacility facility) throws Exception {
		//test initialization
		provider.setPropertiesResource("Very important information for the dummy provider");
		// getDeclaredMethod finds only methods declared by the runtime class itself, and
		// setAccessible lets the test call setRecordFacility whatever its access modifier.
		Method setFacility = provider.getClass().getDeclaredMethod("setRecordFacility", IRDRecordFacilityForProvider.class);
		setFacility.setAccessible(true);
		setFacility.invoke(provider, facility);
		
		//when facility is set, emulating requests from "application" with 1000 records
		int recordCount = 1000;
		for (int i = 0; i < recordCount; ++i) {
			subscribeRecord("IBM" + i, facility, provider);
		}
		
		int timeToRun = 10000;
		long startTime = System.currentTimeMillis();
		// The count is sampled after all subscriptions are made, so updates that arrive during the
		// subscribe loop are left out of the rate.
		int startProcessedCount = facility.getProcessedCount();
		//let the provider send updates
		Thread.sleep(timeToRun);
		int endProcessedCount = facility.getProcessedCount();
		long endTime = System.currentTimeMillis();
		
		//report tps
		double speed = (endProcessedCount - startProcessedCount) * 1.0 / (endTime - startTime);
		DecimalFormat df = new DecimalFormat("#0.###");
		System.err.println("Pure processing speed: " + df.format(speed) + " kUpdates/sec" +
				" [" + (endProcessedCount - startProcessedCount) + " updates per " + df.format((endTime - startTime) / 1000.0) + " sec.]");

		//cleanup
		Thread.sleep(1000);
		System.out.println("unsubscribing from data source...");
		for (int i = 0; i < recordCount; ++i) {
			unsubscribeRecord("IBM" + i, provider);
		}				
		System.out.println("unsubscribing done...");
	}

	private void subscribeRecord(String sRecord, IRDRecordFacilityForProvider facility, RDCppProvider provider) throws Exception {
		// The fake facility builds a fresh record for each name, and the provider's subscribe is
		// found and invoked reflectively, in the same way as setRecordFacility.
		IRDRecord record = facility.getRecord(sRecord);
		Method subscribe = provider.getClass().getDeclaredMethod("subscribe", IRDRecord.class);
		subscribe.setAccessible(true);
		subscribe.invoke(provider, record);
	}
	
	private void unsubscribeRecord(String sRecord, RDCppProvider provider) throws Exception {
		Method subscribe = provider.getClass().getDeclaredMethod("unsubscribe", String.class);
		subscribe.setAccessible(true);
		subscribe.invoke(provider, sRecord);
	}
}
