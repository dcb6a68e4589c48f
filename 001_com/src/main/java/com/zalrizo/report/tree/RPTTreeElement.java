/*
 * A report element that keeps its data as a tree of RPTNode objects and rebuilds that tree from
 * incoming events. applySpec creates the node factory, the tree, the moving-field set, the
 * interceptor and the tree builder from the spec. Each of the three plug-ins comes from a
 * spec-named class when one is given, or from a default. The builder is given the listener made in
 * prepare, so events the builder emits are re-fired by this element. A flush for one source
 * removes only that source's top-level nodes, telling the interceptor and then the listeners about
 * each removal. Moving fields turn tree events with code 2 or 4 into code 3 when a changed field
 * of the first-level ancestor is one of them.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTElementStats;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.IRPTStateExtractorHelper;
import com.zalrizo.report.RPTAbstractElement;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTDefaultElementStats;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTFlushEvent;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.report.tree.event.RPTTreeEventContext;
import com.zalrizo.report.tree.targetedtree.RPTTargetedNodeFactory;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class RPTTreeElement extends RPTAbstractElement {
	/**
	 * Defaults to true when the system property is absent. It decides whether a processing failure
	 * is logged with the event at detail 2 and a dump of the whole tree, or with a short one-line
	 * message.
	 */
	private static final boolean verboseErrorReporting =
			Boolean.parseBoolean(System.getProperty("RPTTreeElement.verboseErrorReporting", "true"));
	/**
	 * Event code that clearDataFromSource passes to createTreeEvent for each top-level subtree it
	 * removes.
	 */
	private static final int removeEventAction = 1;

	private RPTTree tree;
	private IRPTNodeFactory nodeFactory;
	private IRPTTreeBuilder treeBuilder;
	private IRPTEventListener eventListener;
	private IRPTTreeInterceptor interceptor;
	/**
	 * Holds the field identifiers whose change makes getActualTreeEventAction report code 3. It is
	 * filled from the spec in applySpec and changed through addMovingFieldIdentifier and
	 * removeMovingFieldIdentifier.
	 */
	private HashSet movingFieldIdentifiers;
	/**
	 * Counter behind getNextUniqueNodeId; it starts at 1, and setCurrentUniqueNodeId refuses
	 * values below 1.
	 */
	private long currentUniqueNodeId = 1;

	public RPTTreeElement(RPTTreeElementSpec spec) throws RPTElementStructureException {
		super(spec);
	}
	
	protected void prepare() {
		super.prepare();
		eventListener = createEventNotifier();
	}
	
	public IRPTEventContext getPreferredSourceEventContext() {
		return null;
	}
	
	/**
	 * Node counts are recounted from the root on every call, so they match the tree at that
	 * moment. The method is synchronized so two callers cannot interleave the reset and the
	 * recount on the shared stats object.
	 */
	public synchronized IRPTElementStats getStatistics() {
		RPTTreeElementStats result = (RPTTreeElementStats)super.getStatistics();
		result.resetNodeCounts();
		result.addSubtree(getRoot());
		return result;
	}

	public final boolean shouldCollectFieldTimeStats() {
		return statistics_.isTimeStatisticsEnabled() && statistics_.isExtendedTimeStatsMode();
	}
	
	/**
	 * A null fieldId throws here because of toString. The stats object still drops the time unless
	 * its own collection check passes.
	 */
	protected void updateFieldTimeStatistics(Object fieldId, long time) {
		((RPTTreeElementStats)super.getStatistics()).addFieldCalculatingTime(fieldId.toString(), time);
	}
	
	protected RPTDefaultElementStats createElementStatistics() {
		return new RPTTreeElementStats();
	}
	
	protected void resetIndicesCachingFields() {
		for (int levelDataId = 0, levelDataCount = getTree().getLevelDataCount(); levelDataId < levelDataCount; ++levelDataId) {
			getTree().getLevelDataAt(levelDataId).resetIndicesCachingFields();
		}
	}
	
	protected void clearState() {
		RPTNode root = getRoot();
		// The count is read once and index 0 is removed each pass, so each pass drops the current
		// first child until the root is empty. Removing by the loop index would skip children as
		// the remaining ones shift down.
		for (int childId = 0, childCount = root.getChildCount(); childId < childCount; ++childId) {
			root.remove(0);
		}
		getTree().clearSourceRecordIdToNodeMappings();
		getTree().clearSourceNodeIdToNodeMappings();
	}
	
	protected void clearDataFromSource(IRPTEventSource eventSource) {
		RPTNode[] level1Nodes = getTree().getTopLevelNodesForSource(eventSource);
		RPTNode root = getRoot();
		for (int i = 0; i < level1Nodes.length; ++i) {
			RPTNode toBeRemoved = level1Nodes[i];
			// The position and the event are both taken while the node is still attached. This is
			// because the interceptor is told the index the node held in root.
			int indexInParent = toBeRemoved.getIndexInParent();
			RPTTreeEvent removeEvent = createTreeEvent(removeEventAction, toBeRemoved);
			root.remove(toBeRemoved);
			// The interceptor hears of the removal before listeners receive the event.
			getInterceptor().onSubtreeRemoved(root, toBeRemoved, indexInParent, removeEvent);
			fireRPTEvent(removeEvent);
		}
		// Mappings and cached index fields are reset only after every top-level node of the source
		// is gone.
		getTree().clearSourceNodeIdToNodeMapping(eventSource);
		resetIndicesCachingFields();
	}
	
	protected void processFlushEvent(RPTFlushEvent rptFlushEvent) {
		// A flush is handled for one source only when its source is an event source and it does
		// not ask to clear all sources. Any other flush goes to the superclass.
		if ((rptFlushEvent.getSource() instanceof IRPTEventSource) && !rptFlushEvent.clearDataFromAllSources()) {
			IRPTEventSource eventSource = (IRPTEventSource)rptFlushEvent.getSource();
			clearDataFromSource(eventSource);
		} else {
			super.processFlushEvent(rptFlushEvent);
		}
	}
	
	protected void processStateEvent(RPTStateEvent event) {
		processGroupEvent(event);
	}

	/**
	 * The complete state is one subtree-added event per top-level child, in child order. For
	 * example, a root with three children yields three events before they are converted to state
	 * events.
	 */
	protected RPTStateEvent[] createFullStateEventFlow(RPTCompleteStateQuery completeStateQuery) {
		RPTNode root = getRoot();
		int childCount = root.getChildCount();
		List treeEvents = new ArrayList(childCount);
		for(int i = 0; i < childCount; i++) {
			treeEvents.add(createTreeEvent(RPTTreeEvent.EVENT_SUBTREE_ADDED, (RPTNode)root.getChildAt(i)));
		}
		return RPTUtilityFunctions.convertEventsToStateEvents(this, completeStateQuery, treeEvents, true);
	}

	protected void processSingleEvent(RPTEvent rptEvent) {
		try {
			if (treeBuilder.updateTreeForEvent(rptEvent, this)) {
				// Reinitialize the level data after the tree has been recalculated
				tree.initializeLevelDatasAfterTreeCalculation();
			}
		} catch (Exception e) {
			String message;
			if (verboseErrorReporting) {
				message = "Event\n" + rptEvent.toString(2) + "\n cannot by processed by element " + toString() +
						"\n" + ((RPTNode)getTree().getRoot()).toSubtreeString();
			} else {
				message = "Event " + rptEvent + " cannot by processed by element " + toString();
			}
			GlobalSystem.getLogFacility().debug().write(message, e);
		}
	}

	protected IRPTStateExtractorHelper createExtractorHelper() {
		return new RPTTreeStateExtractorHelper(this);
	}

	protected RPTEvent cloneForSendingInGroup(RPTEvent event) {
		// While state events are being processed, tree events are replaced by a non-volatile copy
		// before being sent in a group. Other events use the superclass cloning.
		if (isStateEventProcessing() && event instanceof RPTTreeEvent) {
			return ((RPTTreeEvent) event).getNonVolatileCopy();
		}
		return super.cloneForSendingInGroup(event);
	}

	public IRPTTreeInterceptor getInterceptor() {
		return interceptor;
	}
	
	public RPTTree getTree() {
		return tree;
	}
	
	public IRPTNodeFactory getNodeFactory() {
		return nodeFactory;
	}
	
	public RPTNode getRoot() {
		return (RPTNode)tree.getRoot();
	}
	
	public RPTNode getNode(int[] path) {
		return (RPTNode)getRoot().getNode(path);
	}
	
	public RPTNode getNode(Object[] path) {
		return getRoot().getNode(path);
	}
	
	public RPTTreeElementSpec getTreeSpec() {
		return (RPTTreeElementSpec)spec_;
	}
	
	public Object getGrouperIdentifierAt(int level) {
		return getTreeSpec().getGroupingConditionIdentifierAt(level);
	}
	
	public Object[] getGrouperIds() {
		return getTreeSpec().getGrouperIds();
	}
	
	/**
	 * Level numbers are 1-based here: level 1 reads the spec's field identifiers at index 0.
	 */
	public Object[] getFieldsOnLevel(int level) {
		return getTreeSpec().getFieldIdentifiersAt(level - 1);
	}

	protected RPTTree createTree(RPTTreeElementSpec spec, RPTNode root) {
		return new RPTTree(spec, root);
	}
	
	/**
	 * The old interceptor is detached and the listener removed from the old builder before they
	 * are replaced. This way a re-applied spec leaves no old builder firing through this element.
	 * The tree gets a new root, so existing nodes are discarded.
	 */
	protected void applySpec(IRPTElementSpec spec) {
		if (interceptor != null) {
			interceptor.setTreeElement(null);
		}
		if (treeBuilder != null) {
			uninitializeTreeBuilder(treeBuilder);
		}
		// The node factory must be set before createRootNode on the next line, which calls it.
		nodeFactory = createNodeFactory(getTreeSpec());
		tree = createTree(getTreeSpec(), createRootNode());
		// The set is reused and cleared on a later apply rather than replaced.
		if (movingFieldIdentifiers == null) {
			movingFieldIdentifiers = new HashSet(3);
		} else {
			movingFieldIdentifiers.clear();
		}
		if (getTreeSpec().getMovingFieldIdentifiers() != null) {
			UtilityFunctions.addAll(movingFieldIdentifiers, getTreeSpec().getMovingFieldIdentifiers());
		}
		interceptor = createInterceptor(getTreeSpec());
		interceptor.setTreeElement(this);
		treeBuilder = createTreeBuilder(getTreeSpec());
		// A registration failure is only printed, and the element carries on.
		try {
			treeBuilder.addListener(eventListener, null);
		} catch (RPTException e) {
			e.printStackTrace();
		}
		((RPTTreeElementStats)super.getStatistics()).addInfoFromSpec((RPTTreeElementSpec)spec);
	}
	
	/**
	 * The spec class needs an accessible no-argument constructor. Class.newInstance failures are
	 * rethrown as IllegalArgumentException, and no class at all means an RPTTreeBuilder.
	 */
	protected IRPTTreeBuilder createTreeBuilder(RPTTreeElementSpec spec) {
		Class treeBuilderClass = spec.getTreeBuilderClass();
		if (treeBuilderClass != null) {
			try {
				return (IRPTTreeBuilder)treeBuilderClass.newInstance();
			} catch (InstantiationException e) {
				throw new IllegalArgumentException("Cannot create builder from class " + treeBuilderClass);
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException("Cannot create builder from class " + treeBuilderClass + " probably there is no default public constructor");
			}
		} else {
			return createDefaultTreeBuilder();
		}
	}
	
	protected void uninitializeTreeBuilder(IRPTTreeBuilder oldBuilder) {
		try {
			oldBuilder.removeListener(eventListener);
		} catch (RPTException e) {
			e.printStackTrace();
		}
	}
	
	protected IRPTTreeBuilder createDefaultTreeBuilder() {
		return new RPTTreeBuilder();
	}
	
	protected IRPTEventListener createEventNotifier() {
		return new IRPTEventListener() {
			public void processEvent(RPTEvent rptEvent) {
				fireRPTEvent(rptEvent);
			}
		};
	}
	
	/**
	 * Resolution order is the spec's class, then the spec-wide default class, and only when both
	 * are null RPTDefaultTreeInterceptor.
	 */
	protected IRPTTreeInterceptor createInterceptor(RPTTreeElementSpec spec) {
		Class interceptorClass = spec.getInterceptorClass();
		if (interceptorClass == null) {
			interceptorClass = RPTTreeElementSpec.getDefaultInterceptorClass();
		}
		if (interceptorClass != null) {
			try {
				return (IRPTTreeInterceptor)interceptorClass.newInstance();
			} catch (InstantiationException e) {
				throw new IllegalArgumentException("Cannot create interceptor from class " + interceptorClass);
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException("Cannot create interceptor from class " + interceptorClass + " probably there is no default public constructor");
			}
		} else {
			return createDefaultInterceptor();
		}
	}
	
	protected IRPTTreeInterceptor createDefaultInterceptor() {
		return new RPTDefaultTreeInterceptor();
	}

	protected RPTTreeEvent createTreeEvent(int eventCode, RPTTreeEvent.EventNodeInfo eventSubtree) {
		return createTreeEvent(eventCode, eventSubtree, null);
	}
	
	/**
	 * The code passes through getActualTreeEventAction, using the root of the described subtree as
	 * the changed node.
	 */
	protected RPTTreeEvent createTreeEvent(int eventCode, RPTTreeEvent.EventNodeInfo eventSubtree, Object extraInfo) {
		return new RPTTreeEvent(this, getActualTreeEventAction(eventCode, eventSubtree.getSubtreeRoot()), eventSubtree, extraInfo);
	}
	
	protected RPTTreeEvent createTreeEvent(int eventCode, RPTNode eventSubtreeRoot) {
		return createTreeEvent(eventCode, eventSubtreeRoot, null);
	}
	
	protected RPTTreeEvent createTreeEvent(int eventCode, RPTNode eventSubtreeRoot, Object extraInfo) {
		return new RPTTreeEvent(this, getActualTreeEventAction(eventCode, eventSubtreeRoot), eventSubtreeRoot, extraInfo);
	}

    /** If the tree event code is 2 or 4 and moving fields are updated, this method returns the code 3
     * instead; otherwise it leaves the event code unchanged.
	 * @param treeEventCode the treeEvent code
	 * @param changedNode changed node for the in-tree event
	 * @return accurate event code to be used in the create tree event
	 */
	protected int getActualTreeEventAction(int treeEventCode, RPTNode changedNode) {
		// For example, code 4 on a node whose first-level ancestor changed a moving field gives 3.
		// Code 1 stays 1 whatever changed.
		return (treeEventCode == 2 || treeEventCode == 4) &&
				isMovingFieldUpdated(changedNode) ? 3 : treeEventCode;
	}
	
	/**
	 * One node context per level data entry, in level order.
	 */
	protected IRPTEventContext createEventContext() {
		IRPTNodeContext[] result = new IRPTNodeContext[tree.getLevelDataCount()];
		for (int i = 0; i < result.length; ++i) {
			result[i] = tree.getLevelDataAt(i);
		}
		return new RPTTreeEventContext(result);
	}
	
	public RPTTreeEventContext getTreeEventContext() {
		return (RPTTreeEventContext)getEventContext();
	}
	
	/**
	 * Same reflective rules as createTreeBuilder; RPTTargetedNodeFactory is used when the spec
	 * names no class.
	 */
	protected IRPTNodeFactory createNodeFactory(RPTTreeElementSpec spec) {
		Class nodeFactoryClass = spec.getNodeFactoryClass();
		if (nodeFactoryClass != null) {
			try {
				return (IRPTNodeFactory)nodeFactoryClass.newInstance();
			} catch (InstantiationException e) {
				throw new IllegalArgumentException("Cannot create node factory from class " + nodeFactoryClass);
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException("Cannot create node factory from class " + nodeFactoryClass + " probably there is no default public constructor");
			}
		} else {
			return new RPTTargetedNodeFactory();
		}
	}
	
	/**
	 * Each create method marks this element as the source of the node the factory built.
	 */
	public final RPTNode createRootNode() {
		RPTNode result = nodeFactory.createRootNode(this);
		result.setSource(this);
		return result;
	}
	
	public final RPTNode createNode(int levelNumber, Object grouperValue) {
		RPTNode result = nodeFactory.createNode(this, levelNumber, grouperValue);
		result.setSource(this);
		return result;
	}

	public final RPTNode createLeafNode(Object grouperId, Object groupingValue) {
		RPTNode result = nodeFactory.createLeafNode(this, grouperId);
		result.setSource(this);
		return result;
	}

	/**
	 * The prototype's grouper id must match one of this spec's grouper ids, otherwise
	 * IllegalStateException is thrown.
	 */
	public final RPTNode createNodeCopy(RPTNode prototype) {
		int levelNumber = getLevelNumberForGrouperId(prototype.getGrouperIdentifier());
		if (levelNumber == -1) {
			throw new IllegalStateException("Node with grouper id=\"" + prototype.getGrouperIdentifier() + "\" cannot be inserted into this tree element");
		}
		RPTNode result = nodeFactory.createNodeCopy(this, levelNumber, prototype);
		result.setSource(this);
		return result;
	}
	
	public final RPTNode createLeafNodeCopy(RPTNode prototype) {
		int levelNumber = getLevelNumberForGrouperId(prototype.getGrouperIdentifier());
		if (levelNumber == -1) {
			throw new IllegalStateException("Node with grouper id=\"" + prototype.getGrouperIdentifier() + "\" cannot be inserted into this tree element");
		}
		RPTNode result = nodeFactory.createLeafNodeCopy(this, levelNumber, prototype);
		result.setSource(this);
		return result;
	}

	/**
	 * Linear search returning the first matching index, or -1. For example, grouper ids [A, B, C]
	 * and id B give 1.
	 */
	protected int getLevelNumberForGrouperId(Object grouperId) {
		Object[] grouperIds = getGrouperIds();
		int result = -1;
		for (int i = 0; i < grouperIds.length; ++i) {
			if (grouperIds[i].equals(grouperId)) {
				result = i;
				break;
			}
		}
		return result;
	}

	public IRPTTreeBuilder getTreeBuilder() {
		return treeBuilder;
	}
	
	/**
	 * These set methods need applySpec to have run, since the set is created there.
	 */
	public void addMovingFieldIdentifier(Object fieldIdentifier) {
		movingFieldIdentifiers.add(fieldIdentifier);
	}
	
	public void removeMovingFieldIdentifier(Object fieldIdentifier) {
		movingFieldIdentifiers.remove(fieldIdentifier);
	}
	
	public boolean isFieldMoving(Object fieldIdentifier) {
		return movingFieldIdentifiers.contains(fieldIdentifier);
	}

	public int getMovingFieldCount() {
		return movingFieldIdentifiers.size();
	}
	
	/**
	 * The update's numeric and string changed fields are counted together. Each position is mapped
	 * through the record context to a field identifier, and the loop stops at the first moving
	 * one. With no moving fields registered it returns false without looking.
	 */
	public boolean isMovingFieldUpdated(IRPTNodeUpdate update) {
		boolean result = false;
		if (getMovingFieldCount() > 0) {
			int updatedFieldsCount;
			updatedFieldsCount = update.getUpdatedNumericFieldCount() + update.getUpdatedStringFieldCount();
			IRPTRecordContext recordContext = update.getRecordContext();
			for (int i = 0; i < updatedFieldsCount; ++i) {
				if (isFieldMoving(recordContext.getFieldIdentifierAt(update.getUpdatedFieldIndexInRecord(i)))) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public boolean isMovingFieldUpdated(RPTNode node) {
		boolean result = false;

		// The node climbs to its level-1 ancestor, because only first-level changed-field data is
		// checked. If the node reached does not use the first level data, the result is false.
		while (node.getLevel() > 1) {
			node = (RPTNode)node.getParent();
		}
		int movingFieldCount = getMovingFieldCount();
		RPTTreeLevelData tld = node.getLevelData();
		if (movingFieldCount > 0 && tld == getTree().getLevelDataAt(0)) {
			int updatedFieldsCount = tld.getChangedNumericFieldCount() + tld.getChangedStringFieldCount();
			for (int i = 0; i < updatedFieldsCount; ++i) {
				if (isFieldMoving(tld.getFieldIdentifierAt(tld.getChangedFieldIndexInRecord(i)))) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Post-increment, so the first call returns 1 and the next 2.
	 */
	public long getNextUniqueNodeId() {
        return currentUniqueNodeId++;
    }

	protected void setCurrentUniqueNodeId(long nextNodeId) {
		if (nextNodeId < 1) {
			throw new IllegalArgumentException(nextNodeId + " < " + 1);
		}
		currentUniqueNodeId = nextNodeId;
	}
}
