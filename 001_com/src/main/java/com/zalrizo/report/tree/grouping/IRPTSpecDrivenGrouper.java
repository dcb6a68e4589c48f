package com.zalrizo.report.tree.grouping;

import com.zalrizo.report.tree.IRPTGrouper;
import com.zalrizo.report.tree.RPTTreeElementSpec;

/**
 * Interface for the grouper which needs tree context 
 *
 */
public interface IRPTSpecDrivenGrouper extends IRPTGrouper {

	/**
	 * Hands the grouper its tree element spec; groupers in this package that resolve other
	 * groupers through the spec's factory need this before grouping.
	 */
	void initialize(RPTTreeElementSpec spec);

}
