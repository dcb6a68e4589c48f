/*
 * Serializes tree events into an XMLData document rooted at TreeEvent. convertEvent stores the
 * action, the index path to the parent and the subtree's index in that parent as attributes, then
 * adds the parent node updates list. After that it adds either the whole added subtree or the
 * update of the subtree root. Subtrees are written recursively by convertNode: each node has an
 * optional child list followed by its NodeData, whose fields come from the node's record context.
 * Each update lists its numeric fields before its string fields, each tagged with its index in the
 * record.
 */
package com.zalrizo.report.converter.xml.tree;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.converter.xml.RPTXmlEvent;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.report.util.IRPTNodeData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

public class RPTTreeEventToXmlConverter extends RPTXmlTreeEventConverter {
	/**
	 * Returned by getIdentifier. It is not written into the XML.
	 */
	private Object identifier;
	
	public RPTTreeEventToXmlConverter(Object identifier) {
		this.identifier = identifier;
	}

	public Object getIdentifier() {
		return identifier;
	}

	/**
	 * Returns null for any event that is not a tree event, so a null result means the input was
	 * not converted.
	 */
	public RPTEvent convertEvent(RPTEvent source) {
		RPTXmlEvent event = null;
		
		if (source instanceof RPTTreeEvent) {
			RPTTreeEvent treeEvent = (RPTTreeEvent)source;
			
			XMLData data = new XMLData();
			
			data.setDocumentRoot(data.createNewElement(SUBTREE_EVENT_ELEMENT));
			
			// The action is read once and used both as an attribute and to choose between writing
			// the subtree and writing the root update.
			int action = treeEvent.getAction();
			
			data.setAttributeValue(ACTION_ATTR, action);
			// The index path is written as a single string-array attribute built from the int
			// array.
			data.setAttributeValue(PATH_INDICES_TO_PARENT_ATTR, 
					UtilityFunctions.toStringArray(treeEvent.getPathIndicesToParent()));
			data.setAttributeValue(SUBTREE_INDEX_IN_PARENT_ATTR,
					treeEvent.getSubtreeIndexInParent());
			
			// The updates list element is always added, even when the array is empty; it then has
			// no Update children.
			data.addData(convertParentNodeUpdatesList(treeEvent.getParentNodeUpdates()));

			// action 0 carries a whole subtree, any other action only an update of the subtree root
			if (action == RPTTreeEvent.EVENT_SUBTREE_ADDED)
				data.addData(convertSubtree(treeEvent.getSubtreeRoot()));
			else
				data.addData(convertUpdateData(treeEvent.getSubtreeRootUpdate()));
				
			// The converter itself becomes the source of the resulting XML event.
			event = new RPTXmlEvent(this, data, false);
		}
		
		return event;
	}
	
	public Class getSourceEventClass() {
		return RPTTreeEvent.class;
	}

	public Class getResultEventClass() {
		return RPTXmlEvent.class;
	}
	
	/**
	 * Wraps one Update element per entry, in array order, under a ParentNodeUpdatesList root.
	 */
	protected XMLData convertParentNodeUpdatesList(IRPTRecordUpdate[] updates) {
		XMLData data = new XMLData();
		
		data.setDocumentRoot(data.createNewElement(UPDATES_LIST_ELEMENT));
		
		for (int i = 0; i < updates.length; i++)
			data.addData(convertUpdateData(updates[i]));
		
		return data;
	}
	
	/**
	 * Builds an Update element with the update's identifier as text, holding one Fields element.
	 * Numeric fields come first, then string fields, each carrying its index in the record.
	 */
	protected XMLData convertUpdateData(IRPTRecordUpdate update) {
		XMLData data = new XMLData();
		
		data.setDocumentRoot(data.createNewElement(UPDATE_ELEMENT));
		data.setAttributeValue(UPDATE_ID_ATTR, update.getIdentifier().toString());
		
		XMLData fieldList = new XMLData();
		
		fieldList.setDocumentRoot(data.createNewElement(FIELD_LIST_ELEMENT));
		
		for (int i = 0; i < update.getUpdatedNumericFieldCount(); i++) {
			XMLData field = convertField(update.getUpdatedFieldIndexInRecord(i),
					update.getUpdatedNumericFieldValueAt(i));
			fieldList.addData(field);
		}
		
		// Example: with 2 updated numeric fields and 1 string field, the numeric pass uses
		// positions 0 and 1 and this pass reads position 2.
		for (int i = 0; i < update.getUpdatedStringFieldCount(); i++) {
			// The string fields' positions follow the numeric ones, so the index and value lookups
			// are offset by the numeric field count.
			XMLData field = convertField(update.getUpdatedFieldIndexInRecord(
					update.getUpdatedNumericFieldCount() + i),
					update.getUpdatedStringFieldValueAt(update.getUpdatedNumericFieldCount() + i));
			fieldList.addData(field);
		}
		
		data.addData(fieldList);
		
		return data;
	}
	
	/**
	 * A numeric field becomes a NumericField element with index and value attributes.
	 */
	protected XMLData convertField(int fieldIndex, double fieldValue) {
		XMLData data = new XMLData();
		
		data.setDocumentRoot(data.createNewElement(NUMERIC_FIELD_ELEMENT));
		data.setAttributeValue(FIELD_INDEX_ATTR, fieldIndex);
		data.setAttributeValue(FIELD_VALUE_ATTR, fieldValue);
		
		return data;
	}
	
	/**
	 * A string field becomes a StringField element; only the element name differs from the numeric
	 * overload.
	 */
	protected XMLData convertField(int fieldIndex, String fieldValue) {
		XMLData data = new XMLData();
		
		data.setDocumentRoot(data.createNewElement(STRING_FIELD_ELEMENT));
		data.setAttributeValue(FIELD_INDEX_ATTR, fieldIndex);
		data.setAttributeValue(FIELD_VALUE_ATTR, fieldValue);
		
		return data;
	}
	
	protected XMLData convertSubtree(RPTNode subtree) {
		XMLData data = new XMLData();

		data.setDocumentRoot(data.createNewElement(SUBTREE_ELEMENT));
		data.addData(convertNode(subtree));
		
		return data;
	}
	
	/**
	 * Recursion is depth-first, children in index order. NodeData is appended after the optional
	 * child list, so it is always the Node element's last child.
	 */
	protected XMLData convertNode(RPTNode node) {
		XMLData data = new XMLData();
		
		data.setDocumentRoot(data.createNewElement(NODE_ELEMENT));
	
		// Leaves get no ChildNodeList element at all, rather than an empty one.
		if (node.getChildCount() > 0) {
			XMLData childNodes = new XMLData();
			
			childNodes.setDocumentRoot(childNodes.createNewElement(CHILD_NODE_LIST_ELEMENT));
			for (int i = 0; i < node.getChildCount(); i++)
				childNodes.addData(convertNode((RPTNode)node.getChildAt(i)));
			
			data.addData(childNodes);
		}	 
		 
		data.addData(convertNodeData(node));
		
		return data;
	}
	
	/**
	 * The grouper id is written through toString. The group value goes through String.valueOf, so
	 * a null group value is written as the text null.
	 */
	protected XMLData convertNodeData(IRPTNodeData nodeData) {
		XMLData nodeDataXml = new XMLData();
		
		nodeDataXml.setDocumentRoot(nodeDataXml.createNewElement(NODE_DATA_ELEMENT));
		nodeDataXml.setAttributeValue(GROUPER_ID_ATTR, nodeData.getGrouperIdentifier().toString());
		nodeDataXml.setAttributeValue(GROUP_VALUE_ATTR, String.valueOf(nodeData.getGroupValue()));
		
		IRPTRecordContext rc = nodeData.getRecordContext();
		
		// Positions span both kinds of field. Example: with 2 numeric and 1 string field, count is
		// 3, i runs 0 to 2, and the context decides at each position whether the field is numeric.
		int count = rc.getNumericFieldCount() + rc.getStringFieldCount();
		
		for (int i = 0; i < count; i++) {
			XMLData fieldData = new XMLData();
			
			fieldData.setDocumentRoot(fieldData.createNewElement(FIELD_ELEMENT));
			
			fieldData.setAttributeValue(FIELD_ID_ATTR, String.valueOf(rc.getFieldIdentifierAt(i)));
			fieldData.setAttributeValue(FIELD_TYPE_ATTR, String.valueOf(rc.getFieldTypeAt(i)));
			
			// Numeric values are always written. A null string value leaves the Field element
			// without a value attribute, which keeps it apart from an empty string.
			if (rc.isFieldNumericAt(i))
				fieldData.setAttributeValue(FIELD_VALUE_ATTR, nodeData.getNumericFieldValueAt(i));
			else {
				String value = nodeData.getStringFieldValueAt(i);
			
				if (value != null) 
					fieldData.setAttributeValue(FIELD_VALUE_ATTR, value);
			}
		
			nodeDataXml.addData(fieldData);
		}
		
		return nodeDataXml;
	}
}
