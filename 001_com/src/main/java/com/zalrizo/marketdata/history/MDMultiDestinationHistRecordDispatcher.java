/*
 * Routes each report record to one of several child dispatchers built from the nested Dispatcher
 * elements of its configuration, using an assigner class named by dispatcherAssignerClass. The
 * constructor builds the children in document order through
 * MDHistDataCollector.createRecordDispatcher. It then creates the assigner with its no-argument
 * constructor and initializes it with the same configuration and that array.
 */
package com.zalrizo.marketdata.history;

import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.List;

public class MDMultiDestinationHistRecordDispatcher implements IEventDispatcher<RPTDefaultRecord> {
    public static final String CFG_ASSIGNER_CLASS = "dispatcherAssignerClass";
    
    private IMDHistRecordDispatcherAssigner assigner;
    private IEventDispatcher<RPTDefaultRecord>[] dispatchers;

    public MDMultiDestinationHistRecordDispatcher(XMLData cfg) throws Exception {
        ISizedIterator iDisps = cfg.getDocumentPartsByTagName(MDHistDataCollector.CFG_DISPATCHER, false, false);
        List<IEventDispatcher<RPTDefaultRecord>> l = new ArrayList<IEventDispatcher<RPTDefaultRecord>>(iDisps.size());
        
        while(iDisps.hasNext()) {
            l.add(MDHistDataCollector.createRecordDispatcher((XMLData) iDisps.next()));
        }
        
        dispatchers = (IEventDispatcher<RPTDefaultRecord>[]) l.toArray(new IEventDispatcher[l.size()]);
        
        assigner = (IMDHistRecordDispatcherAssigner) Class.forName(cfg.getAttributeStringValue(CFG_ASSIGNER_CLASS))
        .asSubclass(IMDHistRecordDispatcherAssigner.class).newInstance();
        assigner.initialize(cfg, dispatchers);
    }

    @Override
    public void dispatchEvent(RPTDefaultRecord event) {
        // The assigner must return a non-null dispatcher, or this call throws
        // NullPointerException.
        assigner.getRecordProcessor(event).dispatchEvent(event);
    }

}
