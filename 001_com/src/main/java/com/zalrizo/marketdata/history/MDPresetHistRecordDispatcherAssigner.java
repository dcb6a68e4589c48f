/*
 * Assigns dispatchers by symbol. Each Dispatcher element names a symbolsResource whose symbols map
 * to the dispatcher at the same position, and lookups use the record identifier. Unlisted
 * identifiers go to the first dispatcher when unknowSymbolsToFirstDispatcher is true, otherwise to
 * a NullDispatcher that only warns.
 */
package com.zalrizo.marketdata.history;

import com.zalrizo.recorddata.RDUtilityFunctions;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MDPresetHistRecordDispatcherAssigner implements IMDHistRecordDispatcherAssigner {
    private static final String symbolsResourceKey = "symbolsResource";
    private static final String firstDispatcherKey = "unknowSymbolsToFirstDispatcher";
    
    private Map<Object, IEventDispatcher<RPTDefaultRecord>> symbolDispatchers = new HashMap<Object, IEventDispatcher<RPTDefaultRecord>>();
    private IEventDispatcher<RPTDefaultRecord> defaultDispatcher; // the dispatcher for unknown records
    private IEventDispatcher<RPTDefaultRecord>[] dispatchers;

    @Override
    public void initialize(XMLData cfg, IEventDispatcher<RPTDefaultRecord>[] dispatchers) {
        Object dispatcher;
        this.dispatchers = dispatchers;
        ISizedIterator iDisps = cfg.getDocumentPartsByTagName(MDHistDataCollector.CFG_DISPATCHER, false, false);
        // Elements pair with dispatchers by position, so the counts must agree. They do when
        // MDMultiDestinationHistRecordDispatcher supplies the array, since it built the array from
        // the same elements in the same order.
        if (this.dispatchers.length != iDisps.size()) {
            throw new IllegalStateException();
        }
        for(int i = 0; i != this.dispatchers.length; ++i) {
            String symbolsResource = ((XMLData) iDisps.next()).getAttributeStringValue(symbolsResourceKey);
            ArrayList<String> symbols = new ArrayList<String>(1000);
            RDUtilityFunctions.readSymbolList(symbolsResource, symbols);
            for(String symbol : symbols) {
                dispatcher = symbolDispatchers.put(symbol, this.dispatchers[i]);
                if (dispatcher != null) {
                    GlobalSystem.getLogFacility().warning().write("Symbol '" + symbol
                            + "' is assigned to more then one dispatcher");
                    // put has already replaced the earlier entry, so this stores both combined: a
                    // symbol listed for dispatchers 0 and 2 ends up with a multicaster that
                    // delivers to both.
                    symbolDispatchers.put(symbol, MDDispatchers.MulticasterDispatcher.getMulticater(
                            (IEventDispatcher<RPTDefaultRecord>) dispatcher, this.dispatchers[i]));
                }
            }
        }
        // With the flag set, an empty dispatcher array makes dispatchers[0] throw
        // ArrayIndexOutOfBoundsException.
        this.defaultDispatcher = cfg.getAttributeBooleanValue(firstDispatcherKey, false) ? dispatchers[0] :
                                    new MDDispatchers.NullDispatcher(); 
    }

    @Override
    public IEventDispatcher<RPTDefaultRecord> getRecordProcessor(RPTDefaultRecord inputRecord) {
        IEventDispatcher<RPTDefaultRecord> result = symbolDispatchers.get(inputRecord.getIdentifier());
        if (result == null) {
            result = defaultDispatcher;
        }
        return result;
    }
}
