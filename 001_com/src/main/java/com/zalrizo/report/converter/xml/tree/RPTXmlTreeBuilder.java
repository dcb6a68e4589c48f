/*
 * Builds and navigates a DOM tree of report nodes under a Tree root created on the inherited
 * data_. Each node becomes a Node element. Its first child is a ChildNodeList, present only for
 * non-leaf nodes, and its last child is a NodeData element carrying grouperId, groupValue and one
 * Field per present value. findChildNode, findSubtreeParent and isNodesEqual rely on that layout
 * to locate nodes by position or group value and to compare them with in-memory nodes.
 */
package com.zalrizo.report.converter.xml.tree;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.converter.xml.RPTXmlAbstractBuilder;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.util.xml.XMLData;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RPTXmlTreeBuilder 
	extends RPTXmlAbstractBuilder
{
	
	private static final String treeElementName = "Tree";
	private static final String nodeElementName = "Node";
	private static final String childNodeListElementName = "ChildNodeList";
	private static final String nodeDataElementName = "NodeData";
	private static final String fieldElementName = "Field";
	private static final String grouperIdAttributeName = "grouperId";
	private static final String groupValueAttributeName = "groupValue";
	private static final String idAttributeName = "id";
	private static final String valueAttributeName = "value";

	protected Element createXmlDataRoot() 
	{
		return data_.createNewElement(treeElementName);
	}

	public void updateXmlData(RPTEvent event, XMLData data) 
	{
		new UnsupportedOperationException("TODO").printStackTrace();
	}


	/**
	 * Scans the children of the parent's first child, treating each one as a Node whose last child
	 * is its NodeData. It returns the first whose groupValue text equals grouperValue.toString(),
	 * or null if none match or the parent has no children. Matching uses string forms only, so
	 * different values with equal text match.
	 */
	protected Node findChildNode(Node parent, Object grouperValue)
	{
		Node xmlChildList = parent.getFirstChild();
		if(xmlChildList != null)
		{
			Node xmlNode = xmlChildList.getFirstChild();
			while(xmlNode != null)
			{
				Element xmlNodeData = (Element)xmlNode.getLastChild();
				String grouperValueString = xmlNodeData.getAttribute(groupValueAttributeName); 
				if(grouperValue.toString().equals(grouperValueString))
					return xmlNode;
				xmlNode = xmlNode.getNextSibling();
			}
		}
		return null;
	}

	/**
	 * Follows the path one index at a time. On every step but the last it selects the child at
	 * that index and descends into that child's first child; on the last step it returns the
	 * selected child itself. Example: the path {1, 0} picks the root's second child, moves to that
	 * child's first child, then returns the first child there. An index past the last child on the
	 * final step yields null.
	 */
	protected Node findSubtreeParent(XMLData data, int[] pathIndicesToParent)
	{
		if(pathIndicesToParent.length <= 0)
			return data.getDocumentRoot();
		
		Node xmlSubtreeParent = data.getDocumentRoot();
		for(int i = 0; i < pathIndicesToParent.length; i++)
		{
			Node xmlSubtree = null;
			
			int counter = 0;
			// Counts siblings from zero until the counter equals the current path index.
			Node xmlChild = xmlSubtreeParent.getFirstChild();
			while(xmlChild != null)
			{
				if(pathIndicesToParent[i] == counter)
				{
					xmlSubtree = xmlChild;
					break;
				}
				counter++;
				xmlChild = xmlChild.getNextSibling();
			}
			
			if(i < pathIndicesToParent.length - 1)
			{
				if(xmlSubtree == null)
					xmlSubtreeParent = null;
				else
					xmlSubtreeParent = xmlSubtree.getFirstChild();
			}
			else
				xmlSubtreeParent = xmlSubtree;
		}
		
		return xmlSubtreeParent;
	}

	/**
	 * Both arguments must be non-null to compare. DOM getAttribute returns an empty string for a
	 * missing attribute, so such an attribute equals only an identifier or value whose toString is
	 * empty.
	 */
	protected boolean isNodesEqual(Element xmlNodeData, RPTNode node)
	{
		if(xmlNodeData == null || node == null)
			return false;
		String grouperIdString = xmlNodeData.getAttribute(grouperIdAttributeName);
		String groupValueString = xmlNodeData.getAttribute(groupValueAttributeName);
		return grouperIdString.equals(node.getGrouperIdentifier().toString())
				&& groupValueString.equals(node.getGroupValue().toString());
	}

	/**
	 * Creates elements with the data's factory but does not attach the returned element; the
	 * caller must append it.
	 */
	protected Node subtreeToXml(XMLData data, RPTNode root)
	{
		Element xmlRoot = data.createNewElement(nodeElementName);
		
		// Children are converted recursively in index order and appended before NodeData, which
		// keeps NodeData the last child as findChildNode expects.
		if(!root.isLeaf())
		{
			Element xmlChildList = data.createNewElement(childNodeListElementName);
			xmlRoot.appendChild(xmlChildList);
			for(int i = 0; i < root.getChildCount(); i++)
			{
				Node xmlChild = subtreeToXml(data, (RPTNode)root.getChildAt(i));
				xmlChildList.appendChild(xmlChild);
			}
		}
		
		xmlRoot.appendChild(buildNodeData(data, root));
		
		return xmlRoot;
	}
	
	/**
	 * The grouper identifier is cast to String, so a non-String identifier throws
	 * ClassCastException. The group value goes through toString.
	 */
	private Element buildNodeData(XMLData data, RPTNode node)
	{
		Element xmlNodeData = data.createNewElement(nodeDataElementName);
		XMLData.setAttributeValueImpl(xmlNodeData, grouperIdAttributeName, (String)node.getGrouperIdentifier());
		XMLData.setAttributeValueImpl(xmlNodeData, groupValueAttributeName, node.getGroupValue().toString());
		
		IRPTRecordContext recordContext = node.getRecordContext();
		int fieldCount = recordContext.getNumericFieldCount() + recordContext.getStringFieldCount();
		// Positions run over the numeric and string counts together. The Field elements carry only
		// id and value, with no type attribute.
		for(int i = 0; i < fieldCount; i++)
		{
			Object fieldId = recordContext.getFieldIdentifierAt(i);
			if(recordContext.isFieldNumericAt(i))
			{
				double value = node.getNumericFieldValueAt(i);
				// A NaN numeric value or a null string value produces no Field element, so an
				// absent field stands for no value.
				if(!Double.isNaN(value))
				{
					Element xmlField = data.createNewElement(fieldElementName);
					XMLData.setAttributeValueImpl(xmlField, idAttributeName, fieldId.toString());
					XMLData.setAttributeValueImpl(xmlField, valueAttributeName, String.valueOf(value));
					xmlNodeData.appendChild(xmlField);
				}
			}
			else
			{
				String value = node.getStringFieldValueAt(i);
				if(value != null)
				{
					Element xmlField = data.createNewElement(fieldElementName);
					XMLData.setAttributeValueImpl(xmlField, idAttributeName, fieldId.toString());
					XMLData.setAttributeValueImpl(xmlField, valueAttributeName, value);
					xmlNodeData.appendChild(xmlField);
				}
			}
		}
		
		return xmlNodeData;
	}

}
