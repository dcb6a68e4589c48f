/*
 * Runs an RDRecordFacilityProxyMonitor from main against an accessor named TestRDF that lists ABC
 * and DE and reports itself disconnected. Checking the logged reports is left to the reader.
 */
package com.zalrizo.recorddata.diagnostics;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.util.GlobalSystem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.easymock.EasyMock;

public class RDRecordFacilityProxyMonitor_test {
    public static void main(String[] args) throws InterruptedException {
        RDRecordFacilityProxyMonitor.IRDProxyAccessor fp = new RDRecordFacilityProxyMonitor.IRDProxyAccessor() {

            @Override
            public String getName() {
                return "TestRDF";
            }

            @Override
            public Set<String> getAllRecordNames() {
                return new HashSet<String>(Arrays.asList("ABC", "DE"));
            }

            @Override
            public boolean isConnected() {
                // Makes every report begin with disconnected.
                return false;
            }
        };

        // Strict mocks in replay mode that only answer getName, which registerUpdate needs when
        // detail is on.
        IRDRecord rec1 = EasyMock.createStrictMock(IRDRecord.class);
        EasyMock.expect(rec1.getName()).andReturn("ABC").anyTimes();
        EasyMock.replay(rec1);

        IRDRecord rec2 = EasyMock.createStrictMock(IRDRecord.class);
        EasyMock.expect(rec2.getName()).andReturn("DE").anyTimes();
        EasyMock.replay(rec2);

        RDRecordFacilityProxyMonitor monitor = new RDRecordFacilityProxyMonitor(fp);
        // Starts reporting with a 2-second interval and per-record detail.
        monitor.setParams(2, true);

        // The first tick lands here and reports avg rate 0.0 with no parenthesized rate, since the
        // proxy's additional count is always 0.
        Thread.sleep(1500);
        monitor.registerUpdate(rec1);
        monitor.registerUpdate(rec2);
        monitor.registerUpdate(rec2);
        monitor.registerUpdate(rec2);
        monitor.registerUpdate(rec1);
        monitor.registerUpdate(rec2);

        // Roughly spans one report with avg 3.0, ABC:2 and DE:4, and one with no updates, before
        // monitoring is switched off.
        Thread.sleep(3700);
        monitor.setParams(-1, false); // turn monitoring off
        // TODO report the records distribution
        Thread.sleep(3000);
        GlobalSystem.getLogFacility().info().write("Done");
    }
}
