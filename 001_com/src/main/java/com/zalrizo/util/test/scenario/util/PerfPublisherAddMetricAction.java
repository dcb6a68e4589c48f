/*
 * Scenario step that reads name, value, unit and an optional isRelevant flag from its parameters
 * and hands them to the report listener, which attaches the metric to the innermost scenario still
 * running.
 */
package com.zalrizo.util.test.scenario.util;

import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;

/**
 * Scenario action that adds metric for perf publisher scenario state listener.
 */
public class PerfPublisherAddMetricAction implements IScenarioAction {
    private PerfPublisherScenarioStateListener perfPublisher;

    public void setPerfPublisher(PerfPublisherScenarioStateListener perfPublisher) {
        this.perfPublisher = perfPublisher;
    }

    @Override
    public void perform(IScenarioActionParameters parameters, IScenarioActionValues values, IScenarioExecutionContext context) throws ScenarioActionException, InvalidActionParameterException, InterruptedException {
        String name = parameters.getStringValue("name");
        String value = parameters.getStringValue("value");
        String unit = parameters.getStringValue("unit");
        // isRelevant is true when omitted; value stays text and is written unchanged into the
        // report's mesure attribute.
        boolean isRelevant = parameters.getBooleanValue("isRelevant", true);
        perfPublisher.addMetric(name, value, unit, isRelevant);
    }
}
