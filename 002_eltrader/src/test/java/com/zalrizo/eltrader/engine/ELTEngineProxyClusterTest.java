package com.zalrizo.eltrader.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.lang.reflect.Proxy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A fault-tolerance cluster of the loopback engine proxy whose primary member reports the
 * connection unavailable.
 */
public class ELTEngineProxyClusterTest
{
	@BeforeClass
	public static void startEngines() throws Throwable
	{
		ELTLoopbackEngines.start();
	}

	@AfterClass
	public static void stopEngines() throws IOException
	{
		ELTLoopbackEngines.stop();
	}

	@Test(timeout = 20000)
	public void unavailablePrimaryIsNotCalledAgain() throws Exception
	{
		final int[] calls = {0};
		// Unavailable for the first 100 calls, connected after that.
		IELTEngineAdapter primary = (IELTEngineAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {IELTEngineAdapter.class}, (proxy, method, args) -> {
				if (method.getName().equals("getComponentName"))
				{
					return "A";
				}
				if (++calls[0] <= 100)
				{
					throw new ELTConnectionUnavailableException("C1", new IOException("down"));
				}
				return Boolean.TRUE;
			});
		ELTEngineProxyCluster cluster = new ELTEngineProxyCluster(ELTLoopbackEngines.engine(), XMLData.valueOf("<FaultToleranceCluster name=\"C\"/>"));
		cluster.setDefaultActiveProxy("A");
		cluster.addAdapter(primary);

		try
		{
			cluster.isConnected(UserTicket.getSystemTicket(), new ELTConnectionName("C1"));
			fail("the primary's failure was not reported");
		}
		catch (ELTConnectionUnavailableException e)
		{
			// The primary stays the primary, so its failure is final.
		}
		assertEquals(1, calls[0]);
	}
}
