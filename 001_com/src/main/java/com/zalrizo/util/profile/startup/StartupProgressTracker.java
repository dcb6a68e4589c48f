/*
 * Tracks named startup stages and writes their progress to the debug log under a configurable
 * prefix. The static methods forward to one Impl chosen at class initialization from an "enabled"
 * system property that defaults to true. EnabledImpl keeps stages in start order in a map guarded
 * by the map's own lock, records start and end times, and can log a report listing each stage's
 * elapsed time, or the wall-clock start time if the stage has not ended. DisabledImpl keeps no
 * state and only logs start and end messages and the total time since start.
 */
package com.zalrizo.util.profile.startup;

import com.zalrizo.util.GlobalDefs;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.StringConvertUtilityFunctions;
import com.zalrizo.util.execstats.ExecStatsTimeUnit;

import java.util.Calendar;
import java.util.LinkedHashMap;

import javax.annotation.Nonnull;

public final class StartupProgressTracker {
	private static final String propertyPrefix =
			StartupProgressTracker.class.getName() + ".";

	/**
	 * Property names are this class's full name, a dot, and a suffix such as "prefix" or
	 * "enabled".
	 */
	private static final String logPrefix = System.getProperty(propertyPrefix
			+ "prefix", "STARTUP");

	/**
	 * A missing property means enabled. Any value other than "true", ignoring case, disables
	 * tracking.
	 */
	private static final boolean enabled = Boolean.valueOf(System
			.getProperty(propertyPrefix + "enabled", Boolean.TRUE.toString()));

	private static final Impl impl = enabled ? new EnabledImpl() : new DisabledImpl();

	public static void trackStageStarted(@Nonnull String name) {
		impl.trackStageStarted(name);
	}

	public static void trackStageEnded(@Nonnull String name) {
		impl.trackStageEnded(name);
	}

	public static void trackStageEnded(@Nonnull String name, @Nonnull String resultInfo) {
		impl.trackStageEnded(name, resultInfo);
	}

	public static void clear() {
		impl.clear();
	}

	public static void reportProgressAndClear() {
		impl.reportProgressAndClear();
	}

	public static void reportProgress() {
		impl.reportProgress();
	}

	private static void log(Object... messageComponents) {
		GlobalSystem.getLogFacility().debug().write(logPrefix, 0, messageComponents);
	}

	interface Impl {
		public void trackStageStarted(String name);

		public void trackStageEnded(@Nonnull String name);

		public void trackStageEnded(@Nonnull String name, @Nonnull String resultInfo);

		public void clear();

		public void reportProgress();

		public void reportProgressAndClear();
	}

	static final class DisabledImpl implements Impl {
		@Override
		public void trackStageStarted(@Nonnull String name) {
			log(name, " has started ...");
		}

		@Override
		public void trackStageEnded(@Nonnull String name) {
			log(name, " has been completed!");
		}

		@Override
		public void trackStageEnded(@Nonnull String name, @Nonnull String resultInfo) {
			log(name, " has been completed! ", resultInfo);
		}

		@Override
		public void clear() {
			// do nothing
		}

		@Override
		public void reportProgress() {
			log("Time since start: ", ExecStatsTimeUnit.NANOS.toString(System
					.nanoTime() - GlobalSystem.getInitializationNanos()));
		}

		@Override
		public void reportProgressAndClear() {
			reportProgress();
			clear();
		}
	}

	static final class EnabledImpl implements Impl {
		/**
		 * The map is static, so it is shared by every EnabledImpl instance. It is null only when
		 * tracking is disabled, and in that case no EnabledImpl is created.
		 */
		private static final LinkedHashMap<String, Stage> stages = enabled
				? new LinkedHashMap<String, Stage>()
				: null;

		EnabledImpl() {
			// force initialize
			GlobalSystem.getInitializationNanos();
		}

		@Override
		public void trackStageStarted(@Nonnull String name) {
			log(name, " has started ...");
			synchronized (stages) {
				// Starting a name that is already tracked replaces its stage with fresh times.
				// LinkedHashMap keeps the key's original position, so the report order does not
				// change.
				stages.put(name, new Stage(name));
			}
		}

		@Override
		public void trackStageEnded(@Nonnull String name) {
			synchronized (stages) {
				// A name that was never started, or that has been cleared, is ignored and nothing
				// is logged.
				final Stage stage = stages.get(name);
				if (stage != null) {
					stage.trackEnded();
					log(name, " has completed in ", ExecStatsTimeUnit.NANOS.toString(stage
							.getElapsedNanos()));
				}
			}
		}

		@Override
		public void trackStageEnded(@Nonnull String name, @Nonnull String resultInfo) {
			synchronized (stages) {
				final Stage stage = stages.get(name);
				if (stage != null) {
					stage.trackEnded(resultInfo);
					log(name, " has completed in ", ExecStatsTimeUnit.NANOS.toString(stage
							.getElapsedNanos()), ". ", resultInfo);
				}
			}
		}

		@Override
		public void clear() {
			synchronized (stages) {
				stages.clear();
			}
		}

		@Override
		public void reportProgress() {
			synchronized (stages) {
				// The initial capacity assumes about 80 characters per stage line.
				final StringBuilder builder = new StringBuilder(stages.size() * 80);
				builder.append("Time since start: ");
				builder.append(ExecStatsTimeUnit.NANOS.toString(System.nanoTime()
						- GlobalSystem.getInitializationNanos()));

				for (final Stage stage : stages.values()) {
					builder.append(GlobalDefs.EOL);
					builder.append("\t");
					builder.append(stage.getName()).append(": ");

					if (stage.isEnded()) {
						builder.append(ExecStatsTimeUnit.NANOS.toString(stage.getElapsedNanos()));
						builder.append(". ");
						// This is an empty string when the stage ended without result info.
						builder.append(stage.getEndResultInfo());
					} else {
						builder.append("is not finished yet!!! Started at: ");
						// Unfinished stages show wall-clock time because nanoTime values have no
						// calendar meaning.
						final Calendar calendar = Calendar.getInstance(GlobalSystem
								.getLocalTimeZone());
						calendar.setTimeInMillis(stage.getStartedAtMillis());
						StringConvertUtilityFunctions.appendDateTime(builder, calendar, true);
					} // if ended
				}

				log(builder);
			}
		}

		@Override
		public void reportProgressAndClear() {
			// Holding the lock across both calls ensures that a stage started by another thread
			// between the report and the clear is not dropped unreported. The nested synchronized
			// blocks are fine because Java monitors are reentrant.
			synchronized (stages) {
				reportProgress();
				clear();
			}
		}
	}

	private static final class Stage {
		@Nonnull
		private final String name;

		Stage(@Nonnull String name) {
			this.name = name;
		}

		@Nonnull
		public String getName() {
			return name;
		}

		/**
		 * The nanoTime value is used only for elapsed time, and startedAtMillis_ only for
		 * displaying the start time.
		 */
		final long startedAt_ = System.nanoTime();

		final long startedAtMillis_ = System.currentTimeMillis();

		/**
		 * Zero marks a stage that has not ended. Ending a stage again overwrites this value, so
		 * the elapsed time runs to the last end. The no-info variant leaves any earlier result
		 * info in place.
		 */
		long endedAt_ = 0;

		@Nonnull
		String endResultInfo_ = "";

		void trackEnded() {
			endedAt_ = System.nanoTime();
		}

		void trackEnded(@Nonnull String resultInfo) {
			endedAt_ = System.nanoTime();
			endResultInfo_ = resultInfo;
		}

		public long getStartedAtMillis() {
			return startedAtMillis_;
		}

		boolean isEnded() {
			return endedAt_ > 0;
		}

		String getEndResultInfo() {
			return endResultInfo_;
		}

		long getElapsedNanos() {
			return endedAt_ - startedAt_;
		}
	}
}
