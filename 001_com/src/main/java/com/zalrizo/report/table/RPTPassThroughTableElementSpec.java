package com.zalrizo.report.table;

import com.zalrizo.util.IParametersContainer;

/**
 * Specification of a pass-through table element, in which the contained table
 * records announce the same values as contained by their source records.
 * <p>
 */

public class RPTPassThroughTableElementSpec extends RPTTableElementSpec {

	/**
	 * The spec adds no state of its own; only the class and the serial ID tell it apart from a
	 * plain RPTTableElementSpec.
	 */
	static final long serialVersionUID = -9092558139712068539L;

	public RPTPassThroughTableElementSpec(RPTPassThroughTableElementSpec clonee) {
		super(clonee);
	}

	public RPTPassThroughTableElementSpec(Object[] fieldIdentifiers,
			Object sourceElementId, IParametersContainer iParams) {
		super(fieldIdentifiers, sourceElementId, iParams);
	}

	/**
	 * Same as the three-argument form, with the table options passed through unchanged to the
	 * parent spec.
	 */
	public RPTPassThroughTableElementSpec(Object[] fieldIdentifiers,
			Object sourceElementId, IParametersContainer iParams,
			int tableOptions) {
		super(fieldIdentifiers, sourceElementId, iParams, tableOptions);
	}
} // RPTPassThroughTableElementSpec
