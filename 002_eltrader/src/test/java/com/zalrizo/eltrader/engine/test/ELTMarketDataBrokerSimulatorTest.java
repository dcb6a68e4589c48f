/*
 * Feeds the same market data record twice to an OrdersCollection. The first update reports a trade
 * tick, and the repeat, with unchanged volume, does not.
 */
package com.zalrizo.eltrader.engine.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordContext;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class ELTMarketDataBrokerSimulatorTest
{
	/** A record with accumulated volume 1000 and bid 10 (fields 1000 and 1004). */
	private static IRDRecord record()
	{
		// The context proxy answers every call with Integer.MIN_VALUE.
		IRDRecordContext context = (IRDRecordContext) Proxy.newProxyInstance(IRDRecordContext.class.getClassLoader(),
			new Class[] { IRDRecordContext.class }, (p, m, a) -> Integer.MIN_VALUE);
		// Every field counts as present. Field 1000 gives 1000.0, field 1004 gives 10.0, any other
		// field NaN, and any other method null.
		return (IRDRecord) Proxy.newProxyInstance(IRDRecord.class.getClassLoader(), new Class[] { IRDRecord.class },
			(p, m, a) -> m.getName().equals("getContext") ? context : m.getName().equals("isFieldInContext") ? (Object) true
				: m.getName().equals("getDoubleFieldValue") ? (Object) ((Integer) a[0] == 1000 ? 1000.0 : (Integer) a[0] == 1004 ? 10.0 : Double.NaN)
				: null);
	}

	@Test
	public void unchangedVolumeIsNoTradeTick()
	{
		// OrdersCollection is an inner class, so it needs an enclosing simulator instance.
		ELTMarketDataBrokerSimulator.OrdersCollection orders = new ELTMarketDataBrokerSimulator().new OrdersCollection("IBM");
		assertTrue(orders.updatePrices(record()));
		// A second identical record leaves volume at 1000, so no trade tick.
		assertFalse(orders.updatePrices(record()));
	}
}
