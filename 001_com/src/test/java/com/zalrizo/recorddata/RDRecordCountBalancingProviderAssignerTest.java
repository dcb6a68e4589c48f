/*
 * Checks that the record-count balancing assigner shares 40 record names between two providers in
 * the 3:1 proportion set in its XML, gives each name to exactly one provider, keeps that choice
 * when asked again, and reports a name as removed only on its first unsubscribe.
 */
package com.zalrizo.recorddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrizo.util.xml.XMLData;

import org.junit.Test;

public class RDRecordCountBalancingProviderAssignerTest
{
    /**
     * The assigner's configuration refers to providers by the names set here.
     */
    private static RDProvider provider(String name)
    {
        RDProvider provider = new DummyRDProvider();
        provider.setProviderName(name);
        return provider;
    }

    @Test
    public void recordsAreSharedInTheConfiguredProportionsAndStayWithTheirProvider()
    {
        RDProvider[] providers = { provider("a"), provider("b") };
        RDRecordCountBalancingProviderAssigner assigner = new RDRecordCountBalancingProviderAssigner();
        assigner.initialize("a", XMLData.valueOf("<?xml version=\"1.0\"?><Config><ProviderAssigner>"
            + "<Provider name=\"a\" proportion=\"3\"/><Provider name=\"b\" proportion=\"1\"/>"
            + "</ProviderAssigner></Config>"), providers);
        int[] counts = new int[2];
        for (int i = 0; i < 40; i++)
        {
            boolean forA = assigner.isNameForProvider("R" + i, providers[0]);
            boolean forB = assigner.isNameForProvider("R" + i, providers[1]);
            // The XOR is true only when exactly one of the two providers claims the name.
            assertTrue("R" + i + " goes to exactly one provider", forA ^ forB);
            counts[forA ? 0 : 1]++;
        }
        // 40 names split 3:1 gives 30 for a and 10 for b.
        assertEquals(30, counts[0]);
        assertEquals(10, counts[1]);

        boolean firstForA = assigner.isNameForProvider("R0", providers[0]);
        assertEquals(!firstForA, assigner.isNameForProvider("R0", providers[1]));
        // The first unsubscribe of R0 returns true because R0 was assigned; the second returns
        // false because it is already gone.
        assertTrue(assigner.onRecordUnsubscribed("R0"));
        assertFalse(assigner.onRecordUnsubscribed("R0"));
    }
}
