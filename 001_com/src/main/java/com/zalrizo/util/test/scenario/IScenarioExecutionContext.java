package com.zalrizo.util.test.scenario;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * State shared across the actions of one scenario run.
 */
public interface IScenarioExecutionContext {

  /**
   * Pushes some action-specific data. This data can be used in the following scenario actions
   */
  public void setValue(String name, String value);
  /**
   * Each overload stores a value under a name for later actions to read.
   */
  public void setValue(String name, String[] value);
  public void setValue(String name, long value);
  public void setValue(String name, long[] value);
  public void setValue(String name, double value);
  public void setValue(String name, Map value);
  public void setValue(String name, List value);
  
  /**
   * Adds a finally-action that is called after the test scenario.
   */
  public void addFinallyAction( IScenarioAction action, IScenarioActionParameters parameters, IScenarioActionValues value, int priority );
  
  /*
   * Add finally action with priority 50
   */
  public default void addFinallyAction( IScenarioAction action, IScenarioActionParameters parameters, IScenarioActionValues values) {
      // 50 is the default priority for finally-actions.
      addFinallyAction(action, parameters, values, 50);
  }

  /**
   * Same as {@code addFinallyAction( IScenarioAction action ...) }, but allows one to define an action using a text form 
   */
  public void addFinallyAction(String actionName, IScenarioActionParameters parameters, IScenarioActionValues value, int priority) throws ScenarioActionException;
  
  /**
   * Adds an action that is called in case if some error occurs during executing test scenario
   */
  public void executeOnTestFailure( IScenarioAction action, IScenarioActionParameters parameters, IScenarioActionValues value );
  
  /**
   * Same as {@code executeOnTestFailure( IScenarioAction action ...) }, but allows one to define an action using a text form 
   */
  public void executeOnTestFailure(String actionName, IScenarioActionParameters parameters, IScenarioActionValues value) throws ScenarioActionException;
  
  
  /**
   * Tries to find file using the specified file descriptor.
   */
  public File getFile(String path);


}
