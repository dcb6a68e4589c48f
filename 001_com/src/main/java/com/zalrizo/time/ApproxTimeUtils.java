/*
 * Approximates wall-clock time at nanosecond resolution as System.nanoTime plus an offset fixed at
 * class load. Later changes to the OS clock are not followed, and main shows this by printing the
 * system millis beside the derived value.
 */
package com.zalrizo.time;

class ApproxTimeUtils {

    static final long OFFSET = System.currentTimeMillis() * 1000000 - System.nanoTime();

    static long currentTimeMicros() {
        return currentTimeNanos() / 1000;
    }

    static long currentTimeNanos() {
        return System.nanoTime() + OFFSET;
    }

    public static void main(String[] args) throws InterruptedException {
        while (true) {
            Thread.sleep(5333);
            long m = System.currentTimeMillis();
            long us = TimeUtils.currentTimeMicros();
            System.out.println(m);
            System.out.println(us / 1000);
            System.out.println("Now try to update/change the time in OS...The difference will become more than 1 ms");
        }
    }
}
