/*
 * Converts tree events into record events for the nodes of one tree level, named by the
 * specification's level id. Ancestor nodes on the way down are checked against their level's
 * filter expression, and once one fails, every node below is treated as not satisfying. Nodes at
 * the target level are also checked against the level's own expression. satisfiedEntities records
 * which nodes were last sent as satisfied; this turns a first appearance into an insert and a
 * later failure into a removal. Buffered tree events are gathered into pending lists and sent as
 * one RPTBufferedRecordsEvent. The event source, taken from listener status events, serves as the
 * source of every outgoing event and as the basis of its context.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractElement;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTEventSourceStatusEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsEvent;
import com.zalrizo.report.buffered.tree.RPTBufferedNode;
import com.zalrizo.report.buffered.tree.RPTBufferedTreeEvent;
import com.zalrizo.report.chainreport.RPTChainReport;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.report.tree.event.RPTTreeEventContext;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/*
This element lets through, as record events, the tree nodes of the level with
the given Id that satisfy the filter expressions
*/

/**
 * Class of filter's event-converter
 */
public class RPTTreeFilteredRecordEventConverterElement extends RPTAbstractElement<RPTTreeFilteredRecordEventConverterElementSpec>
{
	/**
	 * One anonymous creator is shared by all elements of this class; it wraps structure errors
	 * into creation errors.
	 */
	private static IRPTElementCreator defaultElementCreator = createElementCreator();
	
	public static IRPTElementCreator getDefaultElementCreator() {
		return defaultElementCreator;
	}
	
	private static RPTAbstractElementCreator createElementCreator() {
		return
		new RPTAbstractElementCreator() {
			public Class getElementClass () {
				return RPTTreeFilteredRecordEventConverterElement.class;
			}
			
			public Class getElementSpecClass () {
				return RPTTreeFilteredRecordEventConverterElementSpec.class;
			}
			
			public IRPTElement createReportElement (IRPTElementSpec spec) 
			throws RPTReportCreationException {
				try 
				{
					return new RPTTreeFilteredRecordEventConverterElement((RPTTreeFilteredRecordEventConverterElementSpec)spec);
				}
				catch(RPTElementStructureException exc) {
					throw new RPTReportCreationException(exc);
				}
			}
		};
	}
	
	/**
	 * Keyed by record identifier and holding the record last sent as satisfied. It is created in
	 * applySpec, which must run before any event is processed.
	 */
	private Map<Object, IRPTRecord> satisfiedEntities;
	
	public RPTTreeFilteredRecordEventConverterElement(
		RPTTreeFilteredRecordEventConverterElementSpec spec
	)
	throws RPTElementStructureException 
	{
		super(spec);
	}
	
	public void addSatisfiedEntity(IRPTRecord entity) {
		// A record with an identifier already present replaces the earlier one.
		satisfiedEntities.put(entity.getIdentifier(), entity);
	}
	
	protected void applySpec(RPTTreeFilteredRecordEventConverterElementSpec spec) {
		BoolExpr cond = spec.getFilterExpression();
		// Each call starts with a new empty map, so entries from an earlier spec are dropped.
		satisfiedEntities = new HashMap<Object, IRPTRecord>();
	}
	
	protected void clearState() {
		satisfiedEntities.clear();
	}
	
	protected IRPTEventContext createEventContext() {
		// A context is built only when the source is an event source whose tree context has a
		// level context for the target level; otherwise this returns null.
		IRPTEventContext sourceCtx = (eventSource instanceof IRPTEventSource) 
			? ((IRPTEventSource)eventSource).getEventContext()
			: null;
		IRPTNodeContext tsRootCtx = sourceCtx instanceof RPTTreeEventContext
			? ((RPTTreeEventContext)sourceCtx).getLevelContext(getLevelId())
			: null;
		return tsRootCtx != null
			? new RPTRecordEventContext(
				RPTNodeWrappingRecord.createContext(
					tsRootCtx,
					getLevelId(),
					getGrouperFieldType(getLevelId(), eventSource)
				)	
			)
			: null;
	}
	
	protected RPTNodeWrappingRecord.WrappingRecordContext getOutgoingRecordContext() {
		// Assumes createEventContext produced a record context wrapping node records; a null
		// context fails here.
		return (RPTNodeWrappingRecord.WrappingRecordContext)((RPTRecordEventContext)getEventContext()).getRecordContext();
	}
	
	protected void processSingleEvent(RPTEvent evt) {
		// Events of any other type are ignored.
		if (evt instanceof RPTTreeEvent)
			processTreeEvent((RPTTreeEvent)evt);
		else if (evt instanceof RPTBufferedTreeEvent)
			processBufferedTreeEvent((RPTBufferedTreeEvent)evt);
	}
	
	public synchronized void processEvent(RPTEvent evt) {
		// Status events are handled here, inside the synchronized method, rather than going
		// through super.processEvent.
		if (evt instanceof RPTEventSourceStatusEvent) {
			processEventSourceStatusEvent((RPTEventSourceStatusEvent)evt);
		}
		else {
			super.processEvent(evt);
		}
	}
	
	protected void processEventSourceStatusEvent(RPTEventSourceStatusEvent evt) {
		// Status events about other listeners of the same source are ignored.
		if (evt.getEventListener() == this) {
			switch (evt.getAction()) {
				case RPTEventSourceStatusEvent.ACTION_LISTENER_ADDED:
					wasAddedToSource((IRPTEventSource)evt.getSource(), evt.getQuery());
					break;
				case RPTEventSourceStatusEvent.ACTION_LISTENER_REMOVED:
					wasRemovedFromSource((IRPTEventSource)evt.getSource());
					break;
			}
		}
	}

	private boolean checkNodeExpression(RPTNode node) {
		// A missing or empty expression for the node's level, or one that throws, counts as
		// satisfied; the exception is only logged at debug level.
		boolean result = true;
		
		try {
			BoolExpr ex = getExpression(node.getGrouperIdentifier());
			if (ex != null && !ex.isEmpty()) {
				result = ex.evaluate(node);
			}
		}
		catch(ExprException exc) {
			GlobalSystem.getLogFacility().debug()
			.write(exc);
		}
		
		return result;
	}
	
	protected void processTreeEvent(RPTTreeEvent treeEvt) {
		boolean conditionOk = true;
		IRPTNodeUpdate[] parents = treeEvt.getParentNodeUpdates(); 
		RPTNode node; 
		
		// Parents are taken in array order. A parent at the target level gets a changed or updated
		// event, and handling stops there. Otherwise the parent's expression is checked, but only
		// while every earlier parent has passed.
		if (parents != null) {
			for (int i = 0; i < parents.length; ++i) {
				node = parents[i].getSourceNode();
				if (fireEventIfLevelAppropriate(node, RPTTreeEvent.EVENT_SUBTREE_CHANGED, conditionOk)) {
					return;
				}
				if (conditionOk) {
					conditionOk = checkNodeExpression(node);
				}
			}
		}
		
		// For a plain node update, only the updated node is considered and its descendants are not
		// visited.
		if (treeEvt.getAction() == RPTTreeEvent.EVENT_NODE_UPDATED) {
			fireEventIfLevelAppropriate(treeEvt.getSubtreeRootUpdate().getSourceNode(), RPTTreeEvent.EVENT_NODE_UPDATED, conditionOk);	
		}
		else {
			// Added subtrees use the new root node; other actions use the source node of the root
			// update.
			node = treeEvt.getAction() == RPTTreeEvent.EVENT_SUBTREE_ADDED 
					? treeEvt.getSubtreeRoot() 
					: treeEvt.getSubtreeRootUpdate().getSourceNode();
			if (node != null) {
				processNodeRecursively(node, treeEvt.getAction(), conditionOk);
			}
		}
	}
	
	protected void processBufferedTreeEvent(RPTBufferedTreeEvent bufTreeEvt) {
		// The flag makes emitRecordEvent and emitRecordUpdate queue into the pending collections
		// instead of firing, so the whole buffered tree goes out as at most one event.
		processingBuffered = true;
		processNodeRecursively(bufTreeEvt.getBufferedTreeRoot(), true);
		int numPendingRecords = pendingRecords.size();
		int numPendingUpdates = pendingUpdates.size();
		// If nothing was queued, no batch event is fired.
		if (numPendingRecords > 0 || numPendingUpdates > 0) {
			fireRPTEvent(
				new RPTBufferedRecordsEvent(
					eventSource,
					getEventContext(),
					pendingRecords.toArray(new IRPTRecord[numPendingRecords]),
					pendingActions.toArray(),
					pendingUpdates.toArray(new IRPTRecordUpdate[numPendingUpdates]),
					(BitSet)pendingFilteredOut.clone(),
					true
				)
			);
			pendingRecords.clear();
			pendingUpdates.clear();
			pendingActions.clear();
			clearBitSet(pendingFilteredOut);
		}
		processingBuffered = false;
	}
	
	protected void processNodeRecursively(RPTNode node, int action, final boolean conditionOk) {
		// Recursion stops at the target level. For example, with the levels Region above City
		// above Store and City as the target, Region expressions are checked, each City fires, and
		// Store nodes are never visited.
		if (fireEventIfLevelAppropriate(node, action, conditionOk)) {
			return;
		}
		
		boolean newConditionOk = conditionOk;
		
		if (conditionOk) {
			newConditionOk = checkNodeExpression(node);	
		}
		
		for (int i = 0; i < node.getChildCount(); ++i) {
			processNodeRecursively((RPTNode)node.getChildAt(i), action, newConditionOk);
		}
	}

	protected void processNodeRecursively(RPTBufferedNode bufNode, final boolean conditionOk) {
		final RPTNode sourceRecord = bufNode.getSourceRecord();
		final int action = bufNode.getAction();
		
		// Descends when the node has no action or lies on another level. A target-level node with
		// no action also descends into its children.
		if (action == RPTBufferedNode.ACTION_NONE
				||
				!getLevelId().equals(sourceRecord.getGrouperIdentifier())
		) {
			BoolExpr ex = null;
			boolean newConditionOk = conditionOk;
			// A subtree removed above the target level is walked in full with conditionOk true, so
			// removals reach every target-level node, including ones that were filtered out. Its
			// buffered children are still visited afterwards with the unchanged condition.
			if (action == RPTBufferedNode.ACTION_SUBTREE_REMOVED) {
				//removal of a node on another level is handled for its whole subtree, so removes are sent for filtered-out records too
				processNodeRecursively(sourceRecord, RPTTreeEvent.EVENT_SUBTREE_REMOVED, true);
			}
			else {
				// A null source record gives no expression, and the condition passes down
				// unchanged.
				ex = sourceRecord == null ? null : getExpression(sourceRecord.getGrouperIdentifier());
			}
			if (conditionOk && ex != null && !ex.isEmpty()) {
				try {
					newConditionOk = ex.evaluate(sourceRecord);
				}
				catch(ExprException exc) {
					GlobalSystem.getLogFacility().debug()
					.write(exc);
				}
			}
			int cc = bufNode.getChildCount();
			for (int i = 0; i < cc; ++i) {
				processNodeRecursively((RPTBufferedNode)bufNode.getChildAt(i), newConditionOk);
			}
		}
		else {
			// The buffered node's own record update is passed along, so changed fields can be
			// forwarded as an update.
			fireRecordEventIfConditionSatisfied(sourceRecord, bufNode.getRecordUpdate(), toOutgoingAction(action), conditionOk);
		}
	}
	
	protected void fireRecordEventIfConditionSatisfied(RPTNode node, IRPTRecordUpdate nodeUpdate, int action, final boolean conditionOk) {
		try {
			// A null level expression counts as satisfied; an ExprException from it is logged at
			// debug level and nothing is emitted.
			if (conditionOk
					&&
					(getExpression() == null || getExpression().evaluate(node))
			) {
				// In update mode, an already satisfied node gets only its field update, and only
				// when at least one numeric or string field changed. A missing update object sends
				// the whole record instead.
				if (getSendRecordUpdateOnTreeUpdate()
						&&
						action == RPTRecordEvent.EVENT_RECORD_UPDATED
						&&
						satisfiedEntities.containsKey(node.getIdentifier())
				) {
					if (nodeUpdate != null) {
						if (nodeUpdate.getUpdatedNumericFieldCount() + nodeUpdate.getUpdatedStringFieldCount() > 0) {
							emitRecordUpdate(nodeUpdate);
						}
					}
					else {
						emitRecordEvent(action, new RPTNodeWrappingRecord(node, getOutgoingRecordContext()));
					}
				}
				else {
					// The entry is dropped before emitting, so emitRecordEvent finds nothing to
					// remove and sends a plain removal rather than a filtered-out one.
					if (RPTRecordEvent.EVENT_RECORD_REMOVED == action) {
						satisfiedEntities.remove(node.getIdentifier());
					}
					emitRecordEvent(action, new RPTNodeWrappingRecord(node, getOutgoingRecordContext()));
				}
			}
			else if (getShouldGenerateRemoveEvents() && satisfiedEntities.containsKey(node.getIdentifier())) {
				emitRecordEvent(RPTRecordEvent.EVENT_RECORD_REMOVED, new RPTNodeWrappingRecord(node, getOutgoingRecordContext()));
			}
		}
		catch(ExprException exc) {
			GlobalSystem.getLogFacility().debug()
			.write(exc);
		}
	}
    
    protected boolean fireEventIfLevelAppropriate(RPTNode node, int action) {
    	return fireEventIfLevelAppropriate(node, action, true);
    }
    
    protected boolean fireEventIfLevelAppropriate(RPTNode node, int action, final boolean conditionOk) {
    	if (getLevelId().equals(node.getGrouperIdentifier())) {
    		// The node itself serves as its record update.
    		fireRecordEventIfConditionSatisfied(node, node, toLevelAction(action), conditionOk);
			return true;
		}
    	else {
    		return false;
    	}
    }
    
    protected BoolExpr getExpression() {
    	return spec_.getFilterExpression();
    }
    
    
    protected BoolExpr getExpression(Object levelId) {
    	return spec_.getFilterExpression(levelId);
    }
    
    protected boolean getShouldGenerateRemoveEvents() {
    	return spec_.getShouldGenerateRemoveEvent();
    }
    
    protected Object getLevelId() {
    	return spec_.getLevelIdentifier();
    }
    
    protected boolean getSendRecordUpdateOnTreeUpdate() {
    	return spec_.getSendRecordUpdateOnTreeUpdate();
    }
	
	/**
	 * Maps buffered-node actions; any action other than add or remove becomes updated in update
	 * mode and changed otherwise.
	 */
	private int toOutgoingAction(int action) {
		switch (action) {
			case RPTBufferedNode.ACTION_SUBTREE_ADDED: return RPTRecordEvent.EVENT_RECORD_INSERTED;
			case RPTBufferedNode.ACTION_SUBTREE_REMOVED: return RPTRecordEvent.EVENT_RECORD_REMOVED;
			default: return (getSendRecordUpdateOnTreeUpdate() ? RPTRecordEvent.EVENT_RECORD_UPDATED : RPTRecordEvent.EVENT_RECORD_CHANGED);
		}
	}
	
    /**
     * Same mapping for tree-event actions, so SUBTREE_CHANGED and NODE_UPDATED both become updated
     * or changed.
     */
    private int toLevelAction(int action) {
		switch (action) {
			case RPTTreeEvent.EVENT_SUBTREE_ADDED: return RPTRecordEvent.EVENT_RECORD_INSERTED;
			case RPTTreeEvent.EVENT_SUBTREE_REMOVED: return RPTRecordEvent.EVENT_RECORD_REMOVED;
			default: return (getSendRecordUpdateOnTreeUpdate() ? RPTRecordEvent.EVENT_RECORD_UPDATED : RPTRecordEvent.EVENT_RECORD_CHANGED);
		}
	}
    
    private void emitRecordEvent(int action, IRPTRecord record) {
    	final boolean removeFilteredOut = action == RPTRecordEvent.EVENT_RECORD_REMOVED;
    	boolean fireFilteredOutRemove = false;
    	
    	if (removeFilteredOut) {
    		// True only when the record was present, meaning it was satisfied before and is now
    		// being dropped.
    		fireFilteredOutRemove = satisfiedEntities.remove(record.getIdentifier()) != null;
    	}
    	else if (satisfiedEntities.put(record.getIdentifier(), record) == null) {
    		//first-time-satisfied record
    		//-> send added even if initial action was changed
    		action = RPTRecordEvent.EVENT_RECORD_INSERTED;
    	}
    	//treat updates as normal action changes 
    	if (action == RPTRecordEvent.EVENT_RECORD_UPDATED) {
    		action = RPTRecordEvent.EVENT_RECORD_CHANGED;
    	}
    	if (processingBuffered) {
    		// A record equal to one already queued is not queued again, and its action is skipped
    		// too. This keeps pendingActions and pendingFilteredOut aligned with the positions in
    		// pendingRecords.
    		if (pendingRecords.add(record)) {
            	pendingActions.add(action);
            	if (fireFilteredOutRemove) {
        			pendingFilteredOut.set(pendingRecords.size()-1);
        		}
    		}
    	}
    	else {
			if (fireFilteredOutRemove) {
        		fireRPTEvent(
        			RPTRecordEvent.createFilteredOutRecordEvent(eventSource, record, true)
        		);
        	}
        	else {
        		fireRPTEvent(
        			new RPTRecordEvent(eventSource, action, record, true)
        		);
        	}
        }
    }
    
    private void emitRecordUpdate(IRPTRecordUpdate update) {
    	if (processingBuffered) {
    		// Queued updates are sent in the same batch as the queued records.
    		pendingUpdates.add(update);
    	}
    	else {
    		fireRPTEvent(new RPTRecordEvent(eventSource, update, true));
    	}
    }
	
	protected void wasAddedToSource(IRPTEventSource eventSource, IRPTStateQuery stateQuery) {
		// Only the first source is kept; later sources are ignored until that one is removed.
		if (this.eventSource == null) {
			this.eventSource = eventSource;
		}
	}
	
	protected void wasRemovedFromSource(IRPTEventSource eventSource) {
		// Removing a different source changes nothing. Clearing the context lets it be rebuilt
		// from the next source.
		if (eventSource == this.eventSource) {
			this.eventSource = null;
			clearEventContext();
		}
	}
	
	private Object eventSource = null;
	
	private boolean processingBuffered;
	private LinkedHashSet<IRPTRecord> pendingRecords = new LinkedHashSet<IRPTRecord>();
	private List<IRPTRecordUpdate> pendingUpdates = new ArrayList<IRPTRecordUpdate>();
	private IntArrayList pendingActions = new IntArrayList();
	private BitSet pendingFilteredOut = new BitSet();
	private static BitSet emptyMask = new BitSet();
	
	private static void clearBitSet(BitSet bitset) {
		// ANDing with an always-empty mask clears every bit while keeping the same BitSet object.
		bitset.and(emptyMask);
	}
	
	private int getGrouperFieldType(Object grouperId, Object report) {
		// This default is kept when the report is neither a tree element nor a chain report
		// containing one; for a chain report, the last tree element in the chain is used.
		int result = 3;
		RPTTreeElement treeElement = null;
	
		if (report instanceof RPTTreeElement) {
			treeElement = (RPTTreeElement) report;
		}
		else if (report instanceof RPTChainReport) {
			treeElement = ((RPTChainReport) report).findLastElementOfClass(RPTTreeElement.class);
		}
		
		if (treeElement != null) {
			result = treeElement.getTreeSpec().getTreeMetaData().getGroupersMetaData().getFieldMetaDataById(grouperId).getType();	
		}
		return result;
	}
}
