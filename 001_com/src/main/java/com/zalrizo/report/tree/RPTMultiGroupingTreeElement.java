/*
 * Builds a grouping tree in which one source record can back several leaf nodes. It does this by
 * plugging multi-tree variants of the tree, builder and node factory into the superclass's factory
 * hooks. It also works out the record layout it wants its source to deliver. When a leaf is
 * requested for a source record id that is already mapped, it copies the existing leaf rather than
 * making a fresh one. The static creator builds the element from its spec and reports structure
 * errors as creation errors.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTGroupEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.util.fields.RPTUnknownFieldException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.metadata.MetaDataRegistry;

import java.util.HashSet;
import java.util.Set;

/**
 * A specialization of RPTRecordGroupingTreeElement, which allows to associate the same source record with multiple nodes. 
 * 
 */
public class RPTMultiGroupingTreeElement extends RPTRecordGroupingTreeElement {

	private static IRPTElementCreator defaultElementCreator = new RPTAbstractElementCreator() {
		public Class getElementClass() {
			return RPTMultiGroupingTreeElement.class;
		}

		public Class getElementSpecClass() {
			return RPTMultiGroupingTreeElementSpec.class;
		}

		// The spec is cast to RPTMultiGroupingTreeElementSpec, so a spec of any other class fails
		// here with ClassCastException.
		public IRPTElement createReportElement(IRPTElementSpec elementSpec) throws RPTReportCreationException {
			try {
				return new RPTMultiGroupingTreeElement((RPTMultiGroupingTreeElementSpec) elementSpec);
			} catch (RPTElementStructureException e) {
				// Structure errors are wrapped so that callers of the creator only have to handle
				// RPTReportCreationException.
				throw new RPTReportCreationException(e);
			}
		}
	};

	public static IRPTElementCreator getDefaultElementCreator() {
		return defaultElementCreator;
	}

	/**
	 * Creates new instance.
	 * 
	 * @param treeSpec tree spec
	 * @throws RPTElementStructureException
	 */
	public RPTMultiGroupingTreeElement(RPTTreeElementSpec treeSpec) throws RPTElementStructureException {
		super(treeSpec);
	}

	/**
	 * Gathers the fields the source must supply: each level grouper's source record dependencies
	 * plus each level data's record field dependencies. The set keeps a field needed by several
	 * levels only once. Each field's type is then resolved from the tree metadata.
	 */
	public IRPTEventContext getPreferredSourceEventContext() {
		Set fieldIds = new HashSet();
		RPTTreeElementSpec treeSpec = getTreeSpec();
		for (int i = 0; i < treeSpec.getLevelCount(); i++) {
			UtilityFunctions.addAll(fieldIds, treeSpec.getGrouperFactory()
					.getGrouper(treeSpec.getLevelSpecAt(i).getGroupingConditionIdentifier(), treeSpec)
					.getSourceRecordDependencies());
		}
		for (int i = 0; i < getTree().getLevelDataCount(); i++) {
			RPTTreeLevelData levelData = getTree().getLevelDataAt(i);
			fieldIds.addAll(levelData.getRecordFieldDependencies());
		}

		try {
			final IRPTTreeMetaData treeMD = (IRPTTreeMetaData) MetaDataRegistry.getInstance().getMetaData(treeSpec.getTreeMetaDataIdentifier());
			IFieldsMetaData individualFieldsMD = treeMD.getFieldsMetaData();
			// The array order fixes the field indexes of the returned context, and fieldTypes[i]
			// must describe fieldIdsArray[i]. HashSet iteration order is unspecified, so indexes
			// are not guaranteed to follow level order.
			Object[] fieldIdsArray = fieldIds.toArray();
			int[] fieldTypes = new int[fieldIdsArray.length];
			for (int i = 0; i < fieldIdsArray.length; i++) {
				// A field is looked up among the individual fields first and then among the
				// grouper fields. A field unknown to both aborts the whole context.
				IFieldMetaData indFieldMD = individualFieldsMD.getFieldMetaDataById(fieldIdsArray[i]);
				if (indFieldMD == null) {
					indFieldMD = treeMD.getGroupersMetaData().getFieldMetaDataById(fieldIdsArray[i]);
				}
				if (indFieldMD == null) {
					throw new RPTUnknownFieldException(fieldIdsArray[i]);
				}
				fieldTypes[i] = indFieldMD.getType();
			}
			return new RPTRecordEventContext(new RPTRecordContext(fieldIdsArray, fieldTypes));
		} catch (RPTUnknownFieldException e) {
			// An unknown field is only logged, and the method then returns null, so callers must
			// handle a null context.
			GlobalSystem.getLogFacility().error().write(e);
		}

		return null;
	}

	/**
	 * Every contained event is handled on its own as a non-state event, in the order the group
	 * event holds them.
	 */
	protected void processGroupEvent(RPTGroupEvent event) {
		int eventCount = event.getEventCount();
		for (int i = 0; i < eventCount; i++) {
			processNotStateEvent(event.getEventAt(i));
		}
	}

	protected IRPTTreeBuilder createDefaultTreeBuilder() {
		return new RPTMultiGroupingTreeBuilder();
	}

	protected RPTTree createTree(RPTTreeElementSpec spec, RPTNode rootNode) {
		return new RPTMultiTree(spec, rootNode);
	}

	protected IRPTNodeFactory createNodeFactory(RPTTreeElementSpec spec) {
		// A node factory class named in the spec wins. Otherwise the multi-tree factory is used,
		// which builds RPTLightNode leaves.
		return ((spec.getNodeFactoryClass() != null) ? super.createNodeFactory(spec) : new RPTMultiTreeNodeFactory());
	}

	/**
	 * Looks up an existing leaf node for the given source record id. If it exists, creates a copy of it,
	 * otherwise creates a new leaf node. 
	 * 
	 * @param groupingInfo
	 * @param groupingValue
	 * @param sourceRecordId
	 */
	public final RPTNode createLeafNode(Object groupingInfo, Object groupingValue, Object sourceRecordId) {
		RPTNode result;
		// The lookup uses the identity of groupingInfo together with the record id. When several
		// nodes are already mapped, the tree returns one of them.
		RPTNode oldLeafNode = getTree().getNodeForSourceRecordId(groupingInfo, sourceRecordId);
		if (oldLeafNode != null) {
			// The copy is made at the last level index, for example index 2 when there are 3 level
			// data. With RPTMultiTreeNodeFactory, the old leaf must be an RPTLightNode.
			result = getNodeFactory().createLeafNodeCopy(this, getTree().getLevelDataCount() - 1, oldLeafNode);
		} else {
			result = getNodeFactory().createLeafNode(this, groupingValue);
		}

		// Both branches mark this element as the node's source.
		result.setSource(this);
		return result;
	}
}
