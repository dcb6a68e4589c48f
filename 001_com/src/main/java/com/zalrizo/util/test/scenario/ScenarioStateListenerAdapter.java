/*
 * Lets a scenario state listener implement only the callbacks it needs, since every method
 * defaults to doing nothing.
 */
package com.zalrizo.util.test.scenario;

public interface ScenarioStateListenerAdapter extends IScenarioStateListener {
  @Override
  default void onScenarioStarted(String name) {
  }

  @Override
  default void onScenarioFinished(String scenarioId) {
  }

  @Override
  default void onScenarioError(String scenarioId, Throwable ex, String errMessage) {
  }
}
