package com.zalrizo.workflow;

import static org.junit.Assert.assertEquals;

import com.zalrizo.util.Configurator;

import org.junit.Test;

/**
 * A process runs to its end on the pool's threads.
 */
public class WfProcessTest {

    @Test(timeout = 10000)
    public void activityWithoutMethodEndsTheProcess() {
        WfProcess process = new WfProcess(new Configurator(), "order");
        Configurator properties = new Configurator();
        properties.put("Class", WfProcessTest.class.getName());
        // This class has no such method, so the activity cannot run it.
        properties.put("Method", "noSuchMethod");
        WfActivity activity = new WfActivity("check", properties, process);

        process.start();
        // A missing method still ends the activity, with result code 1. The timeout catches a
        // process that never ends.
        assertEquals(1, activity.getResult().getResultCode());
    }
}
