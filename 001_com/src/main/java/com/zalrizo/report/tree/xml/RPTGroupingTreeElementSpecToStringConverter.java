/*
 * Converts grouping tree element specs to and from XML, adding a reuse level, a buffered event
 * sending flag and the spec's parameters to the targeted tree format. Writing runs the base
 * converters first and then appends these values. Reading lets the targeted base parse the levels
 * and the threshold. The nine-argument createElementSpec then reads the extra attributes and
 * parameters from the same element data and hands everything to the eleven-argument factory.
 */
package com.zalrizo.report.tree.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.tree.RPTGroupingTreeElementSpec;
import com.zalrizo.report.tree.RPTLevelSpec;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.IParametersContainer;
import com.zalrizo.util.xml.XMLData;

/**
 * This class is {@link com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter} for
 * {@link RPTGroupingTreeElementSpec}.
 *
 * @see RPTTreeElementSpecToStringConverter
 * @see RPTGroupingTreeElementSpec
 * @see RPTTreeElementSpec
 * @see RPTLevelSpec
 *
 */
public class RPTGroupingTreeElementSpecToStringConverter extends RPTTargetedTreeElementSpecToStringConverter {

	/**
	 * Attribute names added on top of the targeted tree format; reading looks for the same names,
	 * so specs stored under one name are only read back while it is unchanged.
	 */
	private static final String REUSING_LEVEL_ATTRIBUTE = "reusingLevel";
	private static final String BUFFERED_EVENT_SENDING_ALLOWED_ATTRIBUTE = "bufferedEventSendingAllowed";
	
	/* (non-Javadoc)
	 * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#getElementSpecClass()
	 */
	public Class getElementSpecClass() {
		return RPTGroupingTreeElementSpec.class;
	}
	
	public XMLData convertRPTElementSpecToXMLData(IRPTElementSpec elementSpec) throws RPTCannotConvertSpecException {
		Class elementSpecClass = getElementSpecClass();
		// The class check runs before the cast below, so a spec of another class fails with a
		// bad-class error naming the expected and the actual class.
		if (!elementSpecClass.isInstance(elementSpec)) {
			throw new RPTCannotConvertSpecException(new RPTBadClassException(elementSpecClass.getName(), elementSpec.getClass().getName()));
		}
		RPTGroupingTreeElementSpec groupingElementSpec = (RPTGroupingTreeElementSpec)elementSpec;
		XMLData data = super.convertRPTElementSpecToXMLData(elementSpec);
		// The reuse level is always written; on reading, a missing attribute gives -1.
		data.setAttributeValue(REUSING_LEVEL_ATTRIBUTE, String.valueOf(groupingElementSpec.getReusingLevel()));
		// The flag is written only when false, because reading defaults a missing attribute to
		// true; a spec with the flag set round-trips with no attribute at all.
		if (!groupingElementSpec.isBufferedEventSendingAllowed()) {
			data.setAttributeValue(BUFFERED_EVENT_SENDING_ALLOWED_ATTRIBUTE, groupingElementSpec.isBufferedEventSendingAllowed());
		}
		data.addData(RPTXmlUtilityFunctions.parametersToXml(groupingElementSpec));
		return data;
	}

	protected RPTTreeElementSpec createElementSpec(RPTLevelSpec[] levelSpecs, int purgingLevel,
			Object[] movingFieldIdentifiers, Object treeMetaDataIdentifier, Class interceptorClass,
			Class treeBuilderClass, Class nodeFactoryClass, int targetingBufferingThreshold, XMLData data)
			throws RPTCannotConvertSpecException {
		// Parameters are read back only when report parameter metadata is registered with the
		// system; without it the spec gets null parameters even if the XML holds them.
		IParametersContainer parameters = (null != RPTSystem.getReportParametersMetaData() ?
											RPTXmlUtilityFunctions.xmlToParameters(data, RPTSystem.getReportParametersMetaData().getFieldsMetaData()) : null);
		return createElementSpec(levelSpecs, parameters, purgingLevel,
				data.getAttributeIntValue(REUSING_LEVEL_ATTRIBUTE, -1),
				data.getAttributeBooleanValue(BUFFERED_EVENT_SENDING_ALLOWED_ATTRIBUTE, true),
				movingFieldIdentifiers, treeMetaDataIdentifier, interceptorClass,
				treeBuilderClass, nodeFactoryClass, targetingBufferingThreshold);
	}
	
	/**
	 * Overridable factory that receives every value already read from the XML, so a subclass can
	 * return another grouping spec without repeating the parsing.
	 */
	protected RPTGroupingTreeElementSpec createElementSpec(RPTLevelSpec[] levelSpecs, IParametersContainer parameters, int purgingLevel,
			int reusingLevel, boolean isBufferedEventSendingAllowed, Object[] movingFieldIdentifiers, Object treeMetaDataIdentifier, Class interceptorClass,
			Class treeBuilderClass, Class nodeFactoryClass, int targetingBufferingThreshold) {
		return new RPTGroupingTreeElementSpec(levelSpecs, parameters, purgingLevel, reusingLevel, isBufferedEventSendingAllowed, movingFieldIdentifiers, treeMetaDataIdentifier,
				interceptorClass, treeBuilderClass, nodeFactoryClass, targetingBufferingThreshold);
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#createDefaultSpec()
	 */
	public IRPTElementSpec createDefaultSpec() {
		// The default spec has no levels, null parameters, purging and reuse levels of -1 and
		// buffered event sending off, so writing it emits the flag attribute as false.
		return new RPTGroupingTreeElementSpec(new RPTLevelSpec[] {}, null, -1, -1, false, null,
				RPTTreeElementSpec.getDefaultTreeMetaData().getIdentifier());
	}
	
}
