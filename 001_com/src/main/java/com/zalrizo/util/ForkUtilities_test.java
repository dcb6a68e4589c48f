/*
 * Exercises ForkUtilities. Started with no arguments, the program prints its runtime name, forks
 * itself with the argument "A" and waits. The child then has exactly that one argument, so it
 * takes the test2 path instead of forking again.
 */
package com.zalrizo.util;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

public class ForkUtilities_test {

    private static void printProcessId(PrintStream out) {
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        // Each process prints its own runtime name, so parent and child output can be told apart.
        String name = runtimeMXBean.getName();
        out.println("Current process PID is " + name);
    }

    public static void test() throws Exception {
        System.out.println("Test1");
        printProcessId(System.out);

        ForkUtilities.fork("A").waitFor();

        System.out.println("Test1 is done");
    }

    public static void test2(String... args) throws Exception {
        System.err.println("Test2: " + args[0]);
        printProcessId(System.err);
        // The parent stays blocked in waitFor for at least this pause before printing its done
        // line.
        Thread.sleep(1000);
        System.err.println("Test2 is done");
    }

    public static void main(String[] args) throws Exception {
        if(args.length == 0) {
            test();
        } else {
            test2(args);
        }
    }
}
