/*
 * Demonstrates the chained logging calls of GFLogFacilityManager, using two LoggingComponent
 * instances: one switched on through the global variable "gVar1" and one switched on directly.
 * main builds one instance and then runs plain messages, messages with typed values, and recursive
 * logging. The constructor touches ExampleGlobalSystem so that its static block, which initializes
 * the facility from "props.txt", runs once before any log call.
 */
package com.zalrizo.util.log.garbagefree.usageexample;

import com.zalrizo.util.log.garbagefree.GFLogFacilityManager;
import com.zalrizo.util.log.garbagefree.util.LoggingComponent;

import java.util.Date;

public class ExampleUserClass {

    /**
     * Bound to "gVar1", so enable() sets that variable to "true" and the registry listener turns
     * the flag on.
     */
    private final LoggingComponent exampleComponent = new LoggingComponent("ExampleTestClass", "gVar1").enable();
    /**
     * No variable name, so enable() sets the flag directly.
     */
    private final LoggingComponent reentraceComponent =  new LoggingComponent("ReentraceTest", null).enable();

    private ExampleUserClass() {
        // Calling the empty get() forces ExampleGlobalSystem to load, which runs its one-time
        // initialization.
        ExampleGlobalSystem.get();
    }

    private void logFoo() {

        GFLogFacilityManager.info(exampleComponent).publish("-------foo()");

        // trying to publish through not default facility
        GFLogFacilityManager.getLogFacility("My Facility").info(exampleComponent).append("Test message").publish();

		GFLogFacilityManager.info(exampleComponent).append("Test message").publish();

		GFLogFacilityManager.info(exampleComponent).append("Test message").publish();

		// the message can also be passed directly to publish()
		GFLogFacilityManager.info(exampleComponent).publish("Test message");

	}

    private void logBar() {
    	GFLogFacilityManager.info(exampleComponent).publish("-------bar()");

    	boolean isAcceptable = true;
    	int someDecimalValue = 1234567;
    	String strValue = "TEST";

        if (isAcceptable) {
            // Passes the int and the timestamp as typed values rather than concatenating them into
            // one String first.
            GFLogFacilityManager.
					info(exampleComponent).
					append("Got ").append(someDecimalValue).
					append(" from ").
					append(strValue).
					append(" at ").
					appendTimestamp(System.currentTimeMillis()).
					publish();
        }
    	GFLogFacilityManager.
				info(exampleComponent).
				append("Got ").append(someDecimalValue).
				append(" from ").
				append(strValue).
				append(" at ").
				appendTimestamp(System.currentTimeMillis()).
				publish();

    	// the same message built as a single String
    	GFLogFacilityManager.info(exampleComponent).publish("Got " + someDecimalValue + " from " + strValue + " at " + new Date());
    }

    /**
     * Builds the digits from number down to 1 and logs each call, so countdownString(4) publishes
     * getMe(4), getMe(3), getMe(2) and getMe(1), then returns "4321".
     */
    private String countdownString(int number) {
        GFLogFacilityManager.info(reentraceComponent).append("getMe(").append(number).append(')').publish();
        if (number == 1) return String.valueOf(number);
        return number + countdownString(number - 1);
    }

    /**
     * The outer record has already been started and given "External log|" before countdownString
     * runs, so the inner records are published while that record is still open.
     */
    private void logReentrance(int max) {
        GFLogFacilityManager.info(reentraceComponent).append("-------reentraceN(").append(max).append(')').publish();
        // 'external log' is recursively reentraced inside and outside countdownString
        GFLogFacilityManager.
                info(reentraceComponent).
                append("External log").
                append('|').
                append(countdownString(max)).
                append('|').
                append("external log").
                publish();
    }

	/**
	 * @param args - ignored
	 */
	public static void main(String[] args) {
        ExampleUserClass euc = new ExampleUserClass();
        euc.logFoo();
        euc.logBar();
        // Runs with 1, 4 and 7 so that the recursion depth grows, giving 1, 4 and 7 nested
        // records.
        euc.logReentrance(1);
        euc.logReentrance(4);
        euc.logReentrance(7);
    }

}
