/*
 * Converts multi-grouping tree element specs to and from XML in the targeted tree format, adding
 * the spec's parameters as child data. Writing appends the parameters after the base converters
 * have written the attributes and levels. Reading lets the targeted base parse those, then reads
 * the parameters from the same element data and builds the spec.
 */
package com.zalrizo.report.tree.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.tree.RPTLevelSpec;
import com.zalrizo.report.tree.RPTMultiGroupingTreeElementSpec;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.IParametersContainer;
import com.zalrizo.util.xml.XMLData;

/**
 * This class is {@link com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter} for
 * {@link RPTMultiGroupingTreeElementSpec}.
 *
 * @see RPTTreeElementSpecToStringConverter
 * @see RPTMultiGroupingTreeElementSpec
 * @see RPTTreeElementSpec
 * @see RPTLevelSpec
 *
 */
public class RPTMultiGroupingTreeElementSpecToStringConverter extends RPTTargetedTreeElementSpecToStringConverter {

	/* (non-Javadoc)
	 * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#getElementSpecClass()
	 */
	public Class getElementSpecClass() {
		return RPTMultiGroupingTreeElementSpec.class;
	}
	
	public XMLData convertRPTElementSpecToXMLData(IRPTElementSpec elementSpec) throws RPTCannotConvertSpecException {
		// The parameters are written as the grouping converter writes them, so createElementSpec
		// reads them back.
		XMLData data = super.convertRPTElementSpecToXMLData(elementSpec);
		// Parameters go after the Level children already written by the base converters.
		data.addData(RPTXmlUtilityFunctions.parametersToXml((RPTMultiGroupingTreeElementSpec)elementSpec));
		return data;
	}
	
	protected RPTTreeElementSpec createElementSpec(RPTLevelSpec[] levelSpecs, int purgingLevel,
			Object[] movingFieldIdentifiers, Object treeMetaDataIdentifier, Class interceptorClass,
			Class treeBuilderClass, Class nodeFactoryClass, int targetingBufferingThreshold, XMLData data)
			throws RPTCannotConvertSpecException {
		// Without registered report parameter metadata no parameters are read and the spec gets
		// null. Unlike the grouping format, this format has no reuse level or buffering flag.
		IParametersContainer parameters = (null != RPTSystem.getReportParametersMetaData() ?
				RPTXmlUtilityFunctions.xmlToParameters(data, RPTSystem.getReportParametersMetaData().getFieldsMetaData()) : null);
		return new RPTMultiGroupingTreeElementSpec(levelSpecs, parameters, purgingLevel,
				movingFieldIdentifiers, treeMetaDataIdentifier, interceptorClass, treeBuilderClass,
				nodeFactoryClass, targetingBufferingThreshold);
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#createDefaultSpec()
	 */
	public IRPTElementSpec createDefaultSpec() {
		// The default spec has no levels and uses the identifier of the default tree meta data.
		return new RPTMultiGroupingTreeElementSpec(new RPTLevelSpec[] {}, RPTTreeElementSpec.getDefaultTreeMetaData().getIdentifier());
	}

}
