package com.zalrizo.util.task;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.cache.Cache;
import com.zalrizo.util.map.cache.HashMapFactory;
import com.zalrizo.util.map.cache.IDataProvider;
import com.zalrizo.util.xml.XMLData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * The executor which is used to execute tasks and save result of tasks execution
 * for future fast re-execution.
 * <p>
 * This executor stores execution results in cache to provide fast retrieval of
 * them. Order of cache is unimportant. Any task execution has a result.
 */
public class PreloadedTaskExecutor implements ITaskExecutor {
	/**
	 * Shared by all instances only to build default names; the increment is not synchronized.
	 */
	private static int instanceCount = 0;

	private String name;
	private IPreloadedTaskHelper taskHelper;
	private String resource;

	/**
	 * When false, tasks that failed during preloading are dropped from the cache so they run again
	 * on next use.
	 */
	private boolean cacheErrors = false;

	// Set once the preloading thread has begun to serve results from the cache
	private volatile boolean preloaded = false;
	/**
	 * Once set it is never cleared, so a stopped executor always runs tasks directly.
	 */
	private volatile boolean stopped = false;

	private TasksPreloadingThread preloadingThread;
	/**
	 * Insertion-ordered and de-duplicated, so the saved resource lists each task string once, in
	 * first-use order.
	 */
	private Collection<String> savedTaskStrings;
	/**
	 * Keys preloaded but not yet asked for; its size at stop is the non-used count in the
	 * statistics.
	 */
	private Collection<Object> unusedKeys;

	private Cache<Object, TaskResult> cache;

	private long executionTime = 0;
	private int missedCount = 0;

	/**
	 * Default constructor.
	 */
	public PreloadedTaskExecutor() {
		// Default name, for example "PreloadedTaskExecutor#0" for the first instance; setName or
		// initialize may replace it.
		name = getClass().getSimpleName() + "#" + instanceCount++;
		savedTaskStrings = Collections.synchronizedCollection(new LinkedHashSet<String>());
		unusedKeys = Collections.synchronizedCollection(new HashSet<Object>());
		// The cache computes misses through TaskDataProvider, so a lookup of an absent key runs
		// the task and stores its result.
		cache = new Cache<Object, TaskResult>(new HashMapFactory(), new TaskDataProvider());
	}

	/**
	 * Initializes executor from configuration describes in the given XML data.
	 * 
	 * @param configuration
	 *            configuration of the executor.
	 */
	public void initialize(XMLData configuration) {
		// A parse failure is only logged, so fields set before the failing attribute keep their
		// new values and the rest keep the old ones.
		try {
			this.setName(configuration.getAttributeStringValue("name"));
			this.setResource(UtilityFunctions.substituteEnvironmentVariables(configuration.getAttributeStringValue("resource")));
			cacheErrors = configuration.getAttributeBooleanValue("cacheErrors", false);
		} catch (ParseException e) {
			GlobalSystem.getLogFacility().error().write(e);
		}
	}

	/**
	 * Associates the specified HELPER for saving result of the executed method.
	 *
	 * @param taskHelper dealt with tasks
	 */
	public void setTaskHelper(IPreloadedTaskHelper taskHelper) {
		this.taskHelper = taskHelper;
	}

	/**
	 * Associates the specified NAME to be used to identify this executor also for the saving resource.
	 *
	 * @param name of this executor
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Associates the specified RESOURCE as the name of resource to store
	 * results of execution
	 *
	 * @param resource the name of resource to be used for storing results of execution
	 */
	public void setResource(String resource) {
		this.resource = resource;
	}

	/**
	 * Sets the ability to cache exception during tasks execution. As well as regular results such exceptions
	 * are cached. So next tasks with same result wouldn't be executed.
	 *
	 * @param cacheErrors cache or not exceptions
	 */
	public void setCacheExceptions(boolean cacheErrors) {
		this.cacheErrors = cacheErrors;
	}

	/**
	 * If method should be executed, executes it and returns result of the execution.
	 * 
	 * @param task the task to be executed now
	 * @return result of the task
	 * @throws E if task execution fails
	 */
	@Override
	public <R, E extends Exception> R execute(ITask<R, E> task) throws E {
		TaskResult<R, E> result;

		// Before the preloading thread sets preloaded, and after stop, the cache is bypassed and
		// nothing is recorded for saving.
		if (!preloaded || stopped) {
			// If preloading has not begun yet or a stop was requested then
			// execute the task directly
			return task.execute();
		}

		long startTime = System.currentTimeMillis();
		try {
			// Every task run through the cache is recorded, including ones already cached, so the
			// next saved resource reflects this run's usage.
			savedTaskStrings.add(taskHelper.taskToString(task));

			Object key = taskHelper.getKey(task);
			// Counted before get, because get fills the cache on a miss; the counter is not
			// synchronized.
			if (!cache.containsKey(key)) {
				missedCount++;
			}
			// On a miss this runs the task through TaskDataProvider; a cached exception is
			// rethrown by getResult.
			result = cache.get(key);

			// The key has been used so remove it from the set of unused keys
			if (unusedKeys != null) {
				unusedKeys.remove(key);
			}

			return result.getResult();
		} finally {
			// Accumulates wall time spent here, including time spent running tasks on misses.
			executionTime += System.currentTimeMillis() - startTime;
		}
	}

	/**
	 * Starts execution in the preloaded cache mode which should provide fast
	 * access to the results of previously executed methods.
	 */
	public void start() {
		// Requires taskHelper and resource to be set beforehand; the thread reads both.
		preloadingThread = new TasksPreloadingThread();
		preloadingThread.start();
	}

	/**
	 * Stops and switches into the saving methods and results mode. In this
	 * moment all future method invocations will be executed like executor
	 * wouldn't be loaded at all.
	 */
	public void stop() {
		// Makes repeated calls harmless, so statistics are logged and the saving thread is started
		// only once.
		if (stopped) {
			return;
		}

		// Request stop of preloading thread first and then save results
		stopped = true;
		// Requires start to have been called, otherwise preloadingThread is null.
		preloadingThread.stop0();
		// Logged before saving starts because the saving thread nulls unusedKeys when it finishes.
		logStatistics();
		new TasksSavingThread().start();
	}

	/**
	 * Nullifies internal field after finish of saving process
	 */
	private void releaseResources() {
		// Called from the saving thread; later executions skip these fields because stopped is
		// already true.
		cache = null;
		savedTaskStrings = null;
		unusedKeys = null;
	}

	private void logStatistics() {
		// Times are shown in seconds, for example 2500 ms of preloading prints as 2.500000s.
		String message = String.format("%s: Preloaded/non-used/missed objects: %d/%d/%d; Time of preloading/execution: %fs/%fs",
				name, preloadingThread.getLoadedTasksNumber(), unusedKeys.size(), missedCount,
				preloadingThread.getPreloadingTime() / 1000.0, executionTime / 1000.0);
		GlobalSystem.getLogFacility().debug().write(message);
	}

	// Covers exceptions and results of tasks in one struct.
	private static class TaskResult<R, E extends Exception> {
		private E exception;
		private R result;

		private TaskResult(E exception) {
			this.exception = exception;
		}

		private TaskResult(R result) {
			this.result = result;
		}

		/**
		 * Replays the stored failure, so every lookup of a failed key throws the same exception
		 * instance.
		 */
		public R getResult() throws E {
			if (exception != null) {
				throw exception;
			}

			return this.result;
		}
	}

	/**
	 * Writes the recorded task strings to the resource as consecutive writeUTF records; the
	 * preloading thread reads the same format back.
	 */
	private class TasksSavingThread extends Thread {

		@Override
		public void run() {
			try {
				ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(outBuffer);
				// Iterating a synchronized collection without holding its lock; this runs after
				// stopped is set, so execute no longer adds to it.
				for (String taskString : savedTaskStrings) {
					if (taskString == null) {
						continue;
					}
					// writeUTF fails with an IOException for strings over 65535 encoded bytes,
					// which aborts the whole save.
					out.writeUTF(taskString);
				}
				out.close();

				ResourceLoader.save(resource, outBuffer.toByteArray());
			} catch (IOException e) {
				GlobalSystem.getLogFacility().error().write(e);
			} catch (ResourceLoaderException e) {
				GlobalSystem.getLogFacility().error().write(e);
			}

			// Runs whether or not saving succeeded.
			releaseResources();
		}
	}

	/**
	 * Replays the stored task strings, running each task once so its result is in the cache before
	 * callers ask for it.
	 */
	private class TasksPreloadingThread extends Thread {

		private volatile boolean stopRequested = false;
		private volatile int loadedTasks = 0;
		private volatile long startTime;
		private volatile long endTime = 0;

		@Override
		public void run() {
			try {
				// With no saved resource there is nothing to preload, so caching is enabled at
				// once with an empty cache.
				if (!ResourceLoader.doesResourceExist(PreloadedTaskExecutor.this.resource)) {
					preloaded = true;
					return;
				}

				startTime = System.currentTimeMillis();
				byte[] bytes = ResourceLoader.load(PreloadedTaskExecutor.this.resource);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));

				// Set before the loop so callers already use the cache while preloading goes on; a
				// concurrent request for the same key may then run the task itself.
				preloaded = true;

				try {
					// A stop request ends the loop after the current task; the rest of the
					// resource is ignored.
					while (!stopRequested) {
						String taskString = in.readUTF();

						// Strings the helper cannot turn into a task are skipped.
						ITask task = taskHelper.taskFromString(taskString);
						if (task == null) {
							continue;
						}

						Object key = taskHelper.getKey(task);
						// Executes the task via TaskDataProvider if its key is not already cached.
						TaskResult result = cache.get(key);
						// A dropped failure is neither counted as loaded nor tracked as unused.
						if (!cacheErrors && result.exception != null) {
							// There was an exception so do not remember it in the cache
							cache.remove(key);
							continue;
						}

						// The key was in hash so add it to set of unused keys
						unusedKeys.add(key);
						loadedTasks++;
					}
				} catch (EOFException eofe) {
					// end of the stored tasks
				}
				in.close();

				// Left at 0 when loading fails or a stop interrupts it, so getPreloadingTime keeps
				// reporting elapsed time up to now.
				endTime = System.currentTimeMillis();
			} catch (IOException e) {
				GlobalSystem.getLogFacility().error().write(e);
			} catch (ResourceLoaderException e) {
				GlobalSystem.getLogFacility().error().write(e);
			}
		}

		public void stop0() {
			stopRequested = true;
		}

		public int getLoadedTasksNumber() {
			return loadedTasks;
		}

		public long getPreloadingTime() {
			// Before start the result is 0; while running, now minus start; once finished, the
			// fixed duration.
			return (endTime != 0 || startTime == 0 ? endTime : System.currentTimeMillis()) - startTime;
		}
	}

	// Is used by cache to produce results of tasks which are missed in the cache
	private class TaskDataProvider implements IDataProvider<Object, TaskResult> {
		@SuppressWarnings("unchecked")
		@Override
		public TaskResult get(Object key) {
			try {
				ITask task = taskHelper.getTaskFromKey(key);
				Object result = task.execute();

				return new TaskResult(result);
			} catch (Exception e) {
				return new TaskResult(e);
			}
		}
	}
}
