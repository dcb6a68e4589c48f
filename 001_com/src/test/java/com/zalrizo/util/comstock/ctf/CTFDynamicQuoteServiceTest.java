/*
 * Tests CTFDynamicQuoteService against a CTFSession subclass that records the query command of
 * each message instead of sending it, so each test checks the ordered list of commands. One test
 * checks that a depth subscription also sends a depth query. Another feeds a quote into the
 * service's translator and checks that a later listener of the same symbol gets the bid. The third
 * subscribes again while an unsubscribe is being processed and checks that a subscribe goes out
 * after the unsubscribe.
 */
package com.zalrizo.util.comstock.ctf;

import static org.junit.Assert.assertEquals;

import com.zalrizo.util.comstock.ComStockConfigProvider;
import com.zalrizo.util.comstock.ComStockException;
import com.zalrizo.util.comstock.ExchangeMap;
import com.zalrizo.util.comstock.IField;
import com.zalrizo.util.comstock.QuoteListener;
import com.zalrizo.util.comstock.Symbol;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * The quote service's requests to a CTF session.
 */
public class CTFDynamicQuoteServiceTest {

    /** A session that records the command of each request sent without waiting. */
    static class RecordingSession extends CTFSession {
        /**
         * Owned by the test, which reads it after the calls; commands are appended in the order
         * the session receives them.
         */
        private final List<String> sent;

        RecordingSession(List<String> sent) {
            super("test", new ComStockConfigProvider(new Properties(), null));
            this.sent = sent;
        }

        /**
         * A constant zero stands in for the sequence numbering of a live session.
         */
        public long getCurrentSessionSequenceNumber() {
            return 0;
        }

        public void sendMessage(CTFMessage query, long sessionSequenceNumber) {
            // Only the query command token is kept, so the assertions compare command names and
            // not whole messages.
            sent.add(query.getField(CTF.TOKEN_QUERY_COMMAND).getValue().stringValue());
        }
    }

    @Test
    public void aDepthSubscriptionAsksForTheDepth() throws Exception {
        final List<String> sent = new ArrayList<String>();
        CTFSession session = new RecordingSession(sent);
        new CTFDynamicQuoteService(session).subscribeDepth(new Symbol("IBM", new CTFExchange("558", "N", "US")), new QuoteListener() {
            public void update(IField[] fields) {
            }
        });
        assertEquals("[QuerySnapAndSubscribe, QueryDepth]", sent.toString());
    }

    @Test
    public void aLaterListenerGetsTheLatestFieldsOfTheSymbol() throws Exception {
        CTFExchange nyse = new CTFExchange("558", "N", "US");
        ExchangeMap.addProviderToAppExchange(nyse);
        CTFSession session = new RecordingSession(new ArrayList<String>());
        CTFDynamicQuoteService service = new CTFDynamicQuoteService(session);
        service.subscribe(new Symbol("IBM", nyse), new QuoteListener() {
            public void update(IField[] fields) {
            }
        });
        // Calls the translator directly, as if the session had delivered a quote with ticker IBM,
        // source id 558 and bid 10.5.
        service.messageTranslator_.onMessage(new CTFMessage(0L, new IField[] {new CTFField(CTF.TOKEN_SYMBOL_TICKER, "IBM"),
                new CTFField(CTF.TOKEN_ENUM_SRC_ID, "558"), new CTFField(CTF.TOKEN_BID_PRICE, 10.5)}));
        final List<Double> bids = new ArrayList<Double>();
        // This listener subscribes after the quote arrived, so it can see 10.5 only from fields
        // the service kept for the symbol.
        service.subscribe(new Symbol("IBM", nyse), new QuoteListener() {
            public void update(IField[] fields) {
                for (IField field : fields) {
                    if (field.getTag() == CTF.TOKEN_BID_PRICE) {
                        bids.add(field.getValue().doubleValue());
                    }
                }
            }
        });
        assertEquals("[10.5]", bids.toString());
    }

    @Test
    public void aSubscribeMadeWhileTheLastUnsubscribeIsSentIsSentAgainAfterIt() throws Exception {
        final List<String> sent = new ArrayList<String>();
        // A one-element array lets the anonymous session reach the service, which is created after
        // the session.
        final CTFDynamicQuoteService[] service = new CTFDynamicQuoteService[1];
        final Symbol ibm = new Symbol("IBM", new CTFExchange("558", "N", "US"));
        final QuoteListener listener = new QuoteListener() {
            public void update(IField[] fields) {
            }
        };
        CTFSession session = new RecordingSession(sent) {
            // Used for the unsubscribe; it subscribes again before recording its own command, so
            // the nested subscribe is listed before Unsubscribe.
            public CTFMessage[] processMessage(CTFMessage query, long sessionSequenceNumber) throws ComStockException {
                // another subscriber comes in just before the unsubscribe goes out
                service[0].subscribe(ibm, listener);
                sent.add(query.getField(CTF.TOKEN_QUERY_COMMAND).getValue().stringValue());
                return null;
            }
        };
        service[0] = new CTFDynamicQuoteService(session);
        service[0].subscribe(ibm, listener);
        service[0].unsubscribe(ibm, listener);
        // The expected list reads as: the first subscribe, the subscribe made inside
        // processMessage, the unsubscribe, and a subscribe sent again after it.
        assertEquals("[QuerySnapAndSubscribe, QuerySnapAndSubscribe, Unsubscribe, QuerySnapAndSubscribe]", sent.toString());
    }
}
