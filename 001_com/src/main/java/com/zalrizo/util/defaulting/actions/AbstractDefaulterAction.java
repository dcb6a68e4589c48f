/*
 * Base for defaulting actions. perform combines the action's own debug mode with the caller's, may
 * log the action's description, then calls performActionImpl, which subclasses supply. Every
 * failure leaves as a DefaulterException. runDry reuses perform, so a dry run here executes the
 * action itself.
 */
package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DebugMode;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterHelper;

/**
 * Abstract default action implementation.
 *
 */
public abstract class AbstractDefaulterAction implements IDefaulterAction {
	/** Action debug mode */
	protected DebugMode debugMode_;

	/** Action comment */
	private String comment;

	/**
	 * Constructor.
	 *
	 * @param comment action comment or null
	 */
	public AbstractDefaulterAction(final String comment) {
		this.comment = comment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void perform(final IDefaulterHelper helper, final DebugMode debugMode) throws DefaulterException {
		Throwable error = null;

		try {
			final DebugMode debugMode2 = DebugMode.getDebugMode(debugMode_, debugMode);

			if (debugMode2.isDebug()) {
				GlobalSystem.getLogFacility().debug().write(toString(helper.getFieldsMetaData(), helper), 2,
				        debugMode2 == DebugMode.Dump ? new Exception("dump") : "");
			}

			performActionImpl(helper);
		} catch (final Throwable e) {
			// Throwable is caught so that runtime exceptions and Errors from performActionImpl
			// also reach the wrapping step below.
			error = e;
		}

		if (error != null) {
			if (!(error instanceof DefaulterException)) {
				// Non-defaulter failures are wrapped with the action type. A DefaulterException,
				// such as one from a nested action, passes through unchanged so it is not wrapped
				// twice.
				error = DefaulterException.createActionExecutionError(getActionType(), error);
			}
			throw (DefaulterException) error;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return toString(null, null);
	}

	/**
	 * toString() calls this with nulls, so overrides must accept null metadata and a null helper.
	 */
	public String toString(final IFieldsMetaData metaData, final IDefaulterHelper helper) {
		return getActionType().toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public DebugMode getDebugMode() {
		return debugMode_;
	}

	/**
	 * Sets action debug mode.
	 *
	 * @param debugMode debug mode
	 */
	public void setDebugMode(final DebugMode debugMode) {
		debugMode_ = debugMode;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}

		if (o instanceof AbstractDefaulterAction) {
			final AbstractDefaulterAction that = (AbstractDefaulterAction) o;
			// Only debug mode and comment are compared here; subclasses add their own fields on
			// top of this check.
			return UtilityFunctions.propertiesEqual(debugMode_, that.debugMode_)
			        && UtilityFunctions.propertiesEqual(comment, that.comment);
		}

		return false;
	}

	/**
	 * Action implementation.
	 *
	 * @param helper defaulter helper
	 *
	 * @throws Exception if this operation failed.
	 */
	protected abstract void performActionImpl(IDefaulterHelper helper) throws Exception;

	/**
	 * {@inheritDoc}
	 */
	public void runDry(final IDefaulterHelper helper) throws DefaulterException {
		// The action is really performed, with DebugMode.None passed as the caller's mode.
		perform(helper, DebugMode.None);
	}
}
