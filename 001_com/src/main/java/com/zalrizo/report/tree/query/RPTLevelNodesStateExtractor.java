package com.zalrizo.report.tree.query;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTStateExtractor;
import com.zalrizo.report.IRPTStateExtractorHelper;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.report.util.RPTUtilityFunctions;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * <P>Level nodes state query extractor creates <code>RPTTreeEvent</code> 
 * that contain nodes from specified level in the tree
 * that match specified expression.</P>  
 * 
 */
public class RPTLevelNodesStateExtractor implements IRPTStateExtractor {
	/**
	 * Level nodes state query associated with this state extractor
	 */
	private RPTLevelNodesStateQuery query;
	
	/**
	 * Constructor for the extractor, which accepts a query that
	 * specifies the set of nodes to return
	 * 
	 * @param query level nodes query
	 */
	public RPTLevelNodesStateExtractor(RPTLevelNodesStateQuery query) {
		if(query == null) {
			throw new IllegalArgumentException("Query cannot be null");
		}
		this.query = query;
	}
	
	/**
	 * Extract state of the event source and dispatch to specified
	 * listener via state extractor
	 * 
	 * @param listener listener to which state is dispatched
	 * @param helper state extractor helper for the listener
	 */
	public void extractState(IRPTEventListener listener, IRPTStateExtractorHelper helper) {
		RPTStateEvent [] states = createLevelNodesState((RPTTreeElement) helper.getEventSource(), this.query);
		for(int i = 0; i < states.length; i++) {
			listener.processEvent(states[i]);
		}
	}

	/**
	 * Create state events that specify nodes in the state
	 * produced by specified query and associated with specified tree
	 * 
	 * @param tree tree to search
	 * @param query state query to resolve
	 * @return array with state events that refer to nodes in tree
	 */	
	protected RPTStateEvent [] createLevelNodesState(RPTTreeElement tree, RPTLevelNodesStateQuery query) {
		IRPTNodeIterator nodeIterator = query.getNodeIterator(tree);
		ArrayList eventArray = new ArrayList(); 
		if(nodeIterator.hasMoreNodes()) {
			while(nodeIterator.hasMoreNodes()) {
				RPTNode node = nodeIterator.getNextNode();
				// The empty old-children array has one slot for each level above the node. For
				// example, a node at level 3 gets an array of two nulls.
				RPTNode [] oldChildren = new RPTNode [node.getLevel() - 1];
				Arrays.fill(oldChildren, null);
				// Each event carries the query's last level id, which may be null when the default
				// meta-data query is used.
				eventArray.add(new RPTTreeEvent(tree, tree.getTreeEventContext(), RPTTreeEvent.EVENT_SUBTREE_ADDED, oldChildren, node, node.getPathIndices(), 0, query.getLastLevelId()));
			}
		}
		// The final argument to convertEventsToStateEvents is true.
		RPTStateEvent [] states = RPTUtilityFunctions.convertEventsToStateEvents(this, query, eventArray, true);
		return states;
	}
}
