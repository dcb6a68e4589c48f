/*
 * Checks that an ELTBrokerSimulator configured with instructionFillIntervalMillis 0 creates its
 * order processor without a timer task.
 */
package com.zalrizo.eltrader.engine.test;

import static org.junit.Assert.assertNull;

import com.zalrizo.eltrader.engine.ELTEngineUtilTest;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ELTBrokerSimulatorTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		ELTEngineUtilTest.initializeBehindLicenceCheck("BrokerSimulatorTest", null);
	}

	@AfterClass
	public static void tearDown()
	{
		GlobalSystem.uninitialize();
	}

	@Test
	public void configuredZeroIntervalStartsNoTimer()
	{
		// A one-element array lets the anonymous subclass hand out the processor it creates.
		ELTBrokerSimulator.OrderProcessor[] processor = new ELTBrokerSimulator.OrderProcessor[1];
		new ELTBrokerSimulator()
		{
			protected IOrderProcessor createOrderProcessor(String groupId)
			{
				// The cast gives access to timerTask_, which the assertion reads.
				return processor[0] = (OrderProcessor) super.createOrderProcessor(groupId);
			}
		}.initialize("SIM", XMLData.valueOf("<BrokerSimulator instructionFillIntervalMillis='0'/>"));
		assertNull(processor[0].timerTask_);
	}
}
