/*
 * Collects, when enabled by system property, the set tags of each indexed message's non-metadata
 * fields and reports how often each tag occurs, either at the end of the run or on demand. process
 * appends one Record per qualifying message to a shared concurrent queue. Each report builds a
 * Stats that aggregates every queued record into per-tag counts, split into request, report and
 * other message types and sorted by total count. A StatsReporter subclass then writes the summary,
 * the per-tag table and optionally every record to stdout, the log facility or a file. Nothing
 * removes records from the queue, so it keeps every record for the life of the process.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupContentIndexed;
import com.zalrizo.eltrader.message.fieldgroup.IELTFieldGroupContent;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.IUninitializer;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.StringConvertUtilityFunctions;
import com.zalrizo.util.SystemUtilities;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ELTNonMetaDataFieldCollectionStats
{
	/**
	 * True only when the system property '<this class name>.enabled' is "true" (case-insensitive).
	 * When false, process does nothing and no end-of-run report is registered.
	 */
	private static final boolean statsEnabled =
		Boolean.getBoolean(ELTNonMetaDataFieldCollectionStats.class.getName() + ".enabled");

	private static final boolean printAllRecords =
		Boolean.getBoolean(ELTNonMetaDataFieldCollectionStats.class.getName() + ".printAllRecords");

	/**
	 * Unlike the other two flags, this defaults to true when the property is absent. Any value
	 * other than "true" (case-insensitive) sends the automatic report to the log facility instead
	 * of a file.
	 */
	private static final boolean reportToFile =
		Boolean.valueOf(System.getProperty(
			ELTNonMetaDataFieldCollectionStats.class.getName() + ".reportToFile", "true"));

	/**
	 * Shared by every thread that calls process, so they append without locking while a report
	 * iterates it. Iteration is weakly consistent, so records added during a report may or may not
	 * be counted.
	 */
	private static final ConcurrentLinkedQueue<Record> records =
		new ConcurrentLinkedQueue<Record>();


	/**
	 * Runs on first use of the class and always logs whether stats are on. The end-of-run report
	 * joins GlobalSystem's uninitialize sequence if GlobalSystem is already initialized at that
	 * moment; otherwise it goes into a JVM shutdown hook. Only one of the two is registered.
	 */
	static
	{
		String statsStatus = String.format(
			"%s is %s.",
			ELTNonMetaDataFieldCollectionStats.class.getSimpleName(),
			statsEnabled ? "enabled" : "disabled");

		if (printAllRecords)
		{
			statsStatus += " Statistics and all records will be reported.";
		}

		GlobalSystem.logForcedly(statsStatus);

		if (statsEnabled)
		{
			if (GlobalSystem.isInitialized())
			{
				GlobalSystem.registerUninitializer(new IUninitializer()
				{
					public void uninitialize()
					{
						reportStatsInternal();
					}
				});
			}
			else
			{
				Runtime.getRuntime().addShutdownHook(new Thread()
				{
					public void run()
					{
						reportStatsInternal();
					}
				});
			}
		}
	}


	/**
	 * Snapshot of one message; only fields that are non-null and set contribute their tag, in the
	 * collection's iteration order.
	 */
	static class Record
	{
		final String connectionName_;
		final String msgType_;
		final IntArrayList tags_;


		Record(String connectionName, String msgType, IELTNonMetaDataFieldCollection fields)
		{
			connectionName_ = connectionName;
			msgType_ = msgType;
			tags_ = new IntArrayList(fields.size());

			for (ELTField field : fields)
			{
				if (field != null && field.isSet())
				{
					tags_.add(field.tag());
				}
			}
		}
	}


	/**
	 * totalCount_ always equals requestCount_ + reportCount_ + othersCount_, because Stats bumps
	 * exactly one of them alongside it.
	 */
	static class FieldStats
	{
		final int tag_;

		long totalCount_;
		long requestCount_;
		long reportCount_;
		long othersCount_;


		FieldStats(int tag)
		{
			tag_ = tag;
		}
	}


	static class Stats
	{
		long totalRecordsCount_ = 0;
		long totalRequestCount_ = 0;
		long totalReportCount_ = 0;
		long totalOthersCount_ = 0;

		final FieldStats[] frequencySortedFieldStats_;


		/**
		 * Aggregates the queue in one pass. Each record is classified once as a request, else a
		 * report, else other, so a type matching both tests counts as a request. Every tag in the
		 * record bumps its total and the counter of that same class; the map creates one
		 * FieldStats per distinct tag on first sight.
		 */
		Stats()
		{
			IntToObjectHashMap<FieldStats> fieldStatsMap = new IntToObjectHashMap<FieldStats>();

			for (Record record : records)
			{
				++totalRecordsCount_;

				boolean isRequest = ELTUtilityFunctions.isRequestMessageType(record.msgType_);

				boolean isReport = ELTUtilityFunctions.isReportMessageType(record.msgType_);

				if (isRequest)
				{
					++totalRequestCount_;
				}
				else if (isReport)
				{
					++totalReportCount_;
				}
				else
				{
					++totalOthersCount_;
				}

				IIntIterator i = record.tags_.iterator();

				while (i.hasNext())
				{
					int tag = i.next();
					FieldStats fieldStats = fieldStatsMap.get(tag);

					if (fieldStats == null)
					{
						fieldStats = new FieldStats(tag);
						fieldStatsMap.put(tag, fieldStats);
					}

					++fieldStats.totalCount_;

					if (isRequest)
					{
						++fieldStats.requestCount_;
					}
					else if (isReport)
					{
						++fieldStats.reportCount_;
					}
					else
					{
						++fieldStats.othersCount_;
					}
				}
			}

			frequencySortedFieldStats_ =
				fieldStatsMap.values().toArray(new FieldStats[fieldStatsMap.size()]);

			// Comparing o2 before o1 gives descending total count. Arrays.sort on objects is
			// stable, so tags with equal counts keep the map's iteration order.
			Arrays.sort(frequencySortedFieldStats_,
				new Comparator<FieldStats>()
				{
					@Override
					public int compare(FieldStats o1, FieldStats o2)
					{
						return Long.compare(o2.totalCount_, o1.totalCount_);
					}
				});
		}
	}


	static abstract class StatsReporter
	{
		final String reportSeparator_;
		final String summaryFormat_;

		final String tagsStatsHeader_;
		final String tagsStatsRowFormat_;

		final String allRecordsHeader1_;
		final String allRecordsHeader2_;
		final String allRecordsRowFormat_;


		StatsReporter(Stats stats)
		{
			this(stats, "", "");
		}


		/**
		 * Each template is wrapped in prefix and suffix, and the summary, row and record templates
		 * are later used as String.format patterns, so prefix and suffix must not contain '%'.
		 */
		StatsReporter(Stats stats, String prefix, String suffix)
		{
			this.stats = stats;

			this.reportSeparator_ =
				String.format(
					"%s%s%s",
					prefix,
					"=======================================================",
					suffix);

			this.summaryFormat_ =
				String.format(
					"%s%s%s",
					prefix,
					"Fields statistics (total %d records (requests: %d; reports: %d; others: %d)):",
					suffix);

			this.tagsStatsHeader_ =
				String.format(
					"%s%s%s",
					prefix,
 "Field Name\tTag\tTotal Count\tTotal %\tRequest Count\tRequest %\tReport Count\tReport %\tOthersCount\tOthers %",
					suffix);

			this.tagsStatsRowFormat_ =
				String.format(
					"%s%s%s",
					prefix,
					"%s\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d",
					suffix);

			this.allRecordsHeader1_ =
				String.format(
					"%s%s%s",
					prefix,
					"All records:",
					suffix);

			this.allRecordsHeader2_ =
				String.format(
					"%s%s%s",
					prefix,
					"ConnectionName\tMsgType\tTags",
					suffix);

			this.allRecordsRowFormat_ =
				String.format(
					"%s%s%s",
					prefix,
					"%s\t%s\t%s",
					suffix);
		}


		final void report()
		{
			report(printAllRecords);
		}


		/**
		 * The order is fixed: openReport, separator, summary, per-tag table in frequency order,
		 * optional all-records section, closing separator, closeReport. Subclasses supply only the
		 * sink.
		 */
		final void report(boolean printRecords)
		{
			openReport();

			reportLine(reportSeparator_);

			reportLine(
				String.format(
					summaryFormat_,
					stats.totalRecordsCount_,
					stats.totalRequestCount_,
					stats.totalReportCount_,
					stats.totalOthersCount_));

			reportLine(tagsStatsHeader_);

			for (FieldStats fs : stats.frequencySortedFieldStats_)
			{
				AbstractFieldMetaData fmd = ELTField.getFieldMetaData(fs.tag_);

				// Each percentage is taken against the total of its own class. For example, a tag
				// seen in 30 of 40 requests shows a Request % of 75.
				reportLine(
					String.format(
						tagsStatsRowFormat_,
						fmd.getName(),
						fs.tag_,
						fs.totalCount_,
						pct(stats.totalRecordsCount_, fs.totalCount_),
						fs.requestCount_,
						pct(stats.totalRequestCount_, fs.requestCount_),
						fs.reportCount_,
						pct(stats.totalReportCount_, fs.reportCount_),
						fs.othersCount_,
						pct(stats.totalOthersCount_, fs.othersCount_)));
			}

			if (printRecords)
			{
				reportLine(reportSeparator_);

				reportLine(allRecordsHeader1_);
				reportLine(allRecordsHeader2_);

				for (Record record : records)
				{
					// Tags are copied and sorted ascending for printing, which leaves the record's
					// own list in its original order.
					int[] tags = record.tags_.toArray(new int[record.tags_.size()]);
					Arrays.sort(tags);

					String tagsString = UtilityFunctions.intArrayToString(tags);

					reportLine(
						String.format(
							allRecordsRowFormat_,
							record.connectionName_,
							record.msgType_,
							tagsString));
				}
			}

			reportLine(reportSeparator_);

			closeReport();
		}


		void openReport()
		{
		}


		abstract void reportLine(String line);


		void closeReport()
		{
		}


		/**
		 * Integer percentage truncated toward zero, and 0 when the total is zero so there is no
		 * division by zero. For example, pct(3, 2) = 200 / 3 = 66.
		 */
		static long pct(long totalCount, long count)
		{
			if (totalCount == 0)
			{
				return 0;
			}
			else
			{
				return count * 100 / totalCount;
			}
		}


		private final Stats stats;
	}


	static class StatsReporterStdout extends StatsReporter
	{
		StatsReporterStdout(Stats stats)
		{
			super(stats);
		}


		final void reportLine(String line)
		{
			System.out.println(line);
		}
	}


	static class StatsReporterLogFacility extends StatsReporter
	{
		StatsReporterLogFacility(Stats stats)
		{
			super(
				stats,
				ELTNonMetaDataFieldCollectionStats.class.getSimpleName() + ": ",
				"");
		}


		final void reportLine(String line)
		{
			GlobalSystem.logForcedly(line);
		}
	}


	/**
	 * If fileName_ is null or the file cannot be opened, out_ stays null. Every reportLine is then
	 * dropped and closeReport does nothing.
	 */
	static class StatsReporterFile extends StatsReporter
	{
		final String fileName_;
		PrintStream out_;


		StatsReporterFile(Stats stats, String fileName)
		{
			super(stats);
			fileName_ = fileName;
		}


		StatsReporterFile(Stats stats)
		{
			this(stats, makeDefaultReportFileName());
		}


		String getFileName()
		{
			return fileName_;
		}


		/**
		 * Builds '<LOGS_DIR>/<process type and name>_<local
		 * date-time>-pid<pid>.fixnonmetadatastats'. It falls back to '.' when LOGS_DIR is missing
		 * or empty, and to -1 for the pid when the native helper is not loaded. Colons in the
		 * process name and the timestamp become underscores.
		 */
		static String makeDefaultReportFileName()
		{
			String logsDir = GlobalSystem.getConfigProperties().getPropertyStringValue("LOGS_DIR", null);

			if (logsDir == null || logsDir.length() <= 0)
			{
				logsDir = ".";
			}

			int pid = SystemUtilities.isNativeHelperLoaded() ? SystemUtilities.getPID() : -1;

			return
				String.format(
					"%s/%s_%s-pid%d.fixnonmetadatastats",
					logsDir,
					GlobalSystem.getProcessTypeAndName().replace(':', '_'),
					StringConvertUtilityFunctions.dateTimeToString(
						Calendar.getInstance(GlobalSystem.getLocalTimeZone()),
						false)
						.replace(':', '_'),
					pid);
		}


		@Override
		public void openReport()
		{
			if (fileName_ == null)
			{
				return;
			}

			File reportFile;

			try
			{
				reportFile = new File(fileName_);
			}
			catch (Exception e)
			{
				GlobalSystem.logErrorForcedly(e);
				return;
			}

			FileOutputStream reportFileStream;

			try
			{
				// FileOutputStream truncates any existing file of that name.
				reportFileStream = new FileOutputStream(reportFile);

				GlobalSystem.logForcedly(
					ELTNonMetaDataFieldCollectionStats.class.getSimpleName() +
					" report file: '" + reportFile.getAbsolutePath() + "'.");
			}
			catch (Exception e)
			{
				GlobalSystem.logErrorForcedly(e);
				return;
			}

			out_ = new PrintStream(reportFileStream);

			// The file's first line carries the process handle and the local time of the report.
			reportLine(
				String.format(
					"%s %tc",
					GlobalSystem.getProcessHandle(),
					Calendar.getInstance(GlobalSystem.getLocalTimeZone())));
		}


		final void reportLine(String line)
		{
			if (out_ != null)
			{
				out_.println(line);
			}
		}


		@Override
		public void closeReport()
		{
			if (out_ != null)
			{
				out_.close();
			}
		}
	}


	/**
	 * Gate for every message: when stats are disabled, the message is not inspected at all.
	 */
	public static void process(ELTMessage message)
	{
		if (statsEnabled)
		{
			processImpl(message);
		}
	}


	static void processImpl(ELTMessage message)
	{
		IELTFieldGroupContent content = message.getFields().getInternalContent();

		// Only ELTFieldGroupContentIndexed exposes getNonMetadataFields, so any other kind of
		// content is skipped.
		if (!(content instanceof ELTFieldGroupContentIndexed))
		{
			return;
		}

		IELTNonMetaDataFieldCollection nonMetaDataFields =
			((ELTFieldGroupContentIndexed)content).getNonMetadataFields();

		ELTValue omitNonMetaDataFieldStatsField =
			message.getFieldValueIfSet(16591);

		boolean CP =
			ELTUtilityFunctions.isMessageFromCounterParty(message.getFields());

		// A message is recorded only if it has non-metadata fields and one more condition holds:
		// it is admin, it comes from the counterparty, or its field 16591 is absent, null or not
		// positive. For example, a non-admin message not from the counterparty with 16591=1 is
		// skipped, and with 16591=0 it is recorded.
		if (nonMetaDataFields.size() > 0 &&
			(message.isAdminType() ||
				ELTUtilityFunctions.isMessageFromCounterParty(message.getFields()) ||
				omitNonMetaDataFieldStatsField == null ||
				omitNonMetaDataFieldStatsField.isNull() ||
				omitNonMetaDataFieldStatsField.integerValue() <= 0))
		{
			// Field 16576 supplies the record's connection name and field 35 its message type.
			records.add(
				new Record(
					content.getField(16576).stringValue(),
					content.getField(35).stringValue(),
					nonMetaDataFields));
		}
	}


	/**
	 * Each public report call builds a fresh Stats from the whole queue, so it covers all records
	 * so far and clears none of them.
	 */
	public static void reportStatsToConsole(boolean printRecords)
	{
		Stats stats = new Stats();
		(new StatsReporterStdout(stats)).report(printRecords);
	}


	public static void reportStatsToLogFacility(boolean printRecords)
	{
		Stats stats = new Stats();
		(new StatsReporterLogFacility(stats)).report(printRecords);
	}


	/**
	 * With a null fileName, openReport opens no file and nothing is written.
	 */
	public static void reportStatsToFile(String fileName, boolean printRecords)
	{
		Stats stats = new Stats();
		(new StatsReporterFile(stats, fileName)).report(printRecords);
	}


	/**
	 * Called by the end-of-run hooks. The file name is generated, and printAllRecords decides
	 * whether individual records are listed.
	 */
	static void reportStatsInternal()
	{
		StatsReporter statsReporter;
		Stats stats = new Stats();

		if (reportToFile)
		{
			statsReporter = new StatsReporterFile(stats);
		}
		else
		{
			statsReporter = new StatsReporterLogFacility(stats);
		}

		statsReporter.report();
	}
}
