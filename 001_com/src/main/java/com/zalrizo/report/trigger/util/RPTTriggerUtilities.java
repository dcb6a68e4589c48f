/*
 * Static helpers shared by table and tree triggers. They resolve tree groupers, levels and field
 * metadata, falling back to defaults when a navigator or data id has none. They sort events into
 * table or tree triggers and map record, tree and buffered node action codes onto the common
 * trigger source action codes. canFireEventForEntity then checks these codes against a spec's
 * accepted actions. createTriggerElement builds trigger elements either through the element
 * registry or by reflection.
 */
package com.zalrizo.report.trigger.util;

import com.zalrizo.report.RPTElementCreatorRegistry;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsEvent;
import com.zalrizo.report.buffered.tree.RPTBufferedNode;
import com.zalrizo.report.buffered.tree.RPTBufferedTreeEvent;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.table.IRPTTableMetaData;
import com.zalrizo.report.tree.IRPTGroupersMetaData;
import com.zalrizo.report.tree.IRPTLevelsMetaData;
import com.zalrizo.report.tree.IRPTTreeMetaData;
import com.zalrizo.report.tree.RPTLevelsMetaData;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.report.tree.grouping.RPTGroupersMetaData;
import com.zalrizo.report.trigger.IRPTTriggerElement;
import com.zalrizo.report.trigger.IRPTTriggerElementSpec;
import com.zalrizo.report.trigger.IRPTTriggerEntity;
import com.zalrizo.report.trigger.IRPTTriggerSourceActions;
import com.zalrizo.report.trigger.RPTConditionTriggerElementSpec;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;

public class RPTTriggerUtilities {

	public static IRPTGroupersMetaData getTreeGroupersMetaData(Object navigator) {
		IRPTTreeMetaData treeMetaData = getTreeMetaDataOrDefault(navigator);
		// The empty groupers fallback applies only when both the navigator's tree metadata and the
		// default tree metadata are null.
		return treeMetaData != null ? treeMetaData.getGroupersMetaData() : new RPTGroupersMetaData();
	}

	public static IRPTLevelsMetaData getTreeLevelsMetaData(Object navigator) {
		IRPTTreeMetaData treeMetaData = getTreeMetaDataOrDefault(navigator);
		// Same fallback rule as for groupers, here giving a fresh RPTLevelsMetaData.
		return treeMetaData != null ? treeMetaData.getLevelsMetaData() : new RPTLevelsMetaData();
	}

	/**
	 * For tree metadata, the result merges the tree's field metadata with its groupers, so
	 * grouping fields are reported as fields too. Table metadata returns its own field metadata as
	 * it is. Any other metadata, or none for the id, gives a fresh BaseFieldsMetaData.
	 */
	public static IFieldsMetaData getFieldsMetaData(Object dataId) {
		IMetaData dataMetaData = MetaDataRegistry.getInstance().getMetaData(dataId);
		if (dataMetaData instanceof IRPTTreeMetaData) {
			return UtilityFunctions.mergeFieldsMetaDatas( ((IRPTTreeMetaData)dataMetaData).getFieldsMetaData(), 
					((IRPTTreeMetaData)dataMetaData).getGroupersMetaData());
		}
		else if (dataMetaData instanceof IRPTTableMetaData) {
			return ((IRPTTableMetaData)dataMetaData).getFieldsMetaData();
		}
		return new BaseFieldsMetaData();
	}

	/**
	 * Both plain and buffered record events go to table triggers; the next method does the same
	 * for tree events.
	 */
	public static boolean isEventForTableTrigger(RPTEvent event) {
		return (event instanceof RPTRecordEvent)	|| (event instanceof RPTBufferedRecordsEvent);
	}

	public static boolean isEventForTreeTrigger(RPTEvent event) {
		return (event instanceof RPTTreeEvent) || (event instanceof RPTBufferedTreeEvent);
	}

	public static int getEventType(RPTRecordEvent recordEvent) {
		return convertRecordActionType(recordEvent.getAction());
	}

	/**
	 * Both CHANGED and UPDATED record actions become SOURCE_ACTION_UPDATE. Any code not listed
	 * becomes SOURCE_ACTION_UNKNOWN rather than raising an error.
	 */
	public static int convertRecordActionType(int recordEventAction) {
		switch (recordEventAction) {
			case RPTRecordEvent.EVENT_RECORD_INSERTED:
				return IRPTTriggerSourceActions.SOURCE_ACTION_ADD;
			case RPTRecordEvent.EVENT_RECORD_REMOVED:
				return IRPTTriggerSourceActions.SOURCE_ACTION_REMOVE;
			case RPTRecordEvent.EVENT_RECORD_CHANGED:
			case RPTRecordEvent.EVENT_RECORD_UPDATED:
				return IRPTTriggerSourceActions.SOURCE_ACTION_UPDATE;
			default:
				return IRPTTriggerSourceActions.SOURCE_ACTION_UNKNOWN;
		}
	}

	/**
	 * Mirrors the record mapping: SUBTREE_CHANGED and NODE_UPDATED both count as updates, and
	 * unlisted actions give SOURCE_ACTION_UNKNOWN.
	 */
	public static int getEventType(RPTTreeEvent treeEvent) {
		switch (treeEvent.getAction()) {
			case RPTTreeEvent.EVENT_SUBTREE_ADDED:
				return IRPTTriggerSourceActions.SOURCE_ACTION_ADD;
			case RPTTreeEvent.EVENT_SUBTREE_REMOVED:
				return IRPTTriggerSourceActions.SOURCE_ACTION_REMOVE;
			case RPTTreeEvent.EVENT_SUBTREE_CHANGED:
			case RPTTreeEvent.EVENT_NODE_UPDATED:
				return IRPTTriggerSourceActions.SOURCE_ACTION_UPDATE;
			default:
				return IRPTTriggerSourceActions.SOURCE_ACTION_UNKNOWN;
		}
	}

	public static int getEventType(RPTBufferedTreeEvent bufTreeEvent) {
		// Only the action of the buffered tree's root node decides the type for the whole event.
		return convertBufferedNodeActionType(bufTreeEvent.getBufferedTreeRoot().getAction());
	}

	/**
	 * The buffered node mapping has a single update case, SUBTREE_CHANGED; any other unlisted
	 * action is UNKNOWN.
	 */
	public static int convertBufferedNodeActionType(int action) {
		switch (action) {
			case RPTBufferedNode.ACTION_SUBTREE_ADDED:
				return IRPTTriggerSourceActions.SOURCE_ACTION_ADD;
			case RPTBufferedNode.ACTION_SUBTREE_CHANGED:
				return IRPTTriggerSourceActions.SOURCE_ACTION_UPDATE;
			case RPTBufferedNode.ACTION_SUBTREE_REMOVED:
				return IRPTTriggerSourceActions.SOURCE_ACTION_REMOVE;
			default:
				return IRPTTriggerSourceActions.SOURCE_ACTION_UNKNOWN;
		}
	}
	
	/**
	 * The entity can fire only when its action code, as produced by the converters above, is found
	 * in the spec's accepted source actions. A match is any non-negative index from
	 * indexOfInArray.
	 */
	public static boolean canFireEventForEntity(IRPTTriggerEntity entity, RPTConditionTriggerElementSpec triggerSpec) {
		return ( UtilityFunctions.indexOfInArray(entity.getActionType(), triggerSpec.getAcceptedSourceActions()) >= 0 );
	}

	/**
	 * Returns the tree meta data of the navigator, or the default tree meta data if it has none.
	 */
	private static IRPTTreeMetaData getTreeMetaDataOrDefault(Object navigator) {
		IRPTTreeMetaData treeMetaData = RPTTreeElementSpec.getTreeMetaData(navigator);
		if (treeMetaData == null)
			treeMetaData = RPTTreeElementSpec.getDefaultTreeMetaData();
		return treeMetaData;
	}

	/**
	 * With no class given, the element registry builds the element from the spec. Otherwise the
	 * class is instantiated reflectively. In both cases a failure is logged, first the message and
	 * then the exception, and the method returns null, so callers must check for null.
	 */
	public static IRPTTriggerElement createTriggerElement(IRPTTriggerElementSpec elementSpec, Class<? extends IRPTTriggerElement> elementClass) {
		if (elementClass == null) {
			try {
				return (IRPTTriggerElement)RPTElementCreatorRegistry.getInstance().createReportElement(elementSpec);
			} catch (RPTReportCreationException exc) {
				GlobalSystem.getLogFacility().error().write("Trigger cannot be created. Trigger spec:" + elementSpec);
				GlobalSystem.getLogFacility().error().write(exc);
			}
		}
		else {
			try {
				// The class must provide a constructor taking a single IRPTTriggerElementSpec. Any
				// exception from this reflective creation is caught below.
				return (IRPTTriggerElement)UtilityFunctions.createInstance(elementClass, 
						new Class[] {IRPTTriggerElementSpec.class}, new Object[] {elementSpec});
			} catch (Exception e) {
				GlobalSystem.getLogFacility().error().write("Trigger cannot be created by class:" + elementClass.getName());
				GlobalSystem.getLogFacility().error().write(e);
			}
		}
		return null;
	}

}
