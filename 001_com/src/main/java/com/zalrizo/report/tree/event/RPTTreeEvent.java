package com.zalrizo.report.tree.event;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTEventExternalizationHelper;
import com.zalrizo.report.fields.processor.IRPTFieldProcessorRule;
import com.zalrizo.report.fields.processor.IRPTFieldProcessorRuleContainer;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.report.record.RPTRecordExternalizationHelper;
import com.zalrizo.report.tree.IRPTNodeContext;
import com.zalrizo.report.tree.IRPTNodeUpdate;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTNodeUpdate;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeLevelData;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.IDebugStringProvider;
import com.zalrizo.util.iterator.IteratorUtils;
import com.zalrizo.util.TreeNode;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

/**
 * Event that contains proxies for tree node data update and result record set data update.
 *
 */
public class RPTTreeEvent extends RPTEvent {
	static final long serialVersionUID = 6768575311472847732L;
	
	//actions
	/**
	 * Complete subtree rooted at non-existing node was added to the tree.
	 */
	public static final int EVENT_SUBTREE_ADDED = 0;
	
	/**
	 * Complete subtree rooted at existing node was removed from the tree.
	 */
	public static final int EVENT_SUBTREE_REMOVED = 1;
	
	/**
	 * Tree node data was updated.
	 */
	public static final int EVENT_SUBTREE_CHANGED = 2;
	
	/**
	 * Subtree moved from one parent to another.
	 */
	public static final int EVENT_SUBTREE_MOVED = 3;

	/**
	 * Data of tree node was updated.
	 */
	public static final int EVENT_NODE_UPDATED = 4;
	
	
	private final static IRPTNodeUpdate EMPTY_UPDATES[] = new IRPTNodeUpdate[0];
	
	private transient int action;
	private transient IRPTNodeUpdate updates[];
	private transient IRPTNodeUpdate subtreeRoot;
	private transient int[] pathIndicesToParent;
	private transient int subtreeIndexInParent;
	private transient Object lastLevelId;
	
	public RPTTreeEvent() {}

	/**
	 * Recreate event when event source node updated.
	 * 
	 * @param rptTreeElement tree element.
	 * @param action event action.
	 * @param node tree node.
	 * @param lastLevelId last level id.
	 */
	public RPTTreeEvent(
		RPTTreeElement rptTreeElement, 
		int action, 
		RPTNode node, 
		Object lastLevelId) 
	{
		super(rptTreeElement);

		IRPTNodeUpdate[] updates;
		// The array holds ancestors from level 1 down to the parent. Each ancestor goes into slot
		// level - 1, so for a node at level 3 the parents at levels 1 and 2 fill slots 0 and 1.
		// Level 0, the root, is left out.
		if (node.getLevel() > 1) {
			updates = new RPTNode[node.getLevel() - 1];
			TreeNode currNode = node.getParent();
			while (currNode != null && currNode.getLevel() > 0) {
				updates[currNode.getLevel() - 1] = (IRPTNodeUpdate) currNode;
				currNode = currNode.getParent();
			}
		} else {
			// Nodes at level 1 or below have no non-root ancestors, so the shared empty array is
			// used.
			updates = EMPTY_UPDATES;
		}
		
		RPTNode parent = (RPTNode) node.getParent();
		// The root has no parent, so an empty path is used.
		int[] pathIndicesToParent = parent != null ? parent.getPathIndices() : EmptyArrays.INT_ARRAY;
		
		initialize(
			rptTreeElement.getTreeEventContext(),
			action, 
			updates, 
			node, 
			pathIndicesToParent, 
			node.getIndexInParent(),  
			lastLevelId
		);
	}

	public RPTTreeEvent(
		Object source, 
		RPTTreeEventContext context,
		int action, 
		IRPTNodeUpdate updates[], 
		IRPTNodeUpdate subtreeRoot, 
		int[] pathIndicesToParent, 
		int subtreeIndexInParent,
		Object lastLevelId
	) {
		super(source);
		initialize(context, action, updates, subtreeRoot, pathIndicesToParent, subtreeIndexInParent, lastLevelId);
	}
	
	public RPTTreeEvent(RPTTreeElement rptTreeElement, int action, EventNodeInfo eventNodeInfo, Object lastLevelId) {
		super(rptTreeElement);
		initialize(
			rptTreeElement.getTreeEventContext(),
			action, 
			eventNodeInfo.getParentUpdates(), 
			eventNodeInfo.getSubtreeRoot(), 
			eventNodeInfo.getPathIndicesToParent(), 
			eventNodeInfo.getIndexInParent(),  
			lastLevelId
		);
	}

	protected void initialize(
		RPTTreeEventContext context,
		int action, 
		IRPTNodeUpdate updates[], 
		IRPTNodeUpdate subtreeRoot, 
		int[] pathIndicesToParent, 
		int subtreeIndexInParent,
		Object lastLevelId
	) 
	{
		setAction(action);
		this.updates = updates;
		this.subtreeRoot = subtreeRoot;
		this.pathIndicesToParent = pathIndicesToParent;
		this.subtreeIndexInParent = subtreeIndexInParent;
		this.lastLevelId = lastLevelId;
		// Marks the event as still holding live tree objects. getNonVolatileCopy detaches those
		// objects for the added and node-updated actions.
		volatileData_ = true;
		// This must run after the fields are set, because setEventContext walks updates and
		// subtreeRoot to attach level contexts.
		setEventContext(context);
	}
	
	public RPTTreeEventContext getTreeEventContext() {
		return (RPTTreeEventContext) getEventContext();
	}
	
	/**
	 * Returns <code>true</code> if this event does not contain any updates in it.
	 * If this event is empty then it should not be fired at all.
	 * 
	 * @return <code>true</code> if this event is empty, <code>false</code> otherwise.
	 */
	public boolean isEmpty() {
		//by default event is never empty
		boolean isEmpty_ = false;

		//if no externalization helper set then we have no mechanism to compare objects so assume event is never empty
		RPTTreeEventExternalizationHelper eventExternalizationHelper = 
			(RPTTreeEventExternalizationHelper) getEventExternalizationHelper();
		// Without a helper there is no way to compare values, so the event counts as non-empty.
		if (eventExternalizationHelper != null) {
			
			//if we have field change event we need to check if at least something is effectively updated
			if (action == EVENT_SUBTREE_CHANGED) {
				// The loop stops at the first parent with updates. The event is empty only if no
				// parent and not the subtree root has updates.
				int i = 0;
				while (
					i < updates.length && !RPTUtilityFunctions.isAnythingUpdated(
						updates[i], 
						eventExternalizationHelper.getLevelExternalizationHelperAt(i)
					)) 
				{
					i++;
				}
				// The root update sits one level below the last parent, so its helper is taken at
				// index updates.length.
				isEmpty_ = i == updates.length && !RPTUtilityFunctions.isAnythingUpdated(
					subtreeRoot, 
					eventExternalizationHelper.getLevelExternalizationHelperAt(
						updates.length
					)
				);
			} else if (action == EVENT_NODE_UPDATED){
				isEmpty_ = !RPTUtilityFunctions.isAnythingUpdated(
					subtreeRoot, 
					eventExternalizationHelper.getLevelExternalizationHelperAt(getSubtreeRootLevel())
				);
			}
		}
		
		return isEmpty_;
	}
	
	protected void setAction(int action) {
		// Only the five known actions are accepted. Any other value throws
		// IllegalArgumentException, including one coming from the constructors.
		switch (action) {
			case EVENT_SUBTREE_ADDED:
			case EVENT_SUBTREE_REMOVED:
			case EVENT_SUBTREE_CHANGED:
			case EVENT_SUBTREE_MOVED:
			case EVENT_NODE_UPDATED:
				this.action = action;
				break;
			default: throw new IllegalArgumentException("Wrong action " + action);
		}
	}

	public int getAction() {
		return action;
	}

	/**
	 * Returns all updates from root that lead to node where subtree is added or removed or node is updated. If 
	 * subtree root node is updated event then list includes parent of the subtree root node drill path. If 
	 * subtree added or removed event then list includes parent's parent of the root node. If no parent updates 
	 * available then the length of array is 0.
	 * 
	 * @return node parent updates.
	 */
	public IRPTNodeUpdate[] getParentNodeUpdates() {
		return updates;
	}

	/**
	 * Returns subtree root dummy node or <code>null</code> if event is updated event where subtree element is not 
	 * available.
	 * 
	 * @see #getSubtreeRootUpdate()
	 */
	public RPTNode getSubtreeRoot() {
		int action = getAction();
		// For the node-updated and changed actions the root holds only an update and not an
		// RPTNode, so null is returned.
		return action == EVENT_SUBTREE_ADDED ||
			action == EVENT_SUBTREE_MOVED || 
			action == EVENT_SUBTREE_REMOVED ? (RPTNode) subtreeRoot : null;
	}
	
	/**
	 * Returns subtree root action. This is the subtree node that is added, moved or removed or changed. If 
	 * root node is updated event then subtree root update refers to the node that is changed.
	 * 
	 * @return subtree node update.
	 */
	public IRPTNodeUpdate getSubtreeRootUpdate() {
		return subtreeRoot;
	}

	/**
	 * Returns node update if event was fired when tree node was updated directly.
	 * 
	 * @return node update.
	 */
	public IRPTNodeUpdate getNodeUpdate() {
		return action == EVENT_NODE_UPDATED ? subtreeRoot : null;
	}
	
	/**
	 * Returns level of subtree root update. If root node update then root update refers to updated node and its 
	 * level equals drill path length, $DRILLPATH_LENGTH$, since it includes path from root to node to be updated. If 
	 * subtree removed or added then root update refers to parent and so it equals $DRILLPATH_LENGTH - 1$.
	 * 
	 * @return level of node with updates.
	 */
	public int getSubtreeRootLevel() {
		// For a node update the root's level equals the length of its parent's path. For the other
		// actions it equals the number of parent updates.
		return action == EVENT_NODE_UPDATED ?  pathIndicesToParent.length : updates.length;
	}
	
	/**
	 * Returns subtree node index or position in a parent node. If root node updated then this value is index of 
	 * the root node itself.
	 * 
	 * @return subtree node index in parent node.
	 */
	public int getSubtreeIndexInParent() {
		return subtreeIndexInParent;
	}
	
	/**
	 * Returns path of child node positions or index in parent from root node to tree node that is an event
	 * source. If event source is an actual node for the event so that event source is subtree roots parent then
	 * this refers to subtree root data or in case of updated root node this refers to root node data itself.
	 * This array is also used to locate an event source node in the tree when the same object old event
	 * returned to event source as new event object but having all the fields updated. But in case of removing
	 * subtree with user defined leaf node identifier we will not have path indices for it's parent.
	 *
	 * @return node location data or <code>null</code> if unknown.
	 */
	public int[] getPathIndicesToParent() {
		return pathIndicesToParent;
	}


	public Object clone() {
		int action = getAction();
		// Subtree actions clone the node structure itself. The other actions wrap the root in a
		// fresh RPTNodeUpdate.
		IRPTNodeUpdate subtreeRootClone = action == EVENT_SUBTREE_ADDED || 
			action == EVENT_SUBTREE_MOVED || action == EVENT_SUBTREE_REMOVED ?
				(IRPTNodeUpdate) subtreeRoot.clone() : 
				new RPTNodeUpdate(subtreeRoot);
		return new RPTTreeEvent(
				getSource(),
				(RPTTreeEventContext) getEventContext(),
				action,
				cloneParents(getParentNodeUpdates()),
				subtreeRootClone,
				getPathIndicesToParent().clone(), 
				getSubtreeIndexInParent(),
				getLastLevelId()
		);
	}
	
	protected IRPTNodeUpdate[] cloneParents(IRPTNodeUpdate[] updates) {
		int length = updates.length;
		IRPTNodeUpdate[] clone = new IRPTNodeUpdate[length];
		
		// Moved events hold real RPTNode parents, which must be cloned as nodes. Writing and
		// reading treat them as full nodes as well.
		if (action == EVENT_SUBTREE_MOVED) {
			for (int i = 0; i < length; i++) {
				clone[i] = updates[i] != null ? (IRPTNodeUpdate) updates[i].clone() : null;
			}
		} else {
			for (int i = 0; i < length; i++) {
				clone[i] = updates[i] != null ? new RPTNodeUpdate(updates[i]) : null;
			}
		}
		
		return clone;
	}
	
	public RPTTreeEvent getNonVolatileCopy() {
		// For the removed, moved and changed actions the event itself is returned and not copied.
		RPTTreeEvent nonVolatileCopy = this;
		
		if (getAction() == EVENT_SUBTREE_ADDED) {
			// Parents are copied, the subtree root is reduced to a shallow copy, and the path
			// indices stay shared.
			nonVolatileCopy = new RPTTreeEvent(getSource(), getTreeEventContext(), RPTTreeEvent.EVENT_SUBTREE_ADDED,
				cloneParents(getParentNodeUpdates()), getSubtreeRoot().getShallowCopy(),
				getPathIndicesToParent(), getSubtreeIndexInParent(), getLastLevelId());
		} else if (getAction() == EVENT_NODE_UPDATED) {
			// Parent updates and path indices are shared with this event. Only the root update is
			// copied.
			nonVolatileCopy = new RPTTreeEvent(getSource(), getTreeEventContext(), RPTTreeEvent.EVENT_NODE_UPDATED,
				getParentNodeUpdates(), new RPTNodeUpdate(getSubtreeRootUpdate()),
				getPathIndicesToParent(), getSubtreeIndexInParent(), getLastLevelId());
		}
		
		return nonVolatileCopy;
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// externalization
	//
	///////////////////////////////////////////////////////////////////////////////////////////////////

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		
		RPTTreeEventExternalizationHelper tsch = getTreeEventExternalizationHelper();
		
		// Action, path indices, path length and parent update count are written as shorts, so
		// values above 32767 would be truncated. The sequence written here must stay in step with
		// readExternal.
		out.writeShort(action);
		out.writeInt(subtreeIndexInParent);
		
		out.writeShort(pathIndicesToParent.length);
		for (int i = 0; i < pathIndicesToParent.length; i++) {
			out.writeShort(pathIndicesToParent[i]);
		}
		
		out.writeShort(updates.length);
		for (int i = 0; i < updates.length; i++) {
			// Each action stores parents in a different form: full nodes for a move, identifiers
			// only for a node update, and field updates for the rest. readExternal must pick the
			// same form for each action.
			if (action == EVENT_SUBTREE_MOVED) {
				RPTNode node = (RPTNode) updates[i];
				writeNode(
					out, 
					node, 
					extractRecordExternalizationHelper(tsch, node.getGrouperIdentifier())
				);
			} else if (action == EVENT_NODE_UPDATED) {
				// Only the identifier is written. readEmptyNodeUpdate rebuilds the parent with no
				// fields.
				writeNodeUpdateId(out, updates[i]);
			} else {
				RPTNode node = updates[i].getSourceNode();
				writeNodeUpdate(
					out, 
					updates[i], 
					extractRecordExternalizationHelper(tsch, node.getGrouperIdentifier())
				); 
			}
		}
		
		if (action == EVENT_SUBTREE_ADDED ||
			action == EVENT_SUBTREE_MOVED || 
			action == EVENT_SUBTREE_REMOVED) 
		{
			writeSubtree(out, (RPTNode) subtreeRoot, tsch);
		} else {
			RPTNode node = subtreeRoot.getSourceNode();
			writeNodeUpdate(
				out, 
				subtreeRoot, 
				extractRecordExternalizationHelper(tsch, node.getGrouperIdentifier())
			);
		}
		
	}
	
	public void readExternal(ObjectInput in, StringBuilder sb) throws IOException, ClassNotFoundException {
		super.readExternal(in, sb);
		
		// Read order must mirror writeExternal: action and index, then the path, then the parent
		// updates, then the subtree or root update. Shorts are widened back to int, so only action
		// values and path indices that fit a signed 16-bit short survive a round trip.
		action = in.readShort();
		subtreeIndexInParent = in.readInt();

		pathIndicesToParent = new int[in.readShort()];
		for (int i = 0; i < pathIndicesToParent.length; i++) {
			pathIndicesToParent[i] = in.readShort();
		}

		updates = new IRPTNodeUpdate[in.readShort()];
		for (int i = 0; i < updates.length; i++) {
			switch (action) {
				case EVENT_SUBTREE_MOVED:
					updates[i] = readNode(in, sb);
					break;
				case EVENT_NODE_UPDATED:
					updates[i] = readEmptyNodeUpdate(in);
					break;
				default:
					updates[i] = readNodeUpdate(in, sb);
					break;
			}
		}
		
		if (action == EVENT_SUBTREE_ADDED ||
			action == EVENT_SUBTREE_MOVED || 
			action == EVENT_SUBTREE_REMOVED) 
		{
			subtreeRoot = readSubtree(in, sb);
		} else {
			subtreeRoot = readNodeUpdate(in, sb);
		}

		//TODO: to prevent serialization dependencies context must be neutralized
		setEventContext(DUMMY_CONTEXT);
	}
	
	//TODO: consider moving next method to RPTNode

	protected void writeNode(ObjectOutput out, RPTNode node, RPTRecordExternalizationHelper recordExternalizationHelper) 
		throws IOException 
	{
		node.writeExternal(out, recordExternalizationHelper);
	}
	
	protected RPTNode readNode(ObjectInput in, StringBuilder sb) throws IOException, ClassNotFoundException {
		RPTNode node = new RPTNode();
		node.readExternal(in, sb);
		return node;
	}
	
	static boolean writeNodeUpdateId(ObjectOutput out, IRPTNodeUpdate nodeUpdate) throws IOException {
		boolean writeUpdate = true;
		
		Object id = nodeUpdate.getIdentifier();
		if (id instanceof Long) {
			out.writeBoolean(true);
			out.writeLong(((Long) id).longValue());
		} else if (id != null) {
			out.writeBoolean(false);
			out.writeObject(id);
		} else {
			out.writeBoolean(true);
			// Long.MAX_VALUE marks a null identifier. readNodeUpdateId turns it back into null, so
			// a real Long identifier equal to Long.MAX_VALUE would also read back as null.
			out.writeLong(Long.MAX_VALUE);
			// With a null identifier no field data follows. readNodeUpdate returns null right
			// after the id in that case, so both sides agree on the stream layout.
			writeUpdate = false;
		}
		
		return writeUpdate;
	}
	
	static Object readNodeUpdateId(ObjectInput in) throws IOException, ClassNotFoundException {
		Object id;
		
		// A true flag means a long identifier follows, which is read without object serialization.
		// A false flag means the identifier was written with writeObject.
		if (in.readBoolean()) {
			long longId = in.readLong();
			if (longId == Long.MAX_VALUE) {
				return null;
			}
			
			id = new Long(longId);
		} else {
			id = in.readObject();
		}
		
		return id;
	}


	static void writeNodeUpdate(
		ObjectOutput out, 
		IRPTNodeUpdate nodeUpdate, 
		RPTRecordExternalizationHelper recordExternalizationHelper
	) 
		throws IOException 
	{
		if (writeNodeUpdateId(out, nodeUpdate)) {
			
			IRPTRecordContext limitedRecordContext = recordExternalizationHelper != null ? 
					recordExternalizationHelper.getLimitedRecordContext() : null; 
			IRPTFieldProcessorRule fieldProcessorRule = limitedRecordContext instanceof IRPTFieldProcessorRuleContainer ?
					((IRPTFieldProcessorRuleContainer) limitedRecordContext).getFieldProcessorRule() : null;
					
			// The adjusted values read below come from this rule, so it must be brought up to date
			// for the node's record context before any field is written.
			if (fieldProcessorRule != null) {
				//Call to make sure that field adjustment is completed before values are accessed.
				fieldProcessorRule.updateForContext(nodeUpdate.getRecordContext());
			}
			
			int numericFieldCount = nodeUpdate.getUpdatedNumericFieldCount();
			int stringFieldCount = nodeUpdate.getUpdatedStringFieldCount();
			int fieldCount = numericFieldCount + stringFieldCount;

			// This stays null when there is no helper. Every updated field is then written with
			// its own record index.
			int indexInLimitedRecord[] = null;
			if (recordExternalizationHelper != null && fieldCount > 0) {
				indexInLimitedRecord = new int[fieldCount];
				for (int i = 0; i < fieldCount; i++) {
					indexInLimitedRecord[i] = recordExternalizationHelper.getCachedLimitedFieldIndex(
						nodeUpdate.getUpdatedFieldIndexInRecord(i));
					if (indexInLimitedRecord[i] < 0) {
						//Field is not included into externalized event so it should not be counted.
						if (nodeUpdate.isUpdatedFieldNumericAt(i)) {
							numericFieldCount--;
						} else {
							stringFieldCount--;
						}
					}
				}
			}

			//we indicate to client how many numeric and string fields are sent for client to build fields array
			out.writeShort(numericFieldCount);
			out.writeShort(stringFieldCount);
			
			for (int i = 0; i < fieldCount; i++) {
				//Fields missing from the limited record are skipped.
				if (indexInLimitedRecord == null || indexInLimitedRecord[i] >= 0) {
					boolean isNumeric = nodeUpdate.isUpdatedFieldNumericAt(i);
					out.writeBoolean(isNumeric);
					out.writeInt(indexInLimitedRecord == null ? nodeUpdate.getUpdatedFieldIndexInRecord(i) : 
						indexInLimitedRecord[i]);
					if (isNumeric) {
						double value = fieldProcessorRule != null ? fieldProcessorRule.getAdjustedNumericFieldValue(
							nodeUpdate.getSourceNode(), nodeUpdate.getUpdatedFieldIndexInRecord(i)) : 
								nodeUpdate.getUpdatedNumericFieldValueAt(i);
						out.writeDouble(value);
					} else {
						String value = fieldProcessorRule != null ? fieldProcessorRule.getAdjustedStringFieldValue(
							nodeUpdate.getSourceNode(), nodeUpdate.getUpdatedFieldIndexInRecord(i)) : 
								nodeUpdate.getUpdatedStringFieldValueAt(i);
						UtilityFunctions.writeString(out, value);
					}
				}
			}
		}
	}
	
	/**
	 * Parent updates of a node-updated event carry only identifiers, so every field array is
	 * empty.
	 */
	protected IRPTNodeUpdate readEmptyNodeUpdate(ObjectInput in) throws IOException, ClassNotFoundException {
		return new RPTNodeUpdate(
			readNodeUpdateId(in),
			EmptyArrays.INT_ARRAY,
			EmptyArrays.INT_ARRAY,
			EmptyArrays.DOUBLE_ARRAY, 
			EmptyArrays.STRING_ARRAY,
			null
		);
	}
	
	static IRPTNodeUpdate readNodeUpdate(ObjectInput in, StringBuilder sb) throws IOException, ClassNotFoundException {
		Object id = readNodeUpdateId(in);
		// A null identifier carries no field data, so nothing more is read and the update itself
		// is null.
		if (id == null) {
			return null;
		}
		
		//here we read only subset of fields with non-null values
		int numericFieldCount = in.readShort();
		int stringFieldCount = in.readShort();
		double numericFieldValues[] = new double[numericFieldCount];
		String stringFieldValues[] = new String[stringFieldCount];
		int numericFieldIndices[] = new int[numericFieldCount];
		int stringFieldIndices[] = new int[stringFieldCount];
		int numericFieldIndex = 0;
		int stringFieldIndex = 0;
		// The loop runs until both arrays are full. The boolean flag on each entry decides which
		// array takes it, so numeric and string entries may come in any interleaving.
		while (numericFieldIndex + stringFieldIndex < 
			numericFieldIndices.length + stringFieldIndices.length) 
		{
			boolean isNumeric = in.readBoolean();
			int index = in.readInt();
			if (isNumeric) {
				numericFieldIndices[numericFieldIndex] = index;
				numericFieldValues[numericFieldIndex++] = in.readDouble();
			} else {
				stringFieldIndices[stringFieldIndex] = index;
				stringFieldValues[stringFieldIndex++] = UtilityFunctions.readString(in, sb);
			}
		}

		return new RPTNodeUpdate(
			id,
			numericFieldIndices,
			stringFieldIndices,
			numericFieldValues, 
			stringFieldValues,
			null
		);
	}

	protected void writeSubtree(
		ObjectOutput out, RPTNode node, RPTTreeEventExternalizationHelper treeCsHelper
	) throws IOException {
		RPTRecordExternalizationHelper recordCsHelper = 
			extractRecordExternalizationHelper(treeCsHelper, node.getGrouperIdentifier());
		writeNode(out, node, recordCsHelper);
		// Recursion stops at the node whose grouper matches lastLevelId, or at the helper's last
		// level. Such a node is written with a child count of 0, so readSubtree rebuilds it as a
		// leaf.
		boolean isLastLevel = (lastLevelId != null ? lastLevelId.equals(node.getGrouperIdentifier()) : false) |
				isHelperAtLastLevel(treeCsHelper, recordCsHelper);
		// The count is written before the children, and readSubtree reads exactly that many nested
		// subtrees.
		int count = isLastLevel ? 0 : node.getChildCount();
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			writeSubtree(out, (RPTNode) node.getChildAt(i), treeCsHelper);
		}
	}
	
	protected RPTNode readSubtree(ObjectInput in, StringBuilder sb) throws IOException, ClassNotFoundException {
		RPTNode node = readNode(in, sb);
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			node.addChild(readSubtree(in, sb));
		}
		
		return node;
	}

	
	protected RPTTreeEventExternalizationHelper getTreeEventExternalizationHelper() {
		RPTEventExternalizationHelper eventExternalizationHelper = getEventExternalizationHelper();
		//if non-null externalization helper is set for event then it should be TreeExternalizationHelper
		if (eventExternalizationHelper != null && 
			!(eventExternalizationHelper instanceof RPTTreeEventExternalizationHelper)) 
		{
			throw new IllegalStateException(
				"While limiting tree event data cannot use context different from " +
					RPTTreeEventContext.class);
		}

		return (RPTTreeEventExternalizationHelper) eventExternalizationHelper;
	}
	
	
	public void setEventContext(IRPTEventContext eventContext) {
		// Each parent at index i gets the level context at i. The root gets the context at its own
		// level, and subtree children get contexts one level deeper per step of depth.
		if (eventContext instanceof RPTTreeEventContext) {
			//if we have tree event context then make event and event data to work in the context
			RPTTreeEventContext tsc = (RPTTreeEventContext) eventContext;
			
			for (int i = 0; i < updates.length; i++) {
				if (updates[i] instanceof RPTDefaultRecordUpdate) {
					((RPTDefaultRecordUpdate) updates[i]).setRecordContext(tsc.getLevelContextAt(i));
				} else if (updates[i] instanceof RPTNode) {
					RPTTreeLevelData levelData = (RPTTreeLevelData) tsc.getLevelContextAt(i);
					// The setter is called only when the level data actually differs.
					if (((RPTNode) updates[i]).getLevelData() != levelData) {
						((RPTNode) updates[i]).setLevelData(levelData);
					}
				}
			}
			
			if (action == EVENT_NODE_UPDATED) {
				RPTTreeLevelData levelData = (RPTTreeLevelData) tsc.getLevelContextAt(getSubtreeRootLevel());
				if (subtreeRoot instanceof RPTNode) {
					if (((RPTNode) subtreeRoot).getLevelData() != levelData) {
						((RPTNode) subtreeRoot).setLevelData(levelData);
					}
				} else {
					((RPTDefaultRecordUpdate) subtreeRoot).setRecordContext(levelData);
				}
			} else if (subtreeRoot instanceof RPTNode) {
				// Subtree actions place the root at level updates.length and its descendants below
				// it.
				setContextForSubtree((RPTNode) subtreeRoot, tsc, updates.length);
			} else {
				((RPTDefaultRecordUpdate) subtreeRoot).setRecordContext(tsc.getLevelContextAt(updates.length));
			}
		}
		
		super.setEventContext(eventContext);
	}
	
	protected void setContextForSubtree(RPTNode node, RPTTreeEventContext tsc, int level) {
		RPTTreeLevelData levelData = (RPTTreeLevelData) tsc.getLevelContextAt(level);
		if (node.getLevelData() != levelData) {
			node.setLevelData(levelData);
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			setContextForSubtree((RPTNode) node.getChildAt(i), tsc, level + 1);
		}
	}
	
	static RPTRecordExternalizationHelper extractRecordExternalizationHelper(
		RPTTreeEventExternalizationHelper treeCsHelper, Object nodeId
	) {		
		return treeCsHelper != null ? 
				treeCsHelper.getLevelExternalizationHelper(nodeId) : 
					null;
	}
	
	private boolean isHelperAtLastLevel(RPTTreeEventExternalizationHelper treeCsHelper, 
			RPTRecordExternalizationHelper recordCsHelper) {
		// When either helper is missing, the last-level check always answers false.
		return (treeCsHelper == null || recordCsHelper == null) ? false : 
			treeCsHelper.isLastLevel(((IRPTNodeContext)recordCsHelper.getLimitedRecordContext()).getLevelIdentifier());
	}
	
	public Object getLastLevelId() {
		return lastLevelId;
	}
	
	public String toString(int detailsLevel) {
		StringBuffer sb = new StringBuffer();
		sb.append(UtilityFunctions.getObjectClassName(this));
		sb.append("[ action=").append(getAction());
		// subtreeRoot must not be null here, or a NullPointerException is thrown.
		sb.append(" nodeId=").append(subtreeRoot.getIdentifier());
		// A detailsLevel of 0 gives the short form, with only the action and the node id.
		if (0 != detailsLevel) {
			sb.append(" nodeUpdates=[");
			for (int i = 0; updates != null && i < updates.length; i++) {
				if (updates[i] instanceof IDebugStringProvider) {
					sb.append(((IDebugStringProvider) updates[i]).toString(detailsLevel));
				} else {
					sb.append(String.valueOf(updates[i]));
				}
				sb.append(",");
			}
			if (subtreeRoot instanceof IDebugStringProvider) {
				sb.append(((IDebugStringProvider)subtreeRoot).toString(detailsLevel));
			} else {
				sb.append(String.valueOf(subtreeRoot));
			}
			sb.append("]");
		}
		sb.append("]");
		return sb.toString();
	}

	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// inner classes
	//
	///////////////////////////////////////////////////////////////////////////////////////////////////

	
	public static class EventNodeInfo {
		private RPTNode subtreeRoot;
		private IRPTNodeUpdate parentUpdates[];
		private int indexInParent;
		private int pathIndicesToParent[];
		
		public EventNodeInfo(RPTNode node) {
			// The path starts at the tree root, so dropping index 0 keeps the ancestors below the
			// root followed by the node itself. Unlike the first constructor, the node is included
			// as the last element.
			RPTNode[] nodePath = (RPTNode[])node.getPath();
			if (nodePath.length > 0) {
				// A single-element path, made of the root alone, gives an empty array.
				parentUpdates = new RPTNode[nodePath.length - 1];
				System.arraycopy(nodePath, 1, parentUpdates, 0, parentUpdates.length);
			} else {
				parentUpdates = EMPTY_UPDATES;
			}

			RPTNode node_ = (RPTNode) node.getParent();
			pathIndicesToParent = node_ != null ? node_.getPathIndices() : EmptyArrays.INT_ARRAY;
			indexInParent = node.getIndexInParent();
			subtreeRoot = node;
		}
		
		/**
		 * Path from first parent, parent of root to root node. Root node isn't in the iterator.
		 * 
		 * @return iterator over the parent updates.
		 */
		public Iterator getPathIterator() {
			return IteratorUtils.createObjectIterator(parentUpdates);
		}
		
		public RPTNode getSubtreeRoot() {
			return subtreeRoot;
		}

		public IRPTNodeUpdate[] getParentUpdates() {
			return parentUpdates;
		}

		public int getIndexInParent() {
			return indexInParent;
		}

		public int[] getPathIndicesToParent() {
			return pathIndicesToParent;
		}
	}
}
