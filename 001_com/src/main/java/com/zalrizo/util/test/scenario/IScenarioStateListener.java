/*
 * Callbacks for a scenario file starting, finishing or failing; only the start callback declares
 * BreakScenarioException.
 */
package com.zalrizo.util.test.scenario;

public interface IScenarioStateListener {
  
  public void onScenarioStarted( String fileName ) throws BreakScenarioException;
  public void onScenarioFinished( String fileName );
  public void onScenarioError( String fileName, Throwable exception, String context);
  
}
