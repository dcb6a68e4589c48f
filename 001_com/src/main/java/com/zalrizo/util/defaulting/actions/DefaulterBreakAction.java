package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DebugMode;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.rules.conditions.IDefaulterRuleCondition;

import java.util.Map;

/**
 * Action which prevents next actions processing.
 *
 */
public class DefaulterBreakAction extends AbstractDefaulterAction implements IDefaulterValidationAction {
	/** Action type */
	public static final Object ACTION_TYPE = "Break";

	/** Rule execution condition */
	private IDefaulterRuleCondition condition;

	/** Log action */
	private DefaulterLogAction logAction;

	/** Error action */
	private DefaulterErrorAction errorAction;

	/** Log action enabling field */
	private boolean loggingEnabled = false;

	/**
	 * Constructor.
	 */
	public DefaulterBreakAction(final IDefaulterRuleCondition condition, final String errorMessage,
	        final boolean warning, final String loggerName, final String logMessage, final String comment)
	        throws DefaulterException {
		super(comment);
		this.condition = condition;

		// Logging is enabled when either a log message or a logger name is non-empty; the other
		// may be null.
		if ((logMessage != null) && (logMessage.length() > 0) || (loggerName != null) && (loggerName.length() > 0)) {
			this.loggingEnabled = true;
			logAction = new DefaulterLogAction(loggerName, logMessage, null);
		}

		// An error action is created only for a non-empty message; it is given the warning flag.
		if ((errorMessage != null) && (errorMessage.length() > 0)) {
			errorAction = new DefaulterErrorAction(errorMessage, warning, true, null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getActionType() {
		return ACTION_TYPE;
	}

	/**
	 * Gets rule execution condition.
	 *
	 * @return rule execution condition.
	 *
	 * @see #setCondition(IDefaulterRuleCondition)
	 */
	public IDefaulterRuleCondition getCondition() {
		return condition;
	}

	/**
	 * Sets rule execution condition.
	 *
	 * @param condition new rule execution condition
	 *
	 * @see #getCondition()
	 */
	public void setCondition(final IDefaulterRuleCondition condition) {
		this.condition = condition;
	}

	/**
	 * Gets logger name.
	 *
	 * @return logger name or null.
	 */
	public String getLoggerName() {
		return logAction != null ? logAction.getLoggerName() : null;
	}

	/**
	 * Gets log message.
	 *
	 * @return log message, may be null.
	 */
	public String getLogMessage() {
		return logAction != null ? logAction.getMessage() : null;
	}

	/**
	 * Gets error message.
	 *
	 * @return error message, may be null.
	 */
	public String getErrorMessage() {
		return errorAction != null ? errorAction.getMessage() : null;
	}

	/**
	 * Is warning type of error?
	 *
	 * @return is warning type of error?
	 */
	public boolean isWarning() {
		// Without an error message, the action is never a warning.
		return errorAction != null ? errorAction.isWarning() : false;
	}

	/**
	 * Is logging enabled?
	 *
	 * @return is logging is enabled?
	 */
	public boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}

		if (o instanceof DefaulterBreakAction) {
			final DefaulterBreakAction that = (DefaulterBreakAction) o;
			return super.equals(o) && UtilityFunctions.propertiesEqual(condition, that.condition)
			        && UtilityFunctions.propertiesEqual(logAction, that.logAction)
			        && UtilityFunctions.propertiesEqual(errorAction, that.errorAction)
			        && UtilityFunctions.propertiesEqual(loggingEnabled, that.loggingEnabled);
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString(final IFieldsMetaData metaData, final IDefaulterHelper helper) {
		// With no condition, the break always applies.
		return ACTION_TYPE + " " + (condition != null ? condition.toString(metaData, helper) : "unconditionally");
	}

	/**
	 * Should further actions processing stop?
	 *
	 * @param helper defaulter helper
	 * @param debugMode debug mode
	 * @return true if further actions should not be processed
	 *
	 * @throws DefaulterException if condition failed to execute correctly
	 */
	public boolean shouldStop(final IDefaulterHelper helper, final DebugMode debugMode)
	        throws DefaulterException {
		final DebugMode debugMode2 = DebugMode.getDebugMode(debugMode_, debugMode);
		if (debugMode2.isDebug()) {
			GlobalSystem.getLogFacility().debug().write(
			        this.toString(helper.getFieldsMetaData(), helper), 2,
			        debugMode2 == DebugMode.Dump ? new Exception("dump") : "");
		}

		// A null condition means stop unconditionally. When stopping, the log action runs before
		// the error action, so the log entry is written even if the error action throws.
		final boolean stop = condition == null || condition.evaluate(helper, debugMode2);
		if (stop) {
			if (loggingEnabled && logAction != null) {
				// The caller's debug mode is passed on, not the combined one; each inner action
				// combines it with its own mode.
				logAction.perform(helper, debugMode);
			}
			if (errorAction != null) {
				errorAction.perform(helper, debugMode);
			}
		}
		return stop;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void perform(final IDefaulterHelper helper, final DebugMode debugMode) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void performActionImpl(final IDefaulterHelper helper) {
	}

	public Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider dataProvider) {
		return condition != null ? condition.getFieldsAndValues(dataProvider) : null;
	}

	/**
	 * The dry run checks the condition, then the log action, then the error action; the first
	 * failure stops the rest.
	 */
	public void runDry(final IDefaulterHelper helper) throws DefaulterException {
		if (condition != null) {
			condition.runDry(helper);
		}
		if ((loggingEnabled) && (logAction != null)) {
			logAction.runDry(helper);
		}
		if (errorAction != null) {
			errorAction.runDry(helper);
		}
	}
}
