/*
 * Configuration for the client tree element: it forwards to the targeted tree spec with null in
 * the third constructor argument, creates RPTClientTreeLevelSpec objects for its levels, and
 * resets the plug-in classes when copied from a spec of another kind.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.tree.targetedtree.RPTTargetedTreeElementSpec;

public class RPTClientTreeElementSpec extends RPTTargetedTreeElementSpec
{
    private static final long serialVersionUID = -2579101569423659796L;

    /**
     * Uses the default interceptor class and leaves the tree builder and node factory classes
     * null.
     */
    public RPTClientTreeElementSpec(RPTLevelSpec[] levelSpecs, int purgingLevel,
      Object treeMetaDataIdentifier)
    {
      super(levelSpecs, purgingLevel, null, treeMetaDataIdentifier,
        getDefaultInterceptorClass(), null,
        null);
    }

    public RPTClientTreeElementSpec(RPTLevelSpec[] levelSpecs, int purgingLevel,
      Object treeMetaDataIdentifier, Class interceptorClass, Class treeBuilderClass,
      Class nodeFactoryClass)
    {
      super(levelSpecs, purgingLevel, null, treeMetaDataIdentifier,
        interceptorClass, treeBuilderClass, nodeFactoryClass);
    }

    public RPTClientTreeElementSpec(RPTLevelSpec[] levelSpecs, int purgingLevel,
      Object treeMetaDataIdentifier, Class interceptorClass, Class treeBuilderClass,
      Class nodeFactoryClass, int targetingBufferingThreshold_)
    {
      super(levelSpecs, purgingLevel, null, treeMetaDataIdentifier,
        interceptorClass, treeBuilderClass, nodeFactoryClass, targetingBufferingThreshold_);
    }
    public RPTClientTreeElementSpec(RPTTreeElementSpec src)
    {
        super(src);
    }

    /**
     * Carries the purging level, meta data identifier and the three plug-in classes into a spec
     * with new levels, through the six-argument constructor.
     */
    protected RPTTreeElementSpec deriveSpec(RPTLevelSpec[] levelSpecs)
    {
        return new RPTClientTreeElementSpec(levelSpecs, getPurgingLevel(),
            getTreeMetaDataIdentifier(), getInterceptorClass(),
            getTreeBuilderClass(), getNodeFactoryClass());
    }

    /**
     * The instanceof check is done on the source; when it is not a client spec, the interceptor,
     * builder and factory classes copied from it are nulled afterwards, which the code marks as
     * the client tree default.
     */
    public void copyFrom(RPTTreeElementSpec src)
    {
        boolean isClientSpec = src instanceof RPTClientTreeElementSpec;
        super.copyFrom(src);
        if(! isClientSpec)
        {
            // default for client tree
            setInterceptorClass(null);
            setTreeBuilderClass(null);
            setNodeFactoryClass(null);
        }
    }

    public String toString()
    {
			StringBuffer sb = new StringBuffer();
      sb.append(getClass().getName());
      sb.append("(client tree specification):\n");
			int levelCount = getLevelCount();
			for(int i = 0; i < levelCount; i++)
			{
				sb.append('\n');
				sb.append(getLevelSpecAt(i));
			}
      sb.append("\nMeta data identifier: ");
      sb.append(getTreeMetaDataIdentifier());

			return sb.toString();
    }

    /**
     * Returns the field array itself, so callers share it with the spec.
     */
    public Object[] getStableFieldIds()
    {
      return stableFieldIds;
    }

    /**
     Create the level spec object.
     @param levelId
     @param groupFilter
     @param fieldIds
     @param removeEmptyNodes
     @return New level spec.
     */
    protected RPTLevelSpec createLevelSpec(Object levelId,
      IRPTGroupFilter groupFilter, Object[] fieldIds, boolean removeEmptyNodes)
    {
      // Only the level id, filter and field ids reach the new level spec; removeEmptyNodes is not
      // passed on.
      return new RPTClientTreeLevelSpec(levelId, groupFilter, fieldIds);
    }

    protected RPTLevelSpec createLevelSpec(RPTLevelSpec src)
    {
      return new RPTClientTreeLevelSpec(src);
    }

    // The list of stable fields at each level.
    private Object[] stableFieldIds;
}
