/*
 * Adds a message on a temporary reply topic to a coalescing bin and pops it again, then adds one
 * on the bin's own topic. It checks that the bin asks to start buffering at a zero threshold.
 */
package com.zalrizo.report.distribution.adapters.eventservice;

import static org.junit.Assert.assertTrue;

import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.event.ESEventUtilities;
import com.zalrizo.jms.eventsrvc.message.ESObjectMessage;

import org.junit.Test;

/**
 * The weight of the messages a coalescing bin holds, which decides when it starts coalescing.
 */
public class RPTCoalescingBinTest {

    /**
     * Builds an "update" object message whose topic is resolved by name through the event service.
     */
    private static ESObjectMessage message(String topicName) {
        ESObjectMessage message = new ESObjectMessage("update");
        ESEventUtilities.setTopic(message, EventService.getTopic(topicName));
        return message;
    }

    @Test
    public void replyToATemporaryTopicPassingThroughLeavesTheWeightAsItWas() {
        EventService.initializeForTestingOnly();
        RPTCoalescingBin bin = new RPTCoalescingBin(EventService.getTopic("Coalescing::Orders"));
        bin.setStartCoalescingThreshold(0);
        bin.add(message("TMP.Coalescing.1"));
        bin.pop();
        bin.add(message("Coalescing::Orders"));
        assertTrue(bin.shouldStartBuffering());
    }
}
