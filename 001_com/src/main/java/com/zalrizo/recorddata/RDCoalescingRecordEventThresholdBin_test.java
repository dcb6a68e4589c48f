/*
 * Stress test of RDCoalescingRecordEventThresholdBin that runs a publisher thread and two consumer
 * threads for about five seconds. The publisher keeps changing one working record, copies its
 * updated fields into a fresh record, and pushes that record's event into bin1. Each consumer pops
 * events from its own bin, clones them, copies fields through a scratch record and calls
 * RDRecordCheckSum.check on the result. The threads share the AtomicBoolean stop flag and the
 * IRDRecordContext. Every push and pop happens while holding the bin's own monitor.
 */
package com.zalrizo.recorddata;

import com.zalrizo.recorddata.util.RDRecordCheckSum;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.diagnostics.stats.CallStats;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class RDCoalescingRecordEventThresholdBin_test {
	private static final String recordConfigXml = "<RDCoalescingRecordEventThresholdBin\n"
			+ "isCloningEvents=\"true\"\n" + "startCoalescingThreshold=\"200\"\n" + "ignoreRDStateEvents=\"false\"\n"
			+ "ignoreRDEvents=\"false\"\n" + "ignoreRDInitialEvents=\"false\"\n" + "/>";

	/**
	 * Reads the class's .MetaData.xml resource beside it on the classpath; any failure prints the
	 * trace and halts the JVM with status 1, so callers never see a null context.
	 */
	private IRDRecordContext loadContext() {
		IRDRecordContext context = null;

		try {
			XMLData recordData = XMLData
					.valueOf(ResourceLoader.loadAsString(getClass().getName().replace('.', '/') + ".MetaData.xml"));
			context = RDRecordContextUtils.createContext(recordData);
		} catch (Exception ex) {
			ex.printStackTrace();
			Runtime.getRuntime().halt(1);
		}

		return context;
	}

	/**
	 * Builds an RDInternalRecord with a null constructor argument, bound to context index 0 of the
	 * given context.
	 */
	private static RDInternalRecord createRecord(IRDRecordContext context) {
		RDInternalRecord record = new RDInternalRecord(null);

		record.initialize(0, context);

		return record;
	}

	@SuppressWarnings({ "rawtypes", "unchecked", "serial" })
	@Test
	public void testConsistency() throws InterruptedException {
		AtomicBoolean stop = new AtomicBoolean(false);

		final RDCoalescingRecordEventThresholdBin<RDEvent> bin1 = new RDCoalescingRecordEventThresholdBin(
				XMLData.valueOf(recordConfigXml));
		final RDCoalescingRecordEventThresholdBin<RDEvent> bin2 = new RDCoalescingRecordEventThresholdBin(
				XMLData.valueOf(recordConfigXml));

		final IRDRecordContext context = loadContext();

		Thread consumer1 = new Consumer(context, bin1, stop);
		Thread consumer2 = new Consumer(context, bin2, stop);

		Thread publisher = new Thread("Publisher") {
			@Override
			public void run() {
				GlobalSystem.getLogFacility().info().write("Started");

				RDInternalRecord record = createRecord(context);
				ThreadLocalRandom rnd = ThreadLocalRandom.current();

				CallStats publishStats = new CallStats("published", 1);
				publishStats.enable();

				while (!stop.get()) {
					// Each pass changes one of two field groups, chosen at random. The price-like
					// value is an integer in [10000, 1000000) divided by 100.0, so 123456 becomes
					// 1234.56; the second field is 100 to 900 in steps of 100.
					if (rnd.nextBoolean()) {
						record.setDoubleFieldValue(1004, rnd.nextInt(10000, 1000000) / 100.0);
						record.setDoubleFieldValue(1005, rnd.nextInt(1, 10) * 100);
						record.setStringFieldValue(1133, rnd.nextBoolean() ? "ARCA" : "NYSE");
					} else {
						record.setDoubleFieldValue(1001, rnd.nextInt(10000, 1000000) / 100.0);
						record.setDoubleFieldValue(1002, rnd.nextInt(1, 10) * 100);
						record.setStringFieldValue(1134, rnd.nextBoolean() ? "ARCA" : "NYSE");
					}

					// The event comes from a fresh record on the same context, so each pushed
					// event has its own record instance. Clearing the update flags afterwards
					// means the next pass copies only that pass's changes.
					RDInternalRecord publishedRecord = createRecord(context);

					publishedRecord.initialize(record.getContextIndex(), record.getContext());
					record.copyUpdatedFields(publishedRecord, null);
					record.clearUpdateFlags();

					RDEvent event = publishedRecord.getEvent(0);

					RDRecordCheckSum.set((RDRecord) event.getRecord(), record);

					publishStats.start();
					// The consumer pops under the same bin monitor, so the bin is never accessed
					// by two threads at once; publishStats also counts time spent waiting for the
					// lock.
					synchronized (bin1) {
						bin1.push(event);
					}
					publishStats.end();
				}

				GlobalSystem.getLogFacility().info().write("Done");
			}
		};

		publisher.setDaemon(true);
		Value.getSupportedTypes();

		consumer1.start();
		consumer2.start();

		// Consumers start one second before the publisher.
		Thread.sleep(1000);

		publisher.start();

		Thread.sleep(5000);

		stop.set(true);

		// Every loop checks stop once per pass, so these joins return after each thread's current
		// pass.
		consumer1.join();
		consumer2.join();
		publisher.join();

		GlobalSystem.getLogFacility().info().write("Done");
	}

	/**
	 * Polling consumer; each instance owns one bin and one scratch record.
	 */
	static class Consumer extends Thread {
		private IRDRecordContext context;
		private final RDCoalescingRecordEventThresholdBin<RDEvent> bin;
		private AtomicBoolean stop;

		public Consumer(IRDRecordContext context, RDCoalescingRecordEventThresholdBin<RDEvent> bin,
				AtomicBoolean stop) {
			super("Consumer");
			this.context = context;
			this.bin = bin;
			this.stop = stop;
			setDaemon(true);
		}

		@Override
		public void run() {
			GlobalSystem.getLogFacility().info().write("Started");
			RDRecord record = createRecord(context);
			CallStats consumedStats = new CallStats("consumed", 1);
			consumedStats.enable();

			while (!stop.get()) {
				// Yielding 500 times slows each pass, so the publisher usually pushes several
				// events between pops.
				for (int i = 0; i < 500; i++) {
					Thread.yield();
				}
				RDEvent event;

				synchronized (bin) {
					event = bin.pop();
				}

				// pop gives null when nothing is waiting; the loop then rechecks stop.
				if (event == null) {
					continue;
				}

				RDEvent clone = (RDEvent) event.clone();

				consumedStats.start();
				// Copies the clone's fields into the scratch record and back, then checks the
				// cloned record.
				record.copyFieldsFromRecord(clone.getRecord(), false, false);
				clone.getRecord().copyFieldsFromRecord(record, false, false);
				RDRecordCheckSum.check((RDRecord) clone.getRecord());
				consumedStats.end();

			}

			GlobalSystem.getLogFacility().info().write("Done");
		}
	}
}
