/*
 * Unchecked exception with no message, declared by IScenarioStateListener.onScenarioStarted.
 */
package com.zalrizo.util.test.scenario;

public class BreakScenarioException extends RuntimeException {

    private static final long serialVersionUID = -6616581445552329184L;
}
