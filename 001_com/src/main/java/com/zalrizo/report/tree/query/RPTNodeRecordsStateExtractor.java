/*
 * Turns the nodes chosen by a RPTNodeRecordsStateQuery into a replayable state. extractState takes
 * the tree element from the helper's event source. createNodeRecordsState walks the query's node
 * iterator and wraps each node in an RPTNodeWrappingRecord inside a record-inserted event. The
 * events are then converted to state events and handed to the listener in iterator order. One
 * record context is built lazily per tree level and shared by every node on that level, and
 * subclasses can observe each node through onNodeRecordAcceptedForState.
 */
package com.zalrizo.report.tree.query;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTStateExtractor;
import com.zalrizo.report.IRPTStateExtractorHelper;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTNodeWrappingRecord;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.util.RPTUtilityFunctions;

import java.util.ArrayList;
import java.util.List;

/**
 * This state extractor creates a state as a sequence of record events required to 
 * load current state of records in nodes of  
 * tree
 */
public class RPTNodeRecordsStateExtractor implements IRPTStateExtractor
{
    /**
     * Saves query with node iterator creator
     * @param o_query_ query with node iterator creator
     */
    public RPTNodeRecordsStateExtractor(RPTNodeRecordsStateQuery o_query_)
    {
        // The query is this extractor's only state, so rejecting null here keeps extractState from
        // failing later.
        if (o_query_ == null)
            throw new IllegalArgumentException("Query cannot be null");

        query = o_query_;
    }

    /**
     * Creates an state from current records in the nodes
     * iterated by node iterator creator contained within query
     */
    public void extractState(IRPTEventListener o_listener_, IRPTStateExtractorHelper o_helper_)
    {
        // The helper's event source must be an RPTTreeElement; any other source fails this cast
        // before any event is sent.
        RPTTreeElement treeElement = (RPTTreeElement) o_helper_.getEventSource();

        RPTStateEvent[] events = createNodeRecordsState(treeElement, query);
        for (int i =0; i < events.length; ++i)
            o_listener_.processEvent(events[i]);
    }


    /**
     * Hook with an empty body, called once per iterated node just before its event is created;
     * subclasses override it to track which records went into the state.
     */
    protected void onNodeRecordAcceptedForState(IRPTRecord o_record_)
    {
    }

    protected RPTStateEvent[] createNodeRecordsState(RPTTreeElement o_treeElement_, RPTNodeRecordsStateQuery o_query_)
    {
        IRPTNodeIterator nodeIterator = o_query_.getNodeIterator(o_treeElement_);
        List eventArray = new ArrayList();
        
        // With no nodes the contexts array is never allocated and an empty list is converted,
        // giving an empty state.
        if (nodeIterator.hasMoreNodes()) {
            // Levels are 1-based, so a tree with 3 level-data entries gets slots 0 to 2, and a
            // level-2 node uses contexts[1].
            RPTRecordEventContext[] contexts = new RPTRecordEventContext[o_treeElement_.getTree().getLevelDataCount()];

            while (nodeIterator.hasMoreNodes()) {
                RPTNode node = nodeIterator.getNextNode();
    
                // context is stored per level, not per grouper
                RPTRecordEventContext context = contexts[node.getLevel() - 1];
                if (context == null) {
                    // The first node seen on a level fixes the wrapping context, including its
                    // grouper identifier and that grouper's field type; later nodes on the same
                    // level reuse it.
                    context = new RPTRecordEventContext(RPTNodeWrappingRecord.createContext(node.getRecordContext(), node.getGrouperIdentifier(), getGrouperType(node.getGrouperIdentifier(), o_treeElement_)));
                    contexts[node.getLevel()-1] = context;
                }
             
                RPTNodeWrappingRecord.WrappingRecordContext wrappingContext = (RPTNodeWrappingRecord.WrappingRecordContext)context.getRecordContext();
                
                onNodeRecordAcceptedForState(node);

                RPTRecordEvent recordEvent = new RPTRecordEvent(
                    o_treeElement_,
                    context,
                    RPTRecordEvent.EVENT_RECORD_INSERTED,
                    new RPTNodeWrappingRecord(node, wrappingContext),
                    true
                );

                eventArray.add(recordEvent);
            }
        }
        
        // Conversion happens once, after the whole iteration, so the listener receives nothing
        // until every node has been wrapped.
        return RPTUtilityFunctions.convertEventsToStateEvents(this, o_query_, eventArray, true);
    }

    private int getGrouperType(Object grouperIdentifier, RPTTreeElement element)
    {
        // Reads the grouper's field type from the tree's grouper metadata by identifier.
        return element.getTreeSpec().getTreeMetaData().getGroupersMetaData().getFieldMetaDataById(grouperIdentifier).getType();
    }

    /**
     * Query containing nodeIterator
     */
    private RPTNodeRecordsStateQuery query;
}
