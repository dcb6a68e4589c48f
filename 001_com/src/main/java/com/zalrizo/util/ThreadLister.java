package com.zalrizo.util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Lists the threads of the process, for the debug listThreads command.
 */
public class ThreadLister {

    public enum SortMode {
        NONE, ASC, DESC
    }

    /**
     * Writes one line for each live thread whose name matches the filter (a regular expression,
     * or null for all), sorted by name as the mode asks.
     */
    public static void listAllThreads(PrintWriter out, SortMode sort, String filter) {
        // find, not matches: the filter may match anywhere in the name, so "pool" selects
        // "my-pool-1". An invalid expression throws PatternSyntaxException.
        Pattern pattern = null == filter ? null : Pattern.compile(filter);
        List<Thread> threads = new ArrayList<Thread>();
        // A snapshot of the live threads; the stack traces themselves are not used.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (null == pattern || pattern.matcher(thread.getName()).find())
                threads.add(thread);
        }
        Comparator<Thread> byName = Comparator.comparing(Thread::getName);
        if (sort == SortMode.ASC)
            threads.sort(byName);
        else if (sort == SortMode.DESC)
            threads.sort(byName.reversed());
        for (Thread thread : threads) {
            // A thread that has ended has no group, which is printed as "-".
            out.println(thread.getName() + " [id=" + thread.getId() + ", state=" + thread.getState() + ", priority="
                    + thread.getPriority() + (thread.isDaemon() ? ", daemon" : "") + ", group="
                    + (null == thread.getThreadGroup() ? "-" : thread.getThreadGroup().getName()) + "]");
        }
        out.println(threads.size() + " threads");
        out.flush();
    }
}
