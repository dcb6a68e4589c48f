/*
 * Converts tree element specs to and from a ReportElement XML tag with one Level child per level.
 * The tag carries attributes for the type, tree meta data, optional class names, purging level and
 * moving fields. Writing walks the levels in index order and emits each with its grouper, optional
 * filter and sorted Field children. Reading parses the string, finds the ReportElement, checks and
 * defaults its attributes, rebuilds the levels and hands them to a subclass's abstract
 * createElementSpec. A Level may name a fieldsSourceResource, whose same-grouper level in the
 * first tree spec found there takes part in merging the fields on reading and in filtering them on
 * writing.
 */
package com.zalrizo.report.tree.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.RPTElementSpecToStringConverterRegistry;
import com.zalrizo.report.specconverters.xml.RPTXmlCannotConvertSpecException;
import com.zalrizo.report.tree.IRPTGroupFilter;
import com.zalrizo.report.tree.RPTGroupFilterConversionException;
import com.zalrizo.report.tree.RPTGroupFilterConverterRegistry;
import com.zalrizo.report.tree.RPTLevelSpec;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.util.Arrays;

/**
 * This class is {@link com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter} for
 * {@link RPTTreeElementSpec}.
 * <p>
 * XML format for {@link RPTTreeElementSpec}:
 * 
 * <pre>
 * &lt;ReportElement type="<b>TREE_ELEMENT_TYPE</b>" <i>[treeMetaDataName="<b>ID-of-tree-meta-data</b>"]</i>
 * <i>[interceptorClassName="<b>interceptor-class-name</b>"]</i>
 * <i>[treeBuilderClassName="<b>tree-builder-class-name</b>"]</i>
 * <i>[nodeFactoryClassName="<b>node-factory-class-name</b>"]</i>
 * purgingLevel="<b>purging-level</b>"&gt;
 *  &lt;Level grouper="<b>ID-of-grouping-condition</b>"&gt;
 *      &lt;GroupFilter&gt;
 *          <asp:kbd><i>standard group filter description</i></asp:kbd>
 *      &lt;/GroupFilter&gt;
 *      &lt;Field id="<asp:kbd><i>field-identifier</i></asp:kbd>"/&gt;
 *      <i>other fields</i>
 *  &lt;/Level&gt;
 *  <i>other levels</i>
 * &lt;/ReportElement&gt;
 * </pre>
 * 
 * This is a way of description for {@link RPTLevelSpec} (it's children below
 * <code>Level</code> tag).
 * </p>
 * 
 * @see IRPTElementSpecToStringConverter
 * 
 */
public abstract class RPTTreeElementSpecToStringConverter implements
		IRPTElementSpecToStringConverter {

	/**
	 * Tag and attribute names shared by reading and writing; stored specs are read back only while
	 * these exact strings stay the same.
	 */
	private static final String REPORT_ELEMENT_TAG = "ReportElement";
	private static final String LEVEL_TAG = "Level";
	private static final String FIELD_TAG = "Field";
	
	private static final String TYPE_ATTRIBUTE = "type";
	private static final String PURGING_LEVEL_ATTRIBUTE = "purgingLevel";
	private static final String GROUPER_ATTRIBUTE = "grouper";
	private static final String ID_ATTRIBUTE = "id";
	private static final String TREE_META_DATA_NAME_ATTRIBUTE = "treeMetaDataName";
	private static final String INTERCEPTOR_CLASS_NAME_ATTRIBUTE = "interceptorClassName";
	private static final String TREE_BUILDER_CLASS_NAME_ATTRIBUTE = "treeBuilderClassName";
	private static final String NODE_FACTORY_CLASS_NAME_ATTRIBUTE = "nodeFactoryClassName";
	private static final String SHARE_SOURCE_FIELD_VALUES_ATTRIBUTE = "shareSourceFieldValues";
	private static final String FIELDS_SOURCE_RESOURCE_ATTRIBUTE = "fieldsSourceResource";
	private static final String MOVING_FIELD_IDENTIFIERS_ATTRIBUTE = "movingFieldIdentifiers";

	/**
	 * Created lazily by getDefaultConverter and then shared by all its callers.
	 */
	private static RPTGroupingTreeElementSpecToStringConverter defaultConverter;
	
	/**
	 * Returns the default singleton instance of {@link RPTGroupingTreeElementSpecToStringConverter}.
	 * @return The default instance of {@link RPTGroupingTreeElementSpecToStringConverter}.
	 */
	public static RPTGroupingTreeElementSpecToStringConverter getDefaultConverter() {
		// The null check is repeated inside the lock so two threads arriving together create only
		// one instance.
		if (null == defaultConverter) {
			synchronized(RPTGroupingTreeElementSpecToStringConverter.class) {
				if (null == defaultConverter) {
					defaultConverter = new RPTGroupingTreeElementSpecToStringConverter();
				}
			}
		}
		return defaultConverter;
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#convertRPTElementSpecToString(com.zalrizo.report.IRPTElementSpec)
	 */
	public String convertRPTElementSpecToString(IRPTElementSpec elementSpec) throws RPTCannotConvertSpecException {
		// Builds the XML tree first, then renders it as a string; a conversion failure from the
		// tree step propagates unchanged.
		return convertRPTElementSpecToXMLData(elementSpec).stringValue(true, false);
	}
	
	public XMLData convertRPTElementSpecToXMLData(IRPTElementSpec elementSpec) throws RPTCannotConvertSpecException {
		// Non-tree specs are rejected with a bad-class error naming the expected and the actual
		// class; a null spec reaches getClass and throws a NullPointerException.
		if (!(elementSpec instanceof RPTTreeElementSpec)) {
			throw new RPTCannotConvertSpecException(new RPTBadClassException(RPTTreeElementSpec.class.getName(),
					elementSpec.getClass().getName()));
		}
		
		XMLData data = XMLData.newInstance(REPORT_ELEMENT_TAG);
		
		RPTTreeElementSpec treeElementSpec = (RPTTreeElementSpec) elementSpec;
		// Subclasses override getElementSpecClass, so the type code written is that of the
		// concrete converter's spec class, not of the tree spec base.
		data.setAttributeValue(TYPE_ATTRIBUTE, RPTElementTypeRegistry.getInstance().getElementType(getElementSpecClass()));
		// Tree meta data and the three class names are written only when set; on reading, missing
		// ones become the default meta data and null classes.
		if (treeElementSpec.getTreeMetaDataIdentifier() != null) {
			data.setAttributeValue(TREE_META_DATA_NAME_ATTRIBUTE, treeElementSpec
					.getTreeMetaDataIdentifier().toString());
		}
		Class interceptorClass = treeElementSpec.getInterceptorClass();
		if (interceptorClass != null) {
			data.setAttributeValue(INTERCEPTOR_CLASS_NAME_ATTRIBUTE, interceptorClass.getName());
		}
		Class treeBuilderClass = treeElementSpec.getTreeBuilderClass();
		if (treeBuilderClass != null) {
			data.setAttributeValue(TREE_BUILDER_CLASS_NAME_ATTRIBUTE, treeBuilderClass.getName());
		}
		Class nodeFactoryClass = treeElementSpec.getNodeFactoryClass();
		if (nodeFactoryClass != null) {
			data.setAttributeValue(NODE_FACTORY_CLASS_NAME_ATTRIBUTE, nodeFactoryClass.getName());
		}
		// The purging level is always written; a missing attribute reads back as -1.
		data.setAttributeValue(PURGING_LEVEL_ATTRIBUTE, String.valueOf(treeElementSpec.getPurgingLevel()));
		
		Object[] movingFieldIdentifiers = treeElementSpec.getMovingFieldIdentifiers();
		// A null or empty moving field list writes no attribute, and reading then yields the null
		// default.
		if (null != movingFieldIdentifiers && movingFieldIdentifiers.length > 0) {
			data.setAttributeValue(MOVING_FIELD_IDENTIFIERS_ATTRIBUTE, movingFieldIdentifiers);
		}

		int levelsCount = treeElementSpec.getLevelCount();
		// Levels are written in index order; reading stores them in the order the Level tags are
		// iterated.
		for (int i = 0; i < levelsCount; i++) {
			data.addData(createXMLFromLevelSpec(treeElementSpec.getLevelSpecAt(i)));
		}

		return data;
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#convertStringToRPTElementSpec(java.lang.String)
	 */
	public IRPTElementSpec convertStringToRPTElementSpec(String elementSpecString) throws RPTCannotConvertSpecException {
		// Null and empty strings fail before parsing; malformed XML fails with an error holding
		// the string and the parse exception.
		if (null == elementSpecString || elementSpecString.length() == 0) {
			throw RPTCannotConvertSpecException.createStringIsNull();
		}
		XMLData rootElementData = null;
		try {
			rootElementData = XMLData.valueOfWithException(elementSpecString);
		} catch(XMLBadDataException e) {
			throw RPTCannotConvertSpecException.createStringCannotBeConverted(elementSpecString, e);
		}
		// A document without a ReportElement part is a conversion error naming that tag.
		XMLData reportElementData = rootElementData.getDocumentPart(REPORT_ELEMENT_TAG);
		if (null == reportElementData) {
			throw new RPTXmlCannotConvertSpecException(REPORT_ELEMENT_TAG);
		}
		return convertXMLDataToRPTElementSpec(reportElementData);
	}
	
	public IRPTElementSpec convertXMLDataToRPTElementSpec(XMLData reportElementData) throws RPTCannotConvertSpecException {
		// The type code is only checked for presence here; the subclass converter already fixes
		// which spec class is built.
		String elementTypeCode = reportElementData.getAttributeStringValue(TYPE_ATTRIBUTE, null);
		if (null == elementTypeCode) {
			throw new RPTXmlCannotConvertSpecException(TYPE_ATTRIBUTE, REPORT_ELEMENT_TAG);
		}
		String treeMetaDataName = reportElementData.getAttributeStringValue(TREE_META_DATA_NAME_ATTRIBUTE, null);
		// A named meta data must be registered, otherwise conversion fails; without the attribute
		// the default meta data's identifier is used as a string.
		if (treeMetaDataName != null) {
			if (RPTTreeElementSpec.getTreeMetaData(treeMetaDataName) == null) {
				throw new RPTCannotConvertSpecException(RPTConfigurationException.createUnknownMetaDataName(treeMetaDataName));
			}
		} else {
			treeMetaDataName = RPTTreeElementSpec.getDefaultTreeMetaData().getIdentifier().toString();
		}
		String interceptorClassName = reportElementData.getAttributeStringValue(INTERCEPTOR_CLASS_NAME_ATTRIBUTE, null);
		Class interceptorClass = null;
		if (interceptorClassName != null) {
			interceptorClass = createClass(interceptorClassName);
		}
		String treeBuilderClassName = reportElementData.getAttributeStringValue(TREE_BUILDER_CLASS_NAME_ATTRIBUTE, null);
		Class treeBuilderClass = null;
		if (treeBuilderClassName != null) {
			treeBuilderClass = createClass(treeBuilderClassName);
		}
		String nodeFactoryClassName = reportElementData.getAttributeStringValue(NODE_FACTORY_CLASS_NAME_ATTRIBUTE, null);
		Class nodeFactoryClass = null;
		if (nodeFactoryClassName != null) {
			nodeFactoryClass = createClass(nodeFactoryClassName);
		}
		// The purging level defaults to -1 when absent; moving field identifiers are read as a
		// comma-separated list.
		int purgingLevel = reportElementData.getAttributeIntValue(PURGING_LEVEL_ATTRIBUTE, -1);
		String[] movingFieldIdentifiers = reportElementData.getAttributeArrayValue(MOVING_FIELD_IDENTIFIERS_ATTRIBUTE, ",", true, null);
		
		ISizedIterator levelDataIter = reportElementData.getDocumentPartsByTagName(LEVEL_TAG);
		// The array is sized from the iterator's size, and i indexes it while the loop drains the
		// iterator.
		RPTLevelSpec[] levels = new RPTLevelSpec[levelDataIter.size()];
		int i = 0;
		while (levelDataIter.hasNext()) {
			XMLData levelData = (XMLData) levelDataIter.next();
			String levelGrouperCode = levelData.getAttributeStringValue(GROUPER_ATTRIBUTE, null);
			String fieldsSourceResource = levelData.getAttributeStringValue(FIELDS_SOURCE_RESOURCE_ATTRIBUTE, null);
			// A level without fieldsSourceResource gets no source spec. With one, the resource is
			// loaded, and its level with the same grouper, if any, takes part in building this
			// level's fields.
			RPTTreeElementSpec fieldsSourceSpec = loadElementSpecFromResource(fieldsSourceResource);
			RPTLevelSpec fieldsSourceLevelSpec = fieldsSourceSpec != null ? fieldsSourceSpec.getLevelSpec(levelGrouperCode) : null; 
			RPTLevelSpec newLevel = createLevelSpecFromXML(levelData, fieldsSourceLevelSpec, levelGrouperCode);
			// The resource name is kept on the level only when a tree spec was found in it, so
			// writing later emits the attribute and filters against the same source.
			if (fieldsSourceSpec != null) {
				newLevel.setFieldsSourceResource(fieldsSourceResource);
			}
			levels[i] = newLevel;
			++i;
		}
		
		// Grouper codes come from XML attributes, so levels built here carry string grouper
		// identifiers, and the tree meta data is passed as its name string.
		return createElementSpec(levels, purgingLevel, movingFieldIdentifiers, treeMetaDataName,
				interceptorClass, treeBuilderClass, nodeFactoryClass, reportElementData);
	}

	/**
	 * Returns the first ReportElement in the resource that the converter registry turns into a
	 * tree element spec, or null when the name is null or no element qualifies. Elements that fail
	 * to convert are skipped. A failure to load the resource itself is wrapped in a conversion
	 * error.
	 */
	private RPTTreeElementSpec loadElementSpecFromResource(String fieldsSourceResource) throws RPTCannotConvertSpecException {
		RPTTreeElementSpec result = null;
		if (fieldsSourceResource != null) {
			XMLData xmlData;
			try {
				xmlData = RPTXmlUtilityFunctions.createXmlDataFromResource(fieldsSourceResource);
				ISizedIterator reportElements = xmlData.getDocumentPartsByTagName(REPORT_ELEMENT_TAG);
				while (reportElements.hasNext()) {
					IRPTElementSpec elementSpec = null;
					try {
						elementSpec = RPTElementSpecToStringConverterRegistry.getInstance()
						.convertStringToRPTElementSpec(((XMLData)reportElements.next()).stringValue());
					} catch (RPTCannotConvertSpecException e) {	}
					if (elementSpec instanceof RPTTreeElementSpec) {
						result = (RPTTreeElementSpec)elementSpec;
						break;
					}	
				}
			} catch (RPTException e) {
				throw new RPTCannotConvertSpecException(e);
			}
		}
		return result;
	}

	/**
	 * For a new level spec, adds the field identifiers of the referenced level spec,
	 * if one is provided.
	 * @param levelData Level data
	 * @param referencedLevelSpec referenced level spec, may be null
	 * @param groupingConditionIdentifier Grouping condition identifier
	 * @return Level Spec
	 * @throws RPTCannotConvertSpecException
	 */
	protected RPTLevelSpec createLevelSpecFromXML(XMLData levelData,
			RPTLevelSpec referencedLevelSpec, Object groupingConditionIdentifier) throws RPTCannotConvertSpecException {
		// An optional GroupFilter child is rendered back to a string and parsed by the group
		// filter converter registry; a failure there becomes a conversion error.
		XMLData filterData = levelData.getDocumentPart("GroupFilter");
		IRPTGroupFilter filter = null;
		if (filterData != null) {
			try {
				filter = RPTGroupFilterConverterRegistry.getInstance()
						.convertStringToFilter(filterData.stringValue());
			} catch (RPTGroupFilterConversionException e) {
				throw new RPTCannotConvertSpecException(e);
			}
		}
		ISizedIterator fieldDataIter = levelData.getDocumentPartsByTagName(FIELD_TAG);
		// A Field tag without an id leaves a null entry in the array rather than being skipped.
		String[] fieldIdentifiers = new String[fieldDataIter.size()];
		int k = 0;
		while (fieldDataIter.hasNext()) {
			XMLData fieldData = (XMLData) fieldDataIter.next();
			fieldIdentifiers[k] = fieldData.getAttributeStringValue(ID_ATTRIBUTE, null);
			++k;
		}
		// The share flag defaults to false when absent.
		boolean shareFieldValues = levelData.getAttributeBooleanValue(SHARE_SOURCE_FIELD_VALUES_ATTRIBUTE, false);
		
		// With a source level, its field identifiers and the ones read here are combined through
		// uniteArrays. This pairs with the write side, which passes the level's fields and the
		// source level's fields to excludeFromArray.
		return createLevelSpec(groupingConditionIdentifier, filter,
				referencedLevelSpec != null ? UtilityFunctions.uniteArrays(referencedLevelSpec.getFieldIdentifiers(), fieldIdentifiers) : fieldIdentifiers,
				shareFieldValues,levelData);
	}

	protected XMLData createXMLFromLevelSpec(RPTLevelSpec levelSpec)
			throws RPTCannotConvertSpecException {
		// The grouper is written with toString, so a level spec needs a non-null grouping
		// condition identifier here.
		Object groupingConditionIdentifier = levelSpec.getGroupingConditionIdentifier();
		String fieldsSourceResourceName = levelSpec.getFieldsSourceResource();
		XMLData levelData = XMLData.newInstance(LEVEL_TAG);
		levelData.setAttributeValue(GROUPER_ATTRIBUTE,
				groupingConditionIdentifier.toString());
		if (fieldsSourceResourceName != null) {
			levelData.setAttributeValue(FIELDS_SOURCE_RESOURCE_ATTRIBUTE, fieldsSourceResourceName);
		}
		// The share flag is always written as true or false text.
		levelData.setAttributeValue(SHARE_SOURCE_FIELD_VALUES_ATTRIBUTE, String.valueOf(levelSpec.isShareFieldValues()));
		// The source resource is loaded again here for each written level that names one, to find
		// the source level's fields.
		RPTTreeElementSpec fieldsSourceSpec = loadElementSpecFromResource(fieldsSourceResourceName);
		// If the source spec has no level for this grouper, getLevelSpec returns null and all of
		// the level's own fields are written.
		RPTLevelSpec fieldsSourceLevelSpec = fieldsSourceSpec != null ? fieldsSourceSpec.getLevelSpec(groupingConditionIdentifier) : null;
		Object[] fieldIdentifiers = fieldsSourceLevelSpec != null ?
				UtilityFunctions.excludeFromArray(levelSpec.getFieldIdentifiers(), fieldsSourceLevelSpec.getFieldIdentifiers()) :
				levelSpec.getFieldIdentifiers();
		
		// The filter's string form from the group filter converter registry is parsed into XML and
		// nested in the Level; a conversion failure becomes a conversion error.
		if (levelSpec.getGroupFilter() != null) {
			try {
				XMLData filterData = XMLData.valueOf(RPTGroupFilterConverterRegistry.getInstance().convertFilterToString(levelSpec.getGroupFilter()));
				levelData.addData(filterData);
			} catch (RPTGroupFilterConversionException e) {
				throw new RPTCannotConvertSpecException(e);
			}
		}
		// Sorting gives a stable field order in the output. It sorts the array in place, which for
		// a spec without a source level may be the spec's own array, and it needs mutually
		// comparable identifiers.
		Arrays.sort(fieldIdentifiers);
		// Each identifier is written through toString as the id attribute of its own Field tag.
		for (int k = 0; k < fieldIdentifiers.length; k++) {
			XMLData fieldData = XMLData.newInstance(FIELD_TAG);
			fieldData.setAttributeValue(ID_ATTRIBUTE, fieldIdentifiers[k].toString());
			levelData.addData(fieldData);
		}
		
		return levelData;
	}
	
	/**
	 * Subclasses build the concrete spec from the values read; data is the ReportElement element,
	 * so they can read attributes and children of their own.
	 */
	protected abstract RPTTreeElementSpec createElementSpec(RPTLevelSpec[] levelSpecs, int purgingLevel,
			Object[] movingFieldIdentifiers, Object treeMetaDataIdentifier, Class interceptorClass,
			Class treeBuilderClass, Class nodeFactoryClass, XMLData data)
			throws RPTCannotConvertSpecException;
	
	/**
	 * Subclasses choose the level spec class; data is the Level element being read.
	 */
	protected abstract RPTLevelSpec createLevelSpec(Object groupingConditionIdentifier,
			IRPTGroupFilter groupFilter, Object[] fieldIdentifiers, boolean shareFieldValues, XMLData data);
	
	/**
	 * Loads and initialises the class by name through Class.forName; a class that is not found
	 * becomes a conversion error wrapping the lookup exception.
	 */
	protected Class createClass(String className) throws RPTCannotConvertSpecException {
		ClassNotFoundException cnfe = null;
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			cnfe = e;
		}
		if (cnfe != null) throw new RPTCannotConvertSpecException(cnfe);
		return null;
	}
}
