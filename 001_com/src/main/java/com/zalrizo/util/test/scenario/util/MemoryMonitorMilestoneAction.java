/*
 * Scenario step that forces a collection on every component, then logs and stores the resulting
 * memory figures through the shared MemoryMonitor, which must be injected before perform runs.
 */
package com.zalrizo.util.test.scenario.util;

import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;

/**
 * Scenario action that prints memory usage statistics into log file.
 */
public class MemoryMonitorMilestoneAction implements IScenarioAction {
    private MemoryMonitor memoryMonitor;

    public void setMemoryMonitor(MemoryMonitor memoryMonitor) {
        this.memoryMonitor = memoryMonitor;
    }

    @Override
    public void perform(IScenarioActionParameters parameters, IScenarioActionValues values, IScenarioExecutionContext context) throws ScenarioActionException, InvalidActionParameterException, InterruptedException {
        // Collecting first means print and save report the readings taken right after the
        // collection.
        memoryMonitor.garbageCollect();
        memoryMonitor.print();
        memoryMonitor.save(context);
    }
}
