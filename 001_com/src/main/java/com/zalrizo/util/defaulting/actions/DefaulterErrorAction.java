/*
 * Defines a validation action whose only effect is to throw a DefaulterValidationException, with
 * the configured message formatted against the current helper. The warning and breaking-execution
 * flags travel in the exception for the caller to act on. The constructor builds a formatter pool
 * once from the message, and both performActionImpl and runDry use it. A dry run therefore checks
 * only that the message can be formatted, without raising the validation error.
 */
package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.DefaulterValidationException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.pool.DefaulterFormatterPool;

import java.util.Map;

/**
 * Simple action &quot;error&quot; implementation for
 * model defaulter. Upon performing, this action throws 
 * an DefaulterValidationException with specified message.
 */
public class DefaulterErrorAction extends AbstractDefaulterInfoAction 
										 
	                              implements
	                              IDefaulterValidationAction {

	/** Constant object specifying action type */
	public final static Object ACTION_TYPE = "Error";
	
	private String message;
	private boolean warning;
	private boolean breakingExecution;
	/**
	 * Built once from the message template and asked for a formatter on each perform or dry run.
	 */
	private DefaulterFormatterPool formatterPool;

	public DefaulterErrorAction(String message, boolean warning, boolean breakingExecution, String comment) throws DefaulterException {
		super(comment);
		// A null message is rejected, so the pool and the equals comparison always have a message.
		if (message != null) {
			this.message = message;
			this.warning = warning;
			this.breakingExecution = breakingExecution;
			formatterPool = new DefaulterFormatterPool(this.message);
		} else {
			throw DefaulterException.createErrorMessageIsEmptyError();
		}
	}
	
	public Object getActionType() {
		return ACTION_TYPE;
	}
	
	public String getMessage() {
		return message;
	}
	
	public boolean isBreakingExecution() {
		return breakingExecution;
	}
	
	public boolean isWarning() {
		return warning;
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof DefaulterErrorAction) {
			DefaulterErrorAction another = (DefaulterErrorAction)obj;
			// The pool is derived from the message, so comparing the message covers it.
			return super.equals(obj) &&
			       message.equals(another.message) && 
			       breakingExecution == another.breakingExecution &&
			       warning == another.warning;
		} else {
			return false;
		}
	}
	
	/**
	 * Describes the configuration, for example: Error with message 'x' will not be treated as
	 * warning. The break clause is added only when breakingExecution is set.
	 */
	public String toString() {
		return ACTION_TYPE + " with message '" + message + 
				"' will " + (warning ? "" : "not ") + "be treated as warning" +
				(breakingExecution ? " and will break execution" : "");
	}

	/**
	 * @see com.zalrizo.util.defaulting.IDefaulterAction#toString(IFieldsMetaData, IDefaulterHelper)
	 */
	public String toString(IFieldsMetaData target, IDefaulterHelper helper) {
		return toString();
	}

	protected void performActionImpl(IDefaulterHelper helper) throws Exception {
		// Throwing is the action's whole effect; the helper is not modified.
		throw new DefaulterValidationException(formatterPool.getReusable(helper).format(helper), warning, breakingExecution);
	}

	public Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider dataProvider) {
		return null;
	}
	
	public void runDry(IDefaulterHelper helper) throws DefaulterException {
		// The formatted text is discarded, so only exceptions raised while formatting reach the
		// caller.
		formatterPool.getReusable(helper).format(helper);
	}
	
}
