/*
 * Adds a targeting buffering threshold attribute to the tree element XML format and makes each
 * Level read back as a targeted tree level spec. Writing calls the base converter and then sets
 * the threshold. Reading enters through the base's eight-argument createElementSpec, which is
 * final here. It reads the threshold and calls the nine-argument abstract factory, so subclasses
 * always receive the threshold and implement only that form.
 */
package com.zalrizo.report.tree.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.tree.IRPTGroupFilter;
import com.zalrizo.report.tree.RPTLevelSpec;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.targetedtree.RPTTargetedTreeElementSpec;
import com.zalrizo.report.tree.targetedtree.RPTTargetedTreeLevelSpec;
import com.zalrizo.util.xml.XMLData;

/**
 * This class is {@link com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter} for
 * {@link RPTTargetedTreeElementSpec}.
 *
 * @see RPTTreeElementSpecToStringConverter
 * @see RPTTargetedTreeElementSpec
 * @see RPTTargetedTreeLevelSpec
 * @see RPTTreeElementSpec
 * @see RPTLevelSpec
 *
 */
public abstract class RPTTargetedTreeElementSpecToStringConverter extends RPTTreeElementSpecToStringConverter {

	private static final String TARGETED_BUFFERING_THRESHOLD_ATTRIBUTE = "targetedBufferingThreshold";
	
	/* (non-Javadoc)
	 * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#getElementSpecClass()
	 */
	public Class getElementSpecClass() {
		return RPTTargetedTreeElementSpec.class;
	}
	
	public XMLData convertRPTElementSpecToXMLData(IRPTElementSpec elementSpec) throws RPTCannotConvertSpecException {
		XMLData data = super.convertRPTElementSpecToXMLData(elementSpec);
		// The threshold is always written, so a spec read back keeps its own value rather than the
		// default of 10.
		data.setAttributeValue(TARGETED_BUFFERING_THRESHOLD_ATTRIBUTE, ((RPTTargetedTreeElementSpec)elementSpec).getTargetingBufferingThreshold());
		return data;
	}

	protected final RPTTreeElementSpec createElementSpec(RPTLevelSpec[] levelSpecs, int purgingLevel,
			Object[] movingFieldIdentifiers, Object treeMetaDataIdentifier, Class interceptorClass,
			Class treeBuilderClass, Class nodeFactoryClass, XMLData data)
			throws RPTCannotConvertSpecException {
		// A missing threshold attribute yields 10. The whole element data is forwarded so
		// subclasses can read attributes of their own from it.
		return createElementSpec(levelSpecs, purgingLevel, movingFieldIdentifiers, treeMetaDataIdentifier,
				interceptorClass, treeBuilderClass, nodeFactoryClass,
				data.getAttributeIntegerValue(TARGETED_BUFFERING_THRESHOLD_ATTRIBUTE, 10),
				data);
	}

	protected abstract RPTTreeElementSpec createElementSpec(RPTLevelSpec[] levelSpecs, int purgingLevel,
			Object[] movingFieldIdentifiers, Object treeMetaDataIdentifier, Class interceptorClass,
			Class treeBuilderClass, Class nodeFactoryClass, int targetingBufferingThreshold, XMLData data)
			throws RPTCannotConvertSpecException;

	/**
	 * Level specs keep the shareSourceFieldValues flag read from the Level tag; subclasses can
	 * override this to build another level spec class.
	 */
	protected RPTLevelSpec createLevelSpec(Object groupingConditionIdentifier, IRPTGroupFilter groupFilter,
			Object[] fieldIdentifiers, boolean shareFieldValues, XMLData data) {
		return new RPTTargetedTreeLevelSpec(groupingConditionIdentifier, groupFilter, fieldIdentifiers,
				shareFieldValues);
	}

}
