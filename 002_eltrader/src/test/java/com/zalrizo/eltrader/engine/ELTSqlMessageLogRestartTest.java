package com.zalrizo.eltrader.engine;

import static org.junit.Assert.assertArrayEquals;

import com.zalrizo.util.UserTicket;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLdb;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The loopback engines with the SQL message log on PostgreSQL (127.0.0.1, database zalrizo):
 * the sequence numbers of a session survive a stop and start of the engines,
 * read back from the log's tables.
 */
public class ELTSqlMessageLogRestartTest
{
	private static final UserTicket TICKET = UserTicket.getSystemTicket();

	@BeforeClass
	public static void startEngines() throws Throwable
	{
		ELTLoopbackEngines.start(true);
		SQLdb db = Database.getDB("msglog");
		for (String table : new String[] {"LoopClient1MessageLog", "LoopServer1MessageLog"})
		{
			// The tables are emptied after start(true), because the alias msglog exists only once
			// the bootstrap is loaded. Rows left from an earlier run would be read back as this
			// session's sequence numbers.
			db.executeUpdate(db.getConnection().createStatement(), "DELETE FROM " + table);
		}
	}

	@AfterClass
	public static void stopEngines() throws IOException
	{
		ELTLoopbackEngines.stop();
	}

	@Test(timeout = 30000)
	public void sequenceNumbersSurviveEngineRestart() throws Throwable
	{
		ELTEngineProxy engine = ELTLoopbackEngines.engine();
		engine.connect(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION);
		// Logon 1, test request / heartbeat 2, logout 3 each way.
		engine.disconnect(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION, "end of day");
		// This waits up to 5 s (50 × 100 ms) for the server side to drop the link before the
		// restart. On timeout it goes on without failing.
		for (int i = 0; i < 50 && ELTLoopbackEngines.serverLinkActive(); i++)
		{
			Thread.sleep(100);
		}

		ELTLoopbackEngines.restart();
		// Logon, heartbeat exchange and logout make three messages each way, so after the restart
		// both sides read 4 back from the tables.
		assertArrayEquals(new int[] {4, 4}, engine.getSeqNum(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION));
		assertArrayEquals(new int[] {4, 4}, engine.getSeqNum(TICKET, ELTLoopbackEngines.SERVER_CONNECTION));

		engine.connect(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION);
		// The new logon uses 4 each way, which moves both pairs to 5.
		assertArrayEquals(new int[] {5, 5}, engine.getSeqNum(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION));
		assertArrayEquals(new int[] {5, 5}, engine.getSeqNum(TICKET, ELTLoopbackEngines.SERVER_CONNECTION));
		engine.disconnect(TICKET, ELTLoopbackEngines.CLIENT_CONNECTION, "end of day");
	}
}
