/*
 * Converts client tree element specs to and from XML by supplying the concrete spec and level spec
 * objects that the tree converter base classes build while reading. The targeted base reads the
 * attributes and Level tags, and the hooks here wrap those values in client tree types. The
 * default spec has no levels and a purging level of -1.
 */
package com.zalrizo.report.tree.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.tree.IRPTGroupFilter;
import com.zalrizo.report.tree.RPTClientTreeElementSpec;
import com.zalrizo.report.tree.RPTClientTreeLevelSpec;
import com.zalrizo.report.tree.RPTLevelSpec;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.util.xml.XMLData;

/**
 * This class is {@link com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter} for
 * {@link RPTClientTreeElementSpec}.
 *
 * @see RPTTreeElementSpecToStringConverter
 * @see RPTClientTreeElementSpec
 * @see RPTTreeElementSpec
 * @see RPTLevelSpec
 * @see RPTClientTreeLevelSpec
 *
 */
public class RPTClientTreeElementSpecToStringConverter extends RPTTargetedTreeElementSpecToStringConverter {

	/* (non-Javadoc)
	 * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#getElementSpecClass()
	 */
	public Class getElementSpecClass() {
		return RPTClientTreeElementSpec.class;
	}
	
	/**
	 * Called by the targeted base once the buffering threshold is read. The client spec is built
	 * from the levels, purging level, tree meta data identifier, the three classes and that
	 * threshold.
	 */
	protected RPTTreeElementSpec createElementSpec(RPTLevelSpec[] levelSpecs, int purgingLevel,
			Object[] movingFieldIdentifiers, Object treeMetaDataIdentifier, Class interceptorClass,
			Class treeBuilderClass, Class nodeFactoryClass, int targetingBufferingThreshold, XMLData data)
			throws RPTCannotConvertSpecException {
		return new RPTClientTreeElementSpec(levelSpecs, purgingLevel, treeMetaDataIdentifier,
				interceptorClass, treeBuilderClass, nodeFactoryClass, targetingBufferingThreshold);
	}
	
	/**
	 * Overrides the targeted level spec of the base class, so each Level tag read for a client
	 * tree yields a client tree level spec built from its grouper, filter and field identifiers.
	 */
	protected RPTLevelSpec createLevelSpec(Object groupingConditionIdentifier, IRPTGroupFilter groupFilter,
			Object[] fieldIdentifiers, boolean shareFieldValues, XMLData data) {
		return new RPTClientTreeLevelSpec(groupingConditionIdentifier, groupFilter, fieldIdentifiers);
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#createDefaultSpec()
	 */
	public IRPTElementSpec createDefaultSpec() {
		return new RPTClientTreeElementSpec(new RPTLevelSpec[] {}, -1,
				RPTTreeElementSpec.getDefaultTreeMetaData().getIdentifier());
	}

}
