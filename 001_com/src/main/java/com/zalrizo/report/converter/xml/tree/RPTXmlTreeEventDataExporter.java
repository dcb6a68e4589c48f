/*
 * Streams the subtree of a tree event straight to a Writer as XML text, without building a DOM.
 * exportEventData borrows one Value from the shared pool, and exportNode writes each node
 * recursively: attributes first, then NodeData with its fields, then ChildNodes with its children.
 * exportRecord writes each field, reusing that Value to format the field's type and value. Text
 * taken from the data is escaped through XMLDataUtil, while element and attribute names are
 * written as they are.
 */
package com.zalrizo.report.converter.xml.tree;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.converter.IRPTEventDataExporter;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.value.ValuePool;
import com.zalrizo.util.xml.XMLDataUtil;

import java.io.IOException;
import java.io.Writer;

public class RPTXmlTreeEventDataExporter implements IRPTEventDataExporter {

	public void exportEventData(RPTEvent event, Writer out) 
		throws IOException {
		
		// The cast requires a tree event; any other event throws ClassCastException.
		RPTNode rootNode = ((RPTTreeEvent)event).getSubtreeRoot();
		Value value = ValuePool.getSharePool().getInstance();
		exportNode(rootNode, out, value);
		// The borrowed Value goes back to the shared pool only after the whole tree has been
		// written.
		ValuePool.getSharePool().putInstance(value);
	}
	
	/**
	 * This layout differs from the DOM builders: NodeData comes before the child list, the list is
	 * named ChildNodes and is written even when empty, and the node's attributes are levelId and
	 * groupingValue.
	 */
	protected void exportNode(RPTNode node, Writer out, Value value) 
		throws IOException {
		
		out.write('<');
		out.write(NODE_ELEMENT);
		out.write(' ');
		out.write(LEVEL_ID_ATTR);
		out.write("=\"");
		XMLDataUtil.writeWithEscaping(node.getGrouperIdentifier().toString(), out);
		out.write("\" ");
		out.write(GROUPING_VALUE_ATTR);
		out.write("=\"");
		XMLDataUtil.writeWithEscaping(node.getGroupValue().toString(), out);
		out.write("\">");
		
		out.write('<');
		out.write(NODE_DATA_ELEMENT);
		out.write('>');
		
		exportRecord(node, out, value);
		
		out.write("</");
		out.write(NODE_DATA_ELEMENT);
		out.write('>');
		
		out.write('<');
		out.write(CHILD_NODES_ELEMENT);
		out.write('>');
		
		int childCount = node.getChildCount();
		
		for (int i = 0; i < childCount; i++) 
			exportNode((RPTNode)node.getChildAt(i), out, value);
			
		out.write("</");
		out.write(CHILD_NODES_ELEMENT);
		out.write('>');
			
		out.write("</");
		out.write(NODE_ELEMENT);
		out.write('>');
	}

	/**
	 * Writes one self-closing Field per position across the numeric and string fields, always with
	 * id, type and value. A single Value serves the whole tree because each field is fully written
	 * before the next setValue overwrites it.
	 */
	protected void exportRecord(IRPTRecord record, Writer out, Value value) 
		throws IOException {
		
		IRPTRecordContext recordContext = record.getRecordContext();
		
		int fieldCount = recordContext.getNumericFieldCount() + recordContext.getStringFieldCount();
		
		for (int i = 0; i < fieldCount; i++) {
			String fieldId = recordContext.getFieldIdentifierAt(i).toString();
			// The type is set first, then the value from the numeric or string accessor that the
			// context selects for this position.
			value.setType(recordContext.getFieldTypeAt(i));
			
			if (recordContext.isFieldNumericAt(i))
				value.setValue(record.getNumericFieldValueAt(i));
			else
				value.setValue(record.getStringFieldValueAt(i));
			
			out.write('<');
			out.write(FIELD_ELEMENT);
			out.write(' ');
			out.write(FIELD_ID_ATTR);
			out.write("=\"");
			XMLDataUtil.writeWithEscaping(fieldId, out);
			out.write("\" ");
			out.write(FIELD_TYPE_ATTR);
			out.write("=\"");
			XMLDataUtil.writeWithEscaping(Value.convertTypeToString(value.type()), out);
			out.write("\" ");
			out.write(FIELD_VALUE_ATTR);
			out.write("=\"");
			// The value text is whatever the Value produces for its current type, escaped like the
			// other attributes.
			XMLDataUtil.writeWithEscaping(value.stringValue(), out);
			out.write("\"/>");
		}
	}
		
	public static final String NODE_ELEMENT = "Node";
	public static final String NODE_DATA_ELEMENT = "NodeData";
	public static final String CHILD_NODES_ELEMENT = "ChildNodes";
	public static final String FIELD_ELEMENT = "Field";
	
	public static final String FIELD_ID_ATTR = "id";
	public static final String FIELD_TYPE_ATTR = "type";
	public static final String FIELD_VALUE_ATTR = "value";
	public static final String LEVEL_ID_ATTR = "levelId";
	public static final String GROUPING_VALUE_ATTR = "groupingValue";
}
