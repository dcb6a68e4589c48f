/*
 * Starts the process-wide event service once for the class and checks delivery through its single
 * in-process broker. Subscribers poll with receiveEvent, which the assertions expect to return
 * null once nothing is waiting. The tests assert which subscriber gets each published event,
 * before and after one of them unsubscribes. The last test fills its own ESTopicTree and checks
 * which concrete topics a plain or wildcard topic name selects.
 */
package com.zalrizo.eventsrvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalrizo.eventsrvc.event.ESEvent;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Routing of events by the in-process event broker: a publisher's event reaches the subscribers of
 * its topic, and no longer a subscriber that has left; the topic tree's subject matching.
 */
public class ESEventRoutingTest {

    /**
     * Shared by all tests and set once by startEventService, so topics in the first two tests
     * carry distinct names to keep their subscriptions apart.
     */
    private static IESEventBroker broker;

    @BeforeClass
    public static void startEventService() throws Exception {
        // The order matters: GlobalSystem first, then the broker manager, then the broker, and
        // only after that is getEventBroker called.
        GlobalSystem.initialize(XMLData.valueOf("<RoutingTest/>"), "RoutingTest");
        EventService.initializeEventBrokerManager(XMLData.valueOf("<EventBrokerManager/>"));
        EventService.initializeEventBroker(XMLData.valueOf("<EventBroker name=\"RoutingTest\"/>"));
        broker = EventService.getEventBroker();
    }

    @Test
    public void publishedEventReachesOnlyTheSubscribersOfItsTopic() {
        ESTopic quotes = EventService.getTopic("RoutingTest::Quotes");
        ESTopic trades = EventService.getTopic("RoutingTest::Trades");
        ESDefaultSubscriber quotesSubscriber = new ESDefaultSubscriber("quotes", broker, null);
        ESDefaultSubscriber tradesSubscriber = new ESDefaultSubscriber("trades", broker, null);
        quotesSubscriber.subscribe(quotes);
        tradesSubscriber.subscribe(trades);
        // The publisher is bound to the quotes topic only, so the trades subscriber is expected to
        // get nothing.
        ESDefaultPublisher publisher = new ESDefaultPublisher(new ESTopic[] { quotes }, broker);

        ESEvent event = new ESEvent(quotes);
        publisher.publish(event);

        ESEventBase received = quotesSubscriber.receiveEvent();
        assertSame(event, received);
        // The event is published through this broker, so its originating broker id is expected to
        // be this broker's id.
        assertEquals(broker.getId(), received.getOriginatingEventBrokerId());
        // The one event is delivered only once, so a second poll finds nothing.
        assertNull(quotesSubscriber.receiveEvent());
        assertNull(tradesSubscriber.receiveEvent());
    }

    @Test
    public void subscriberThatLeavesGetsNoMoreEvents() {
        ESTopic news = EventService.getTopic("RoutingTest::News");
        ESDefaultSubscriber staying = new ESDefaultSubscriber("staying", broker, null);
        ESDefaultSubscriber leaving = new ESDefaultSubscriber("leaving", broker, null);
        staying.subscribe(news);
        leaving.subscribe(news);
        ESDefaultPublisher publisher = new ESDefaultPublisher(new ESTopic[] { news }, broker);

        publisher.publish(new ESEvent(news));
        // Before the unsubscribe, both subscribers get the first event.
        assertTrue(null != leaving.receiveEvent());
        assertTrue(null != staying.receiveEvent());

        leaving.unsubscribe(news);
        ESEvent afterLeaving = new ESEvent(news);
        publisher.publish(afterLeaving);

        assertNull(leaving.receiveEvent());
        // assertSame shows the in-process subscriber receives the published instance itself.
        assertSame(afterLeaving, staying.receiveEvent());
    }

    @Test
    public void wildcardSubjectMatchesTheTopicsBelowItsPrefix() {
        ESTopicTree tree = new ESTopicTree();
        // Other::Quotes and Mx::Quotes are controls that must match only where a pattern covers
        // their first level.
        for (String name : new String[] { "Match::Quotes", "Match::Trades", "Match::Trades::Late", "Other::Quotes", "Mx::Quotes" })
            tree.addTopic(EventService.getTopic(name));

        // Match::* is expected to take every topic below the prefix at any depth, including
        // Match::Trades::Late. A concrete name takes only itself. M* within a level matches Match
        // and Mx but not Other.
        assertEquals(names("Match::Quotes", "Match::Trades", "Match::Trades::Late"), names(tree.collectConcreteTopics(EventService.getTopic("Match::*"))));
        assertEquals(names("Match::Quotes"), names(tree.collectConcreteTopics(EventService.getTopic("Match::Quotes"))));
        assertEquals(names("Match::Quotes", "Mx::Quotes"), names(tree.collectConcreteTopics(EventService.getTopic("M*::Quotes"))));
    }

    private static Set<String> names(String... names) {
        Set<String> result = new HashSet<String>();
        for (String name : names)
            result.add(name);
        return result;
    }

    private static Set<String> names(List<ESTopic> topics) {
        Set<String> result = new HashSet<String>();
        try {
            for (ESTopic topic : topics)
                result.add(topic.getTopicName());
        } catch (javax.jms.JMSException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
