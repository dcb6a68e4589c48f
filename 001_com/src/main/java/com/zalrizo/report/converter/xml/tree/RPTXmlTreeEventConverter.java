/*
 * Base for the tree event converters. It fixes the element and attribute names of the tree event
 * XML and gives every instance a value converter.
 */
package com.zalrizo.report.converter.xml.tree;

import com.zalrizo.report.converter.IRPTEventConverter;
import com.zalrizo.util.DefaultValueConverter;
import com.zalrizo.util.IValueConverter;

public abstract class RPTXmlTreeEventConverter
	implements IRPTEventConverter
{
	
	public static final String SUBTREE_EVENT_ELEMENT = "TreeEvent";
	public static final String PARENT_NODE_DATA_LIST_ELEMENT = "ParentNodeDataList";
	public static final String SUBTREE_ELEMENT = "Subtree";
	public static final String NODE_ELEMENT = "Node";
	public static final String NODE_DATA_ELEMENT = "NodeData";
	public static final String CHILD_NODE_LIST_ELEMENT = "ChildNodeList";
	
	public static final String UPDATES_LIST_ELEMENT = "ParentNodeUpdatesList";
	public static final String UPDATE_ELEMENT = "Update";
	public static final String STRING_FIELD_ELEMENT = "StringField";
	public static final String NUMERIC_FIELD_ELEMENT = "NumericField";
	public static final String FIELD_ELEMENT = "Field";
	public static final String FIELD_LIST_ELEMENT = "Fields";
	
	public static final String ACTION_ATTR = "action";
	public static final String PATH_INDICES_TO_PARENT_ATTR = "pathIndicesToParent";
	public static final String SUBTREE_INDEX_IN_PARENT_ATTR = "subtreeIndexInParent";
	public static final String IS_LEAF_ATTR = "isLeaf";
	
	/**
	 * UPDATE_ID_ATTR, NODE_ID_ATTR and FIELD_ID_ATTR all hold the text id. They stay distinct
	 * because they sit on different elements.
	 */
	public static final String UPDATE_ID_ATTR = "id";
	
	public static final String GROUPER_ID_ATTR = "grouperId";
	public static final String GROUP_VALUE_ATTR = "groupValue";
	public static final String NODE_ID_ATTR = "id";
	
	public static final String FIELD_INDEX_ATTR = "index";
	
	public static final String FIELD_ID_ATTR = "id";
	public static final String FIELD_TYPE_ATTR = "type";
	public static final String FIELD_VALUE_ATTR = "value";
	
	/**
	 * Initialized from the overridable createValueConverter during construction, before any
	 * subclass field initializer or constructor body runs, so an override must not depend on
	 * subclass state.
	 */
	private IValueConverter valueConverter = createValueConverter();

	protected IValueConverter createValueConverter()
	{
		return new DefaultValueConverter();
	}

	public IValueConverter getValueConverter()
	{
		return valueConverter;
	}
	
}
