package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.defaulting.DefaulterException;

/**
 * Abstract base class for actions which set field value.
 *
 */
public abstract class AbstractDefaulterSetAction extends AbstractDefaulterFieldAction {
	/**
	 * Constructor.
	 *
	 * @param fieldName field name
	 * @param ifUndefinedOnly should this action performed only if this field value is undefined?
	 * @param comment action comment or null
	 *
	 * @throws DefaulterException if parameters are incorrect
	 */
	public AbstractDefaulterSetAction(final Object fieldName, final boolean ifUndefinedOnly, final String comment)
	        throws DefaulterException {
		super(fieldName, ifUndefinedOnly, comment);
	}

	/**
	 * Gets performer type.
	 *
	 * @return performer type
	 */
	public abstract String getPerformerType();
}
