/*
 * Registers an entity holder whose loader comes from FailingOnceBuilder: its first load throws
 * SQLException and every later load returns one record. The first get must pass that exception on,
 * and a second get must load again and return the one record.
 */
package com.zalrizo.util.dataloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTDefaultRecord;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * An updateable loader reads its records from the delegate on first use.
 */
public class UpdateableDataLoaderRegistryTest {

	/**
	 * Static and never reset, so it counts loads across every loader built in this JVM; only the
	 * very first load fails.
	 */
	static int loads;

	/** Builds a loader whose first load fails, as on a lost database connection. */
	public static class FailingOnceBuilder implements IDataLoaderBuilder<IRPTRecord> {
		public IDataLoader<IRPTRecord> build(final DataLoaderSpec spec) {
			return new IDataLoader<IRPTRecord>() {
				public List<IRPTRecord> load() throws Exception {
					// The post-increment compares the old value, so only the call that sees 0
					// throws.
					if (loads++ == 0)
						throw new SQLException("connection lost");
					return Collections.<IRPTRecord>singletonList(new RPTDefaultRecord());
				}

				public DataLoaderSpec getSpec() {
					return spec;
				}
			};
		}
	}

	@Test
	public void aFailedFirstLoadIsRetried() throws Exception {
		UpdateableDataLoaderRegistry.initialize("<DataLoaders><EntityHolder name=\"Accounts\"><Loader builderClassName=\""
				+ FailingOnceBuilder.class.getName() + "\"/></EntityHolder></DataLoaders>");
		IUpdateableDataLoader<IRPTRecord> loader = UpdateableDataLoaderRegistry.getInstance().getDataLoader("Accounts");
		try {
			loader.get();
			fail("the failed load was not reported");
		} catch (SQLException expected) {
		}
		assertEquals(1, loader.get().size());
	}
}
