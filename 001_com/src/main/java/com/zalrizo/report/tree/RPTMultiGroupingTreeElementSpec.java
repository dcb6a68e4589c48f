package com.zalrizo.report.tree;

import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.IParametersContainer;

/**
 * A specialization of RPTGroupingTreeElementSpec used by RPTMultiGroupingTreeElement. 
 * 
 */
public class RPTMultiGroupingTreeElementSpec extends RPTGroupingTreeElementSpec {

	private static final long serialVersionUID = 4444649718993531892L;

	
	public RPTMultiGroupingTreeElementSpec(RPTLevelSpec[] levelSpecs, IParametersContainer parameters,
			int purgingLevel, Object[] movingFieldIdentifiers, Object treeMetaDataId,
			Class interceptorClass, Class treeBuilderClass, Class nodeFactoryClass, int treeBufferingSize) {
		// Passes -1 and true for the two fixed parent parameters, so every multi-grouping spec
		// shares those settings.
		super(levelSpecs, parameters, purgingLevel, -1, true, movingFieldIdentifiers, treeMetaDataId, interceptorClass, treeBuilderClass,
				nodeFactoryClass, treeBufferingSize);
	}

	public RPTMultiGroupingTreeElementSpec(RPTLevelSpec[] levelSpecs, Object treeMetaDataId) {
		// Defaults: no parameters, purging level -1, no moving fields, default interceptor, no builder
		// or node factory class, buffering size 10.
		super(levelSpecs, null, -1, -1, true, EmptyArrays.OBJECT_ARRAY, treeMetaDataId, getDefaultInterceptorClass(),
				null, null, 10);
	}

	/**
	 * Creates new instance from the given tree element spec.
	 * 
	 * @param elementSpec element spec
	 */
	public RPTMultiGroupingTreeElementSpec(RPTTreeElementSpec elementSpec) {
		super(elementSpec);
	}

	/**
	 * Derived specs keep the multi-grouping type and copy this spec's settings, with this spec as
	 * parent.
	 */
	protected RPTGroupingTreeElementSpec deriveSpec(RPTLevelSpec[] levelSpecs) {
		return new RPTMultiGroupingTreeElementSpec(levelSpecs, this, getPurgingLevel(), getMovingFieldIdentifiers(),
				getTreeMetaDataIdentifier(), getInterceptorClass(), getTreeBuilderClass(), getNodeFactoryClass(),
				getTargetingBufferingThreshold());
	}
}
