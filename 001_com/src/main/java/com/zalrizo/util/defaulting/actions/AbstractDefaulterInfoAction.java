package com.zalrizo.util.defaulting.actions;

/**
 * Base class for actions which provides an info message (e.g. error, logging, etc).
 *
 */
public abstract class AbstractDefaulterInfoAction extends AbstractDefaulterAction {
	/**
	 * Constructor.
	 *
	 * @param comment action comment or null
	 */
	public AbstractDefaulterInfoAction(final String comment) {
		super(comment);
	}

	/**
	 * Gets info message.
	 *
	 * @return info message
	 */
	public abstract String getMessage();
}
