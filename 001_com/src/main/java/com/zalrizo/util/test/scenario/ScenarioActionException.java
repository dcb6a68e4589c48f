/*
 * Checked exception for failing scenario actions that can wrap a cause.
 */
package com.zalrizo.util.test.scenario;

public class ScenarioActionException extends Exception {

    private static final long serialVersionUID = 4348982838696343758L;

    public ScenarioActionException( String message ) {
        this( message, null );
    }

    public ScenarioActionException( Throwable thr ) {
        // Takes the cause's message, which may be null.
        this( thr.getMessage(), thr );
    }

    public ScenarioActionException( String message, Throwable thr ) {
        super( message, thr );
    }
}
