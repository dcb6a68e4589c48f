/*
 * Two dispatchers used when routing history records. One forwards each record to several
 * dispatchers in turn. The other only warns, once per record identifier, that no dispatcher is
 * configured.
 */
package com.zalrizo.marketdata.history;

import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MDDispatchers {

    
    static class MulticasterDispatcher implements IEventDispatcher<RPTDefaultRecord> {
        private List<IEventDispatcher<RPTDefaultRecord>> dispatchers = new ArrayList<IEventDispatcher<RPTDefaultRecord>>();
        private MulticasterDispatcher(IEventDispatcher<RPTDefaultRecord> d1, IEventDispatcher<RPTDefaultRecord> d2) {
            dispatchers.add(d1);
            dispatchers.add(d2);
        }
        
        private MulticasterDispatcher addDispatcher(IEventDispatcher<RPTDefaultRecord> dispatcher) {
            dispatchers.add(dispatcher);
            return this;
        }
        
        /**
         * If either argument is already a multicaster, the other argument is appended to that same
         * instance, and the instance is returned, so whoever already holds it sees the addition.
         * When d2 is the multicaster, d1 comes last in delivery order. Otherwise a new two-element
         * multicaster is built.
         */
        static MulticasterDispatcher getMulticater(IEventDispatcher<RPTDefaultRecord> d1, IEventDispatcher<RPTDefaultRecord> d2) {
            if (d1 instanceof MulticasterDispatcher) {
                return ((MulticasterDispatcher) d1).addDispatcher(d2);
            }
            if (d2 instanceof MulticasterDispatcher) {
                return ((MulticasterDispatcher) d2).addDispatcher(d1);
            }
            return new MulticasterDispatcher(d1, d2);
        }
        
        @Override
        public void dispatchEvent(RPTDefaultRecord event) {
            for(IEventDispatcher<RPTDefaultRecord> d : dispatchers) {
                d.dispatchEvent(event);
            }
        }
    }
    
    static class NullDispatcher implements IEventDispatcher<RPTDefaultRecord> {
        /**
         * Gains one entry per distinct identifier and is never cleared, which limits each warning
         * to a single log line per identifier.
         */
        private Set<Object> seenIdentifiers = new HashSet<Object>();

        @Override
        public void dispatchEvent(RPTDefaultRecord event) {
            Object identifier = event.getIdentifier();
            if (!seenIdentifiers.contains(identifier)) {
                seenIdentifiers.add(identifier);
                GlobalSystem.getLogFacility().warning().write("No dispatcher is configured for '" + identifier + "'");
            }
        }
        
    }
}
