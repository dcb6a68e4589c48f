/*
 * Drives an RDProviderMonitor from main against a fixed accessor named TestProvider that lists the
 * records ABC and DE. It asserts nothing: the reports go to the log, and the reader checks them
 * there.
 */
package com.zalrizo.recorddata.diagnostics;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.util.GlobalSystem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.easymock.EasyMock;

public class RDProviderMonitor_test {
    public static void main(String[] args) throws InterruptedException {
        RDProviderMonitor.IRDProviderAccessor provider = new RDProviderMonitor.IRDProviderAccessor() {
            @Override
            public String getName() {
                return "TestProvider";
            }

            @Override
            public String getStatus() {
                return "connected";
            }

            @Override
            public Set<String> getAllRecordNames() {
                return new HashSet<String>(Arrays.asList("ABC", "DE"));
            }
        };

        // Strict mocks switched to replay mode that only answer getName, which registerUpdate
        // calls when detail is on.
        IRDRecord rec1 = EasyMock.createStrictMock(IRDRecord.class);
        EasyMock.expect(rec1.getName()).andReturn("ABC").anyTimes();
        EasyMock.replay(rec1);

        IRDRecord rec2 = EasyMock.createStrictMock(IRDRecord.class);
        EasyMock.expect(rec2.getName()).andReturn("DE").anyTimes();
        EasyMock.replay(rec2);

        RDProviderMonitor monitor = new RDProviderMonitor(provider);
        // Starts monitoring with a 2-second interval and per-record detail, so the three provider
        // updates that follow are counted because the task now exists.
        monitor.setParams(2, true);

        // Simulate update a cycle
        monitor.registerProviderUpdate();
        monitor.registerProviderUpdate();
        monitor.registerProviderUpdate();

        // The first one-second tick falls inside this sleep and reports at once, showing avg rate
        // 0.0 and the three provider updates as (1.5), because the first elapsed time is backdated
        // to 2 seconds.
        Thread.sleep(1500);
        monitor.registerUpdate(rec1);
        monitor.registerUpdate(rec2);
        monitor.registerUpdate(rec2);
        monitor.registerUpdate(rec2);
        monitor.registerUpdate(rec1);
        monitor.registerUpdate(rec2);

        // Roughly covers one report with avg 3.0, ABC:2 and DE:4, then one with no updates.
        Thread.sleep(3700);
        monitor.setParams(-1, false); // turn monitoring off
        // Stopping logs STOPPING, and this sleep shows that no further reports follow.
        Thread.sleep(3000);
        GlobalSystem.getLogFacility().info().write("Done");
        // TODO report the records distribution
    }

}
