package com.zalrizo.util;

import com.zalrizo.util.log.ILogger;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/**
 * SystemUtilites class provides basic Java system capabilities adjusted for application needs.
 */ 
public class SystemUtilities {
	/**
	 * Name of the native library which hosts thread dump instrumentation.
	 */ 
	private final static String DUMP_ALL_STACKS_LIBRARY = "dumpallstacks";

    /**
     * Name of the native library which hosts native helper methods.
     */
	private final static String NATIVE_HELPER_LIBRARY = "nativehelper";
	/**
	 * Return value of getNativeLogLevel method, if native library was not loaded and operation is not possible by that reason.
	 */
	public static final int NATIVE_LIB_NOT_LOADED = -2;
	private final static String NATIVE_THREAD_DUMP_ENABLED_PROPERTY = "nativeThreadDumpEnabled";
	private static boolean threadDumpEnabled = false;
	private static boolean nativeHelperLoaded = false;
	private final static String LOGOFF_HELPER_ENABLED_PROPERTY = "logoffHelperEnabled";
	private static boolean logoffHelperEnabled = true;

    /**
     * Exit codes indicating process restart possibility.
     */
    private final static String RESTARTABLE_EXIT_CODES_PROPERTY = "restartableExitCodes";
    /**
     * Only the first value of the comma-separated property is used, so "42,43" yields 42.
     */
    private final static int restartableExitCode;

	static {
		// Anything other than "true" (ignoring case) disables the thread dump; the logoff helper
		// is enabled unless the property is set to something else.
		threadDumpEnabled = System.getProperty(NATIVE_THREAD_DUMP_ENABLED_PROPERTY,
				"false").equalsIgnoreCase("true");

		logoffHelperEnabled = System.getProperty(LOGOFF_HELPER_ENABLED_PROPERTY,
				"true").equalsIgnoreCase("true");


		if (threadDumpEnabled)
            preloadLibrary(DUMP_ALL_STACKS_LIBRARY, false);
		
		// The helper library is always attempted at class load and reported to the console, since
		// the log facility may not be ready yet.
		nativeHelperLoaded = preloadLibrary(NATIVE_HELPER_LIBRARY, false);

        // A non-numeric first value throws NumberFormatException during class initialisation,
        // which makes the whole class unusable.
        restartableExitCode = Integer.parseInt(System.getProperty(RESTARTABLE_EXIT_CODES_PROPERTY, "42").split(",")[0].trim());
    }
	
	/**
	 * 	Preloads external library to be used for later access.
	 * @param libraryName Name of the library without any platform-specific
	 * additions like prefixes or extensions.
	 * @param withLog true to report through the log facility, false to report to the console.
	 * @return true if library was load without error, otherwise false will be returned
	 */
	public static boolean preloadLibrary(String libraryName, boolean withLog) {
		try {
			preloadLibraryWithException(libraryName, withLog);
			return true;
		} catch (Throwable ex) {
			StringBuilder sb = new StringBuilder(500);
			sb
					.append("Failed while loading library '").append(
							libraryName).append("' from java.library.path = ")
					.append(System.getProperty("java.library.path")).append(
							" with error");
			if (withLog) {
				GlobalSystem.getLogFacility().error().write(sb.toString(), 0,
						ex);
			} else {
				System.err.println(sb.toString());
				ex.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Preloads external library to be used for later access.
	 * @param libraryName Name of the library without any platform-specific
	 * additions like prefixes or extensions.
	 * @param withLog true to report through the log facility, false to report to the console.
	 * @throws Exception If library can not be loaded
	 */
	public static void preloadLibraryWithException(String libraryName, boolean withLog) throws Exception {
		StringBuilder sb = new StringBuilder(100);
		sb.append("Loading library '").append(libraryName).append("'...");
		if (withLog) {
			GlobalSystem.getLogFacility().debug().write(0, sb.toString());
		}else{
			System.out.println(sb.toString());
		}
		System.loadLibrary(libraryName);
		sb.setLength(0);
		sb.append("Library '").append(libraryName).append("' has been loaded successfully.");
		if (withLog) {
			GlobalSystem.getLogFacility().debug().write(0, sb.toString());
		}else{
			System.out.println(sb.toString());
		}
	}
	/**
	 * Obtains the currently running process ID from the native library.
	 * @return Current process ID of the application.
	 */
	public static int getPID() {
		// Throws UnsatisfiedLinkError when the helper library is not loaded; unlike createFileAt,
		// it does not check nativeHelperLoaded.
		return nativeGetPID();
	}

	
	private native static int nativeGetPID();

  /**
   * Invokes the native dump of all the stacks.
   */
  public static void dumpAllStacksNative() {
    nativeDumpAllStacks();
  }

  
	private native static void nativeDumpAllStacks();
    /**
     * Get the stack of the current thread.
     * @return stack trace of the current thread.
     */
    public static String getCurrentThreadStack() {
        StringWriter out = new StringWriter();
        try {
            // A framePrefix of 1 skips this method's own frame in the dump of the calling thread.
            dumpAllStacks(out, Thread.currentThread().getId(), 1);
        } catch (IOException e) {
            e.printStackTrace(new PrintWriter(out, true));
        }
        return out.toString();
	}
	
		
	/**
	 * 	Dumps to the process output stream information about all threads created
	 * within the process.
	 * Attention: uses java.lang.management.ThreadMXBean and reflects thread stacks asynchronously
	 */
	public static void dumpAllStacks() {
		try {
			dumpAllStacks( new OutputStreamWriter(System.out) );
		} catch (IOException e) {
			GlobalSystem.getLogFacility().error().write(e);
		}
	}


	/**
	 * Performs a Java stack dump to the debug log.
	 * Attention: uses java.lang.management.ThreadMXBean and reflects thread stacks asynchronously
	 */
	public static void dumpAllStacksToLog() {
		dumpAllStacksToLog(GlobalSystem.getLogFacility().debug(), null, "");
	}

	/**
	 * 	Dumps to the given log the information about all threads created within the JVM.
	 * @param log Logger to dump data to.
	 * @param flag Flag passed to the logger.
	 * @param header Header string written before the dump.
	 * Attention: uses java.lang.management.ThreadMXBean and reflects thread stacks asynchronously
	 */
	public static void dumpAllStacksToLog(ILogger log, Object flag,
			String header) {
		try {
			StringWriter w = new StringWriter(20480);
			w.write(header);
			dumpAllStacks(w);
			log.write(flag, w.getBuffer());
		} catch (IOException e) {
			GlobalSystem.getLogFacility().error().write(e);
		}
	}
	/**
	 * 	Dumps information about all threads created within the JVM.
	 * Information is written to given Writer "w", which is flushed afterwards.
	 * Attention: uses java.lang.management.ThreadMXBean and reflects thread stacks asynchronously
	 * @param w Writer to dump data to.
	 * @throws java.io.IOException if writer throws exception in case of an input/output stream problem
	 */
	public static void dumpAllStacks(final Writer w) throws IOException{
		dumpAllStacks(w, null);
	}

	/**
	 * 	Get stacks for all threads whose names match the given pattern
	 * @param writer writer
	 * @param threadNamePrefix thread name pattern, or null for all threads
	 * @throws java.io.IOException if writer throws exception in case of an input/output stream problem
	 */
	public static void dumpAllStacks(Writer writer, String threadNamePrefix) throws IOException {
		dumpAllStacks(writer, threadNamePrefix, 0);
	}
    
	/**
	 * 	Get stacks for all threads whose names match the given pattern
	 * @param w writer
	 * @param threadNamePrefix thread name pattern, or null for all threads
     * @param framePrefix number of top stack frames could be filtered out. Pass 0 to avoid that
	 * @throws java.io.IOException if writer throws exception in case of an input/output stream problem
	 */
    public static void dumpAllStacks(Writer w, String threadNamePrefix, int framePrefix) throws IOException {
        // framePrefix is raised here and again in each branch to skip this utility's own frames;
        // each branch adds a different amount because the two stack sources differ in depth. With
        // 0 passed, nothing is skipped.
        if (framePrefix > 0)
            framePrefix++;

        // this code catches class incompatibility with old JVMs and uses old stuff if necessary
		try {
			if (framePrefix > 0) // to get "method" from thread info 
				framePrefix++;

			ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
			// Requests locked monitors and synchronizers so that threadInfoToString can list the
			// held locks.
			ThreadInfo[] infos = threadMXBean.dumpAllThreads(true, true);

			sortByThreadName(infos, new ThreadNameExtractor<ThreadInfo>() {
				@Override
				public String getKey(ThreadInfo ti) {
					return ti.getThreadName();
				}
			});
            for (ThreadInfo ti : infos) {
                // The thread name is matched against the prefix as a case-insensitive pattern via
                // isStringLike.
                if (threadNamePrefix != null && !UtilityFunctions.isStringLike(ti.getThreadName(), threadNamePrefix, true))
                    continue;

                // ATTENTION: that call doesn't print information about REAL locks in case it holds an "object.wait" lock
                w.write(threadInfoToString(ti, framePrefix));
            }
		} catch (Throwable e) { // Error seems to cover possible class compatibility problem
			w.write("Cannot use ThreadMXBean " + e.getMessage() + ". Using Thread#getAllStackTraces() instead\n");
			if (framePrefix > 0)
				framePrefix += 2; // to get "level" or "method" from stack trace

			Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
			Thread[] threads = map.keySet().toArray(new Thread[map.size()]);

			sortByThreadName(threads, new ThreadNameExtractor<Thread>() {
				@Override
				public String getKey(Thread thread) {
					return thread.getName();
				}
			});
			for (Thread t : threads) {
				String name = t.getName();
                if (threadNamePrefix == null || UtilityFunctions.isStringLike(name, threadNamePrefix, true)) {
                    w.write("\"" + name + "\" Id=" + t.getId() + "\n");
                    StackTraceElement[] stackTrace = map.get(t);
                    int i = 0;
                    for (StackTraceElement stackTraceElement : stackTrace) {
                        i++;
                        if (i > framePrefix)
                            w.write("\tat " + stackTraceElement + "\n");
                    }
                    w.write("\n");
                }
			}
		}
		// Flushed on both paths so that a wrapped System.out writer actually emits the dump.
		w.flush();
	}

    /**
     * Get stack for the thread with thread ID
     * @param w Writer to dump data to.
     * @param threadId Thread ID to search for stack of
     * @param framePrefix number of top stack frames could be filtered out. Pass 0 to avoid that
     * @throws IOException if writer throws exception in case of an input/output stream problem
     */
    protected static void dumpAllStacks(final Writer w, long threadId, int framePrefix) throws IOException {
        if (framePrefix > 0)
            framePrefix++;

        // this code catches class incompatibility with old JVMs and uses old stuff if necessary
		try {
			if (framePrefix > 0) // to get "method" from thread info 
				framePrefix++;

			ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
			ThreadInfo[] infos = threadMXBean.dumpAllThreads(true, true);

            for (ThreadInfo ti : infos) {
                if (ti.getThreadId() != threadId)
                    continue;

                // ATTENTION: that call doesn't print information about REAL locks in case it holds an "object.wait" lock
                w.write(threadInfoToString(ti, framePrefix));
                break;
            }
		} catch (Error e) { // Error seems to cover possible class compatibility problem
			w.write("Cannot use ThreadMXBean " + e.getMessage() + ". Using Thread#getAllStackTraces() instead\n");
			if (framePrefix > 0)
				framePrefix += 2; // to get "level" or "method" from stack trace

			Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
			Thread[] threads = map.keySet().toArray(new Thread[map.size()]);

			for (Thread t : threads) {
                if (t.getId() == threadId) {
                    w.write("\"" + t.getName() + "\" Id=" + t.getId() + "\n");
                    StackTraceElement[] stackTrace = map.get(t);
                    int i = 0;
                    for (StackTraceElement stackTraceElement : stackTrace) {
                        i++;
                        if (i > framePrefix)
                            w.write("\tat " + stackTraceElement + "\n");
                    }
                    w.write("\n");
                    break;
                }
			}
		}
		w.flush();
	}

    /**
     * Reconstruct to string thread info.
     * Copy of the ThreadInfo.toString() without its limit on stack depth.
     * @param ti thread info
     * @return string with info about the thread
     */
	public static String threadInfoToString(ThreadInfo ti) {
		return threadInfoToString(ti, 0);
	}

	/**
	 * Reconstruct to string thread info with stack info filtered
	 * @param ti thread info
     * @param framePrefix number of top stack frames could be filtered out. Pass 0 to avoid that
	 * @return string with info about the thread
	 */
    public static String threadInfoToString(ThreadInfo ti, int framePrefix) {
        // The caller's count is raised by one more so that this method's own frame is also
        // skipped.
        if (framePrefix > 0)
            framePrefix++;

        StringBuilder sb = new StringBuilder("\"" + ti.getThreadName() + "\"" +
                " Id=" + ti.getThreadId() + " " + ti.getThreadState());
        if (ti.getLockName() != null) {
            sb.append(" on " + ti.getLockName());
        }
        if (ti.getLockOwnerName() != null) {
            sb.append(" owned by \"" + ti.getLockOwnerName() +
                    "\" Id=" + ti.getLockOwnerId());
        }
        if (ti.isSuspended()) {
            sb.append(" (suspended)");
        }
        if (ti.isInNative()) {
            sb.append(" (in native)");
        }
        sb.append('\n');
        StackTraceElement[] stackTrace = ti.getStackTrace();
        int i = 0;
        for (int frame = 0; frame < stackTrace.length; frame++) {
            i++;
            if (i <= framePrefix)
                continue;

            StackTraceElement ste = stackTrace[frame];
            sb.append("\tat " + ste.toString());
            sb.append('\n');
            // Frame 0 is the top of the stack, where ThreadInfo reports what the thread is blocked
            // or waiting on. That frame is skipped when framePrefix is greater than 0, so the lock
            // line is then omitted.
            if (frame == 0 && ti.getLockInfo() != null) {
                Thread.State ts = ti.getThreadState();
                switch (ts) {
                    case BLOCKED:
                        sb.append("\t-  blocked on " + ti.getLockInfo());
                        sb.append('\n');
                        break;
                    case WAITING:
                        sb.append("\t-  waiting on " + ti.getLockInfo());
                        sb.append('\n');
                        break;
                    case TIMED_WAITING:
                        sb.append("\t-  waiting on " + ti.getLockInfo());
                        sb.append('\n');
                        break;
                    default:
                }
            }

            for (MonitorInfo mi : ti.getLockedMonitors()) {
                // Monitors are listed beneath the frame at whose stack depth they were locked; the
                // depth counts from the top frame regardless of framePrefix.
                if (mi.getLockedStackDepth() == frame) {
                    sb.append("\t-  locked " + mi);
                    sb.append('\n');
                }
            }
        }

        LockInfo[] locks = ti.getLockedSynchronizers();
        if (locks.length > 0) {
            sb.append("\n\tNumber of locked synchronizers = " + locks.length);
            sb.append('\n');
            for (LockInfo li : locks) {
                sb.append("\t- " + li);
                sb.append('\n');
            }
        }
        sb.append('\n');
        return sb.toString();
    }

	/**
	 * Get an indicator whether native threads dump is enabled
	 * @return true if native dump enabled in system property: "nativeThreadDumpEnabled" = true; otherwise false.
	 */
	public static boolean isDumpAllStacksNativeEnabled() {
		return threadDumpEnabled;
	}
	
	/**
	 * Get an indicator whether native helper library is loaded
	 * @return true if native helper library loaded; otherwise false.
	 */
	public static boolean isNativeHelperLoaded() {
		return nativeHelperLoaded;
	}

	
	/**
	 * Gets an indicator whether log off operation should go using logoff helper.
	 * @return 
	 *  <li> true if system property: "logoffHelperEnabled" = true or not defined;
	 *  <li> false otherwise.
	 */
	public static boolean isLogoffHelperEnabled() {
		return logoffHelperEnabled;
	}
	
    /**
     * Sets logging level for the native library.
     * @param level native log level
     */
    public static void setNativeLogLevel(int level) {
       	 try{
       		 nativeSetNativeLogLevel(level);
       	 } catch (Throwable e) {
   		 }
    }

	/**
	 * Gets native log level.
	 * @return native log level value or {@value NATIVE_LIB_NOT_LOADED}, if the native call fails
	 */
	public static int getNativeLogLevel() {
		int level = NATIVE_LIB_NOT_LOADED;
		try {
			level = nativeGetNativeLogLevel();
		} catch (Throwable e) {
		}
		return level;
	}

	private native static void nativeSetNativeLogLevel(int level);
	private native static int nativeGetNativeLogLevel();

    /**
     * Actions that should be taken when native thread is attached.
     */
    public static void onNativeThreadAttached() {
        // correct usage of context class loader
        if (Thread.currentThread().getContextClassLoader() == null)
            Thread.currentThread().setContextClassLoader(GlobalSystem.getSystemClassLoader());
    }

	/**
	 * Gets number of threads without daemon.
	 * @return int - number of threads without daemon
	 */
	 public static int getNotDaemonThreadCount() {
		// Walks up to the root thread group so that the count covers every group in the JVM, not
		// just the current one.
		ThreadGroup t = Thread.currentThread().getThreadGroup();
		ThreadGroup tp = t;
		do {
			t = tp;
			tp = t.getParent();
		} while (tp != null);
		return countNonDaemonThreads(t);// Total number of non Daemon threads.
	}
	
	/**
	 * Performs recursive calculation of non-demon threads.
	 * @return int - number of non-daemon threads in the given group and its subgroups
	 * @param group - input group of threads
	 */
	private static int countNonDaemonThreads(ThreadGroup group) {
		if (group == null)
			return 0;

		// activeCount is only an estimate; enumerate can fill fewer slots, which leaves nulls that
		// are subtracted below.
		int activeCount = group.activeCount();
		Thread[] threads = new Thread[activeCount];
		// Non-recursive enumeration, because subgroups are counted by the recursion below; a
		// recursive call here would count them twice.
		group.enumerate(threads, false);
		for (int i = 0; i < threads.length; i++) {
			if (threads[i] == null || threads[i].isDaemon()) {
				activeCount--;
			}
		}
	
		ThreadGroup[] groups = new ThreadGroup[group.activeGroupCount()];
		group.enumerate(groups, false);
		for (int i = 0; i < groups.length; i++) {
			activeCount += countNonDaemonThreads(groups[i]);
		}
	
		return activeCount;
	}

    /**
     * Exits the process with the first configured restartable exit code.
     */
    public static void restartProcessIfPossible() {
        System.exit(restartableExitCode);
    }

    /**
     * Creates file at given path with given size using the native helper library.
     * @param path file path, as native platform allows.
     * @param size expected size of the file in bytes
     * @return -2 if native library was not loaded and operation is not possible by that reason.
     *          Otherwise the value returned by native method.
     */
    public static int createFileAt(String path, long size) {
        // Returns -2 without calling native code when the helper library failed to load.
        return nativeHelperLoaded ? nativeCreateFileAt(path, size) : NATIVE_LIB_NOT_LOADED;
    }

    private native static int nativeCreateFileAt(String path, long size);

    /**
     * Defines application logic required to extract sorting key from given object.
     * @param <ArgType>
     */
    private interface ThreadNameExtractor<ArgType> {
        String getKey(ArgType arg);
    }

    private static <T> void sortByThreadName(T[] threads, final ThreadNameExtractor<T> extractor) {
        Arrays.sort(threads, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                // Case-insensitive ordering groups thread names regardless of capitalisation; a
                // null thread name would throw here.
                return String.CASE_INSENSITIVE_ORDER.compare(extractor.getKey(o1), extractor.getKey(o2));
            }
        });
    }
}
