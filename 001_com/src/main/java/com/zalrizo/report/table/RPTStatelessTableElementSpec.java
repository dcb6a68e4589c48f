package com.zalrizo.report.table;

import com.zalrizo.util.IParametersContainer;

/**
 * Specification of a stateless table element, a client of a data-source
 * element (a provider of IRPTRecord(s)).
 * <p>
 */

public class RPTStatelessTableElementSpec extends RPTTableElementSpec {

	// Serial ID
	static final long serialVersionUID = 1028830033869677391L;

	// -------------------------------------------------------
	// Constructors
	// -------------------------------------------------------
	/**
	 * Copy constructor.
	 * 
	 * @param clonee
	 *            RPTStatelessTableElementSpec to clone.
	 */

	public RPTStatelessTableElementSpec(RPTStatelessTableElementSpec clonee) {
		// A copy holds exactly what the parent spec copies; this class adds no fields of its own.
		super(clonee);
	}

	/**
	 * Constructor.
	 * 
	 * @param optionIds
	 *            options string identifiers.
	 * @param recordId
	 *            source record identifier that this element is listening to.
	 * @param iParams
	 *            IParameterContainer containing the element's parameters.
	 */

	public RPTStatelessTableElementSpec(Object[] optionIds, Object recordId,
			IParametersContainer iParams) {
		
		// The record ID is typed as Object here but as String in
		// RPTStatelessTableElement.createSpec; it is handed to the parent spec as the source
		// element ID.
		super(optionIds, recordId, iParams);
	}

} // RPTStatelessTableElementSpec
