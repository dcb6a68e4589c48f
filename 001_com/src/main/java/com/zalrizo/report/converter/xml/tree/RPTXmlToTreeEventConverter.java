/*
 * Holds the XML-to-tree direction. It accepts XML events and creates a node factory at
 * construction. It can also find the Subtree part of an XML document and pass it to createNode. As
 * shown, convertEvent and createNode return null and getResultEventClass returns null.
 */
package com.zalrizo.report.converter.xml.tree;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.converter.xml.RPTXmlEvent;
import com.zalrizo.report.tree.IRPTNodeFactory;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTNodeFactory;
import com.zalrizo.util.xml.XMLData;

public class RPTXmlToTreeEventConverter extends RPTXmlTreeEventConverter {
	private Object identifier;
	/**
	 * Set once in the constructor and available to subclasses.
	 */
	protected IRPTNodeFactory nodeFactory_;

	public RPTXmlToTreeEventConverter(Object identifier) {
		this.identifier = identifier;
		// createNodeFactory is overridable and runs inside this constructor, so an override
		// executes before any subclass field initializers and must not rely on them.
		nodeFactory_ = createNodeFactory();
	}
	
	protected IRPTNodeFactory createNodeFactory() {
		return new RPTNodeFactory();
	}

	public Object getIdentifier() {
		return identifier;
	}

	// conversion from XML is not implemented; always yields null
	public RPTEvent convertEvent(RPTEvent source) {
		RPTEvent event = null;
		
		return event;
	}
	
	public Class getSourceEventClass() {
		return RPTXmlEvent.class;
	}

	public Class getResultEventClass() {
		return null;
	}
	
	/**
	 * Returns null when the data has no Subtree part; otherwise it returns whatever createNode
	 * builds from that part.
	 */
	protected RPTNode extractSubtree(XMLData data) {
		RPTNode subtree = null;
		
		XMLData subtreeData = data.getDocumentPart(SUBTREE_ELEMENT);
		
		if (subtreeData != null) {
			subtree = createNode(subtreeData);
		}
		
		return subtree;		
	}
	
	// node creation from XML is not implemented; always yields null
	protected RPTNode createNode(XMLData data) {
		RPTNode node = null;
		
		return node;
	}
}
