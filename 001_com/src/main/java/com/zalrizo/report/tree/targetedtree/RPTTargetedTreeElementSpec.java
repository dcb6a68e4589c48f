/*
 * Specification for targeted tree elements that adds one setting, the targeting buffering
 * threshold, on top of the tree element spec. The threshold is set by the constructors, carried
 * over by the copy constructor and copyFrom, and compared in equals. The level-spec factory
 * overrides make sure every level of such a spec is a RPTTargetedTreeLevelSpec. The class is
 * abstract, so concrete specs subclass it.
 */
package com.zalrizo.report.tree.targetedtree;

import com.zalrizo.report.tree.IRPTGroupFilter;
import com.zalrizo.report.tree.RPTLevelSpec;
import com.zalrizo.report.tree.RPTTreeElementSpec;

public abstract class RPTTargetedTreeElementSpec extends RPTTreeElementSpec
{

    /**
     * Fixes the serialized form's version so that instances stay compatible when serialized.
     */
    static final long serialVersionUID = 2754935170451758820L;

    /**
     * Used by the shorter constructor and kept by the copy constructor when the source spec is not
     * targeted.
     */
    public static final int DEFAULT_TARGETING_BUFFERING_THRESHOLD = 10;
    
    private int targetingBufferingThreshold = DEFAULT_TARGETING_BUFFERING_THRESHOLD;
    
    public RPTTargetedTreeElementSpec(RPTLevelSpec[] levels, int purgeLowerLevels,
                                      Object[] extraFieldValueIdentifiers,
                                      Object treeMetaDataIdentifier,
                                      Class aclassTreeInterceptorImpl,
                                      Class aclassTreeBuilder,
                                      Class aclassNodeFactory)
    {
        // Delegates with the default threshold of 10.
        this(levels, purgeLowerLevels, extraFieldValueIdentifiers, treeMetaDataIdentifier,
             aclassTreeInterceptorImpl, aclassTreeBuilder, aclassNodeFactory,
             DEFAULT_TARGETING_BUFFERING_THRESHOLD);
    }
    
    public RPTTargetedTreeElementSpec(RPTLevelSpec[] alevels, int purgeLowerLevels,
                                      Object[] extraFieldValueIdentifiers,
                                      Object treeMetaDataIdentifier,
                                      Class aclassTreeInterceptorImpl,
                                      Class aclassTreeBuilder,
                                      Class aclassNodeFactory,
                                      int targetingBufferingThreshold)
    {
        // The base constructor runs before the threshold is assigned, so during super(...) the
        // field still holds the default.
        super(alevels, purgeLowerLevels, extraFieldValueIdentifiers, treeMetaDataIdentifier,
                aclassTreeInterceptorImpl, aclassTreeBuilder, aclassNodeFactory);
        
        this.targetingBufferingThreshold = targetingBufferingThreshold;
    }
    
    /**
     * The copy constructor takes the threshold of a targeted spec, else leaves it at its default.
     */
    public RPTTargetedTreeElementSpec(RPTTreeElementSpec tableSpec)
    {
        super(tableSpec);
        if (tableSpec instanceof RPTTargetedTreeElementSpec)
            this.targetingBufferingThreshold = ((RPTTargetedTreeElementSpec) tableSpec).targetingBufferingThreshold;
	}

	public int getTargetingBufferingThreshold()
    {
    	return this.targetingBufferingThreshold;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Prints the header, then each level spec on its own line, then the tree meta data
        // identifier. The threshold is not part of the text.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("Targeted Tree Specification:\n");
        
        int levelCount = getLevelCount();
        for (int i = 0; i < levelCount; i++)
        {
            stringBuffer.append('\n');
            stringBuffer.append(getLevelSpecAt(i));
        }
        
        stringBuffer.append("\nTree meta data name: ");
        stringBuffer.append(getTreeMetaDataIdentifier());
        
        return stringBuffer.toString();
	}
    
    public boolean equals(Object obj)
    {
        // Any object that is not a targeted spec, including a plain RPTTreeElementSpec, is
        // unequal. Otherwise the base comparison must match and the thresholds must be equal.
        if (!(obj instanceof RPTTargetedTreeElementSpec))
            return false;
        
        return super.equals(obj) &&
                this.targetingBufferingThreshold ==
                    ((RPTTargetedTreeElementSpec) obj).targetingBufferingThreshold;
    }

	/**
	 * @see com.zalrizo.report.tree.RPTTreeElementSpec#copyFrom(com.zalrizo.report.tree.RPTTreeElementSpec)
	 */
	public void copyFrom(RPTTreeElementSpec tableSpec)
	{
		super.copyFrom(tableSpec);
		// Unlike the copy constructor, a non-targeted source leaves the current threshold
		// untouched instead of resetting it to the default.
		if (tableSpec instanceof RPTTargetedTreeElementSpec)
			this.targetingBufferingThreshold = ((RPTTargetedTreeElementSpec) tableSpec).targetingBufferingThreshold;
	}

	/**
	 * @see com.zalrizo.report.tree.RPTTreeElementSpec#createLevelSpec(java.lang.Object,
	 *      com.zalrizo.report.tree.IRPTGroupFilter, java.lang.Object[], boolean)
	 */
	protected RPTLevelSpec createLevelSpec(Object grouperIdent, IRPTGroupFilter filter,
                                           Object[] fieldIdents,
                                           boolean shareFieldValues)
	{
		// Levels built from raw parameters are always created as targeted level specs.
		return new RPTTargetedTreeLevelSpec(grouperIdent, filter, fieldIdents,
                                            shareFieldValues);
	}

    /**
     * @see com.zalrizo.report.tree.RPTTreeElementSpec#createLevelSpec(com.zalrizo.report.tree.RPTLevelSpec)
     */
    protected RPTLevelSpec createLevelSpec(RPTLevelSpec sourceSpec)
    {
        // A spec that is already targeted is returned as the same instance and shared. Any other
        // spec is wrapped with the copy constructor.
        return sourceSpec instanceof RPTTargetedTreeLevelSpec
                ? sourceSpec : new RPTTargetedTreeLevelSpec(sourceSpec);
    }
}
