package com.zalrizo.report.tree;

import com.zalrizo.report.tree.targetedtree.RPTTargetedTreeLevelSpec;

/** Configures the behavior of grouper level in the grouping tree.
 */
public class RPTGroupingTreeLevelSpec extends RPTTargetedTreeLevelSpec {
  private static final long serialVersionUID = 1L;


  /** Creates a copy of the given level spec. */
  public RPTGroupingTreeLevelSpec(RPTLevelSpec origin) {
		// The copy keeps the fields, the filter, the shared-values flag, the source resource and
		// the immutable field set.
		super(origin);
  }


public RPTGroupingTreeLevelSpec(Object groupingConditionIdentifier,
		IRPTGroupFilter groupFilter, Object[] fieldIdentifiers,
		boolean shareFieldValues) {
	// When shareFieldValues is set, the given fields also become the immutable field set.
	super(groupingConditionIdentifier, groupFilter, fieldIdentifiers,
			shareFieldValues);
}


@Override
protected RPTLevelSpec createSpec(Object groupingConditionIdentifier,
		IRPTGroupFilter groupFilter, Object[] fieldIdentifiers,
		boolean shareFieldValues) {
	// Overridden so that clone and createValidSpec produce this subclass and not a plain
	// RPTLevelSpec.
	return new RPTGroupingTreeLevelSpec(groupingConditionIdentifier, 
			groupFilter, fieldIdentifiers, shareFieldValues);
}



}
