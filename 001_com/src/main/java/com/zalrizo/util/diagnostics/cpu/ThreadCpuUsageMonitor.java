package com.zalrizo.util.diagnostics.cpu;

import com.zalrizo.util.map.LongToObjectHashMap;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;

/**
 * measures CPU usage for all live threads and keeps it for a while for dead
 * threads
 */
class ThreadCpuUsageMonitor implements Runnable {

    private final ThreadMXBean threadMxBean;
    private int distance;
    private LongToObjectHashMap<InternalInfo> infos;

    ThreadCpuUsageMonitor(ThreadMXBean threadMxBean) {
        this.threadMxBean = threadMxBean;
        infos = new LongToObjectHashMap<InternalInfo>();
    }

    // on every run saves info for live threads and info for dead threads
    // limited by distance
    @Override
    public synchronized void run() {
        if (!threadMxBean.isThreadCpuTimeEnabled()) {
            // capability has been turned off at runtime, drop all we
            // collected
            infos.clear();
            return;
        }
        // Sized to the previous map's size so steady-state runs do not rehash.
        LongToObjectHashMap<InternalInfo> updated = new LongToObjectHashMap<InternalInfo>(infos.size());

        for (long id : threadMxBean.getAllThreadIds()) {
            // Returns -1 if the thread died after getAllThreadIds, and that value is stored like
            // any other sample.
            long total = threadMxBean.getThreadCpuTime(id);
            long user = threadMxBean.getThreadUserTime(id);
            // Removing from the old map is what leaves only dead threads in infos for the loop
            // below.
            InternalInfo info = infos.remove(id);
            if (info == null)
                info = new InternalInfo(id, distance + 1, total, user);
            else
                info.updateLive(total, user);

            updated.put(id, info);
        }

        // moved dead threads into updated map
        for (LongToObjectHashMap.Entry entry : infos.entrySet()) {
            InternalInfo info = (InternalInfo) entry.getValue();
            if (info.isExhausted())
                // remove dead thread info when tail flushed
                continue;

            // A dead thread is kept for countdown_ + 1 more runs, so diffs across the window
            // settle to zero before the record is dropped.
            info.updateDead();
            updated.put(entry.getKey(), info);
        }

        // Swapping the whole map means threads missing from both loops are discarded.
        infos = updated;
    }

    /**
     * get information about top threads according to given metrics
     */
    public ThreadCpuUsageInfo[] getThreadCpuUsageInfos(int baseIteration, int topCount, int stackDepth) {
        ThreadCpuUsageInfo[] a = getAllThreadCpuUsageInfos(baseIteration);
        // topCount larger than the tracked thread count is clamped; a negative topCount makes
        // copyOf throw.
        int len = Math.min(topCount, a.length);
        sort(a, len);
        enrich(a, len, stackDepth);

        return Arrays.copyOf(a, len);
    }

    /**
     * get info with cpu usage for all tracked threads
     */
    synchronized ThreadCpuUsageInfo[] getAllThreadCpuUsageInfos(int baseIteration) {
        ThreadCpuUsageInfo[] a = new ThreadCpuUsageInfo[infos.size()];
        int fill = 0;
        for (InternalInfo info : infos.values()) {
            ThreadCpuUsageInfo r = new ThreadCpuUsageInfo();
            r.id_ = info.id_;
            r.totalCpuTime_ = info.total_.diff(baseIteration);
            r.userCpuTime_ = info.user_.diff(baseIteration);
            a[fill++] = r;
        }
        return a;
    }

    /**
     * Partial selection sort: only the first len slots end up ordered by total CPU time,
     * descending; the rest stay unordered.
     */
    void sort(ThreadCpuUsageInfo[] a, int len) {
        // this is a non-bubble bubble-sort
        // ( number of non-dead threads should not be huge and number of
        // returned top threads should be even less
        int sz = a.length;
        for (int i = 0; i < len; i++) {
            long maxPart = a[i].totalCpuTime_;
            for (int j = i + 1; j < sz; j++) {
                long cur = a[j].totalCpuTime_;
                // Swapping on each larger value keeps a[i] the running maximum, so ties keep the
                // earlier element.
                if (maxPart < cur) {
                    maxPart = cur;
                    ThreadCpuUsageInfo r = a[i];
                    a[i] = a[j];
                    a[j] = r;
                }
            }
        }
    }

    void enrich(ThreadCpuUsageInfo[] a, int len, int stackDepth) {
        long[] ids = new long[len];
        for (int i = 0; i < len; i++)
            ids[i] = a[i].id_;
        // getThreadInfo returns entries in ids order, with null for threads no longer alive.
        ThreadInfo[] infos = ids.length == 0? new ThreadInfo[0] : threadMxBean.getThreadInfo(ids, stackDepth);
        for (int i = 0; i < len; i++) {
            ThreadInfo ti = infos[i];
            ThreadCpuUsageInfo r = a[i];
            if (ti == null) {
                // thread is dead
                r.stackTrace_ = new StackTraceElement[0];
                // Leading space kept so the title reads after the id when printed.
                r.title_ = " died";
            } else {
                // there is potential race here, but it is not significant
                // (thread could die), only final message might loose some
                // details
                r.stackTrace_ = ti.getStackTrace();
                r.title_ = "[" + ti.getThreadName() + "]";
            }
        }
    }

    public static class ThreadCpuUsageInfo {
        public long id_;
        public long totalCpuTime_;
        public long userCpuTime_;
        public String title_;
        public StackTraceElement[] stackTrace_;
    }

    // storage for detailed per-thread statistics. For dead threads this record
    // could hold only numbers
    static class InternalInfo {

        final long id_;
        final CpuTimeHistory total_;
        final CpuTimeHistory user_;
        /**
         * Counts remaining runs before a dead thread's record is discarded; starts at distance.
         */
        int countdown_;

        InternalInfo(long id, int distance, long total, long user) {
            id_ = id;
            total_ = new CpuTimeHistory(distance, total);
            user_ = new CpuTimeHistory(distance, user);
            countdown_ = distance;
        }

        void updateLive(long total, long user) {
            total_.put(total);
            user_.put(user);
        }

        void updateDead() {
            // for dead thread we put same value, so - diff would return 0
            total_.put(total_.get(0));
            user_.put(user_.get(0));
            countdown_--;
        }

        boolean isExhausted() {
            // Strictly below zero, so a record with countdown 0 survives one more run.
            return countdown_ < 0;
        }

    }

    /**
     * define distance between two thread cpu usage data points
     */
    public void ensureDistance(int distance) {
        if (this.distance < distance)
            this.distance = distance;
    }
}
