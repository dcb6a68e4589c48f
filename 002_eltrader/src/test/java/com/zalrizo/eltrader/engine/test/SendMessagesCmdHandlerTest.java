/*
 * Checks that the send command ends and reports zero messages when its file is empty but a total
 * of 3 is asked for.
 */
package com.zalrizo.eltrader.engine.test;

import static org.junit.Assert.assertTrue;

import com.zalrizo.eltrader.engine.ELTConnectionName;

import java.io.File;
import java.io.StringWriter;

import org.junit.Test;

public class SendMessagesCmdHandlerTest
{
	/**
	 * The timeout turns an endless wait for messages that cannot come into a failure.
	 */
	@Test(timeout = 10000)
	public void totalFromEmptyFileEnds() throws Exception
	{
		File empty = File.createTempFile("messages", ".fix");
		empty.deleteOnExit();
		StringWriter out = new StringWriter();
		new SendMessagesCmdHandler()
		{
			protected ELTConnectionName[] getDefaultConnectionNames(String[] args)
			{
				// The connection name comes straight from the first argument.
				return new ELTConnectionName[] { new ELTConnectionName(args[0]) };
			}
		}.commandEntered(out, "s", new String[] { "CLIENT1", empty.getPath(), "total=3" });
		assertTrue(out.toString(), out.toString().contains("Sent 0 messages"));
	}
}
