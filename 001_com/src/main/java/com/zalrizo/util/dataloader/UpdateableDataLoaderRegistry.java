/*
 * Wraps the loaders of DataLoaderRegistry in lazily created, cached loaders that hold their
 * records in memory, keyed by identifier. initialize must run once before use: it initializes
 * DataLoaderRegistry and creates the singleton. Until then getInstance returns null, and a second
 * call throws. Each wrapper fetches its delegate's records on first use, and after that add,
 * update and remove change only the in-memory map, while load throws the map away and reads the
 * delegate again.
 */
package com.zalrizo.util.dataloader;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateableDataLoaderRegistry
{
	private static UpdateableDataLoaderRegistry instance;

	/**
	 * One wrapper per name, so changes made through it are seen by every later caller that asks
	 * for the same name.
	 */
	private Map<String, UpdateableDataLoader> loaders = new HashMap<String, UpdateableDataLoader>();

	private UpdateableDataLoaderRegistry() {
	}

	public static UpdateableDataLoaderRegistry getInstance() {
		return instance;
	}

	public synchronized static void initialize(String configPath) throws Exception 
	{
		if(instance != null)
		{
			throw new IllegalStateException("UpdateableDataLoaderRegistry already initialized.");
		}
		
		DataLoaderRegistry.initialize(configPath);
		instance = new UpdateableDataLoaderRegistry();
	}

	public synchronized IUpdateableDataLoader<IRPTRecord> getDataLoader(String name)
	{
		UpdateableDataLoader loader = loaders.get(name);
		// Names unknown to DataLoaderRegistry are not cached, so each such call looks them up
		// again and returns null.
		if(loader == null)
		{
			IDataLoader dataLoader = DataLoaderRegistry.getInstance().getDataLoader(name);
			if(dataLoader != null)
			{
				loader = createDataLoader(dataLoader);
				loaders.put(name, loader);
			}
		}
		return loader;
	}

	private UpdateableDataLoader createDataLoader(IDataLoader loader)
	{
		return new UpdateableDataLoader(loader);
	}

	private static class UpdateableDataLoader implements IUpdateableDataLoader<IRPTRecord>
	{
		private IDataLoader delegate;
		/**
		 * Null means not yet loaded; because records are keyed by identifier, delegate records
		 * that share an identifier keep only the last one.
		 */
		private Map<Object, IRPTRecord> records;

		private UpdateableDataLoader(IDataLoader delegate)
		{
			this.delegate = delegate;
		}

		@Override
		public synchronized List<IRPTRecord> load() throws Exception
		{
			// Resetting forces ensureLoaded to read the delegate again, which drops any in-memory
			// additions, updates or removals.
			records = null;
			return getRecords();
		}

		private List<IRPTRecord> getRecords() throws Exception
		{
			ensureLoaded();
			// Returns a new list each time, in the map's iteration order rather than the
			// delegate's order.
			return new ArrayList<IRPTRecord>(records.values());
		}

		private void ensureLoaded() throws Exception
		{
			if(records == null)
			{
				// The map is set only once the delegate's load has returned, so a failed load is
				// tried again on the next call.
				List list = delegate.load();
				records = new HashMap<Object, IRPTRecord>();
				records.clear();
				for(IRPTRecord record : (List<IRPTRecord>)list)
				{
					records.put(record.getIdentifier(), record);
				}
			}
		}

		@Override
		public synchronized List<IRPTRecord> get() throws Exception
		{
			return getRecords();
		}

		@Override
		public IRPTRecordContext getRecordContext()
		{
			// Works only when the delegate is a DBTableDataLoader whose row mapper is an
			// RPTDefaultRecordRowMapper; any other delegate causes a ClassCastException.
			return ((RPTDefaultRecordRowMapper)((DBTableDataLoader)delegate)
				.getRowMapper())
					.getRecordContext();
		}

		@Override
		public String getMetaDataId()
		{
			return ((RPTDefaultRecordRowMapper)((DBTableDataLoader)delegate)
				.getRowMapper())
					.getMetaDataId();
		}

		@Override
		public DataLoaderSpec getSpec()
		{
			return delegate.getSpec();
		}

		@Override
		public synchronized boolean add(IRPTRecord record) throws Exception
		{
			ensureLoaded();
			// Stores a new RPTDefaultRecord built from the argument rather than the argument
			// itself, replacing any record with the same identifier.
			IRPTRecord record1 = new RPTDefaultRecord(record);
			records.put(record1.getIdentifier(), record1);
			return true;
		}

		@Override
		public synchronized boolean update(IRPTRecord record) throws Exception
		{
			ensureLoaded();
			Object identifier = record.getIdentifier();
			if(records.containsKey(identifier))
			{
				RPTDefaultRecord record1 = new RPTDefaultRecord(record);
				records.put(identifier, record1);
				return true;
			}
			return false;
		}

		@Override
		public synchronized List<IRPTRecord> remove(List<IRPTRecord> list) throws Exception
		{
			ensureLoaded();

			List list1 = new ArrayList<IRPTRecord>(list.size());
			for(IRPTRecord record : list)
			{
				// Records whose identifier is absent are skipped, so the returned list holds only
				// the records that were actually removed.
				if(records.containsKey(record.getIdentifier()))
				{
					records.remove(record.getIdentifier());
					list1.add(record);
				}
			}
			return list1;
		}
	}
}
