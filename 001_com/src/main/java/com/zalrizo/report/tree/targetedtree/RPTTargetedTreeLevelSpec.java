/*
 * Level spec for targeted trees. Both constructors defer to RPTLevelSpec, and createSpec is
 * overridden so that specs derived from this one keep the targeted class.
 */
package com.zalrizo.report.tree.targetedtree;

import com.zalrizo.report.tree.IRPTGroupFilter;
import com.zalrizo.report.tree.RPTLevelSpec;

/**
 * The specification of the targeted tree element level.
 * 
 * @see com.zalrizo.report.tree.RPTLevelSpec
 * 
 */
public class RPTTargetedTreeLevelSpec extends RPTLevelSpec
{
    /**
     * Fixes the serialized form's version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see com.zalrizo.report.tree.RPTLevelSpec#RPTLevelSpec(RPTLevelSpec)
     */
    public RPTTargetedTreeLevelSpec(RPTLevelSpec sourceSpec)
    {
        // Copies any level spec into a targeted one. RPTTargetedTreeElementSpec uses this when
        // wrapping non-targeted levels.
        super(sourceSpec);
    }

    /**
     * @see com.zalrizo.report.tree.RPTLevelSpec#RPTLevelSpec(java.lang.Object, com.zalrizo.report.tree.IRPTGroupFilter, java.lang.Object[], boolean)
     */
    public RPTTargetedTreeLevelSpec(Object grouperIdent, IRPTGroupFilter filterInstanceOrClass,
                                    Object[] fieldIdents, boolean shareFieldValues)
    {
        super(grouperIdent, filterInstanceOrClass, fieldIdents, shareFieldValues);
    }

    /**
     * @see com.zalrizo.report.tree.RPTLevelSpec#createSpec(java.lang.Object, com.zalrizo.report.tree.IRPTGroupFilter, java.lang.Object[], boolean)
     */
    protected RPTLevelSpec createSpec(Object grouperIdent, IRPTGroupFilter filterInstanceOrClass,
                                      Object[] fieldIdents, boolean shareFieldValues)
    {
        // Returning this class instead of the base one keeps derived level specs targeted.
        return new RPTTargetedTreeLevelSpec(grouperIdent, filterInstanceOrClass, fieldIdents,
                                            shareFieldValues);
    }
}
