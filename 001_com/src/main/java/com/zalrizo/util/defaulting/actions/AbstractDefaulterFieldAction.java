package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.defaulting.DebugMode;
import com.zalrizo.util.defaulting.DefaulterCompositeException;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.DefaulterValidationException;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.IDefaulterHelperWithSpecialMode;
import com.zalrizo.util.defaulting.SpecialModeInfo;
import com.zalrizo.util.defaulting.dryrun.AbstractDryRunDefaulterHelper;

/**
 * Default action which is performed on field value when it is determined that this value is empty.
 *
 */
public abstract class AbstractDefaulterFieldAction extends AbstractDefaulterAction {
	/** Field name */
	private Object fieldName;

	/** Creates default value only when field value has not been set yet? */
	private boolean ifUndefinedOnly;

	/**
	 * Constructor.
	 *
	 * @param fieldName field name
	 * @param ifUndefinedOnly should this action performed only if this field value is undefined?
	 * @param comment action comment or null
	 *
	 * @throws DefaulterException if passed arguments are incorrect
	 */
	public AbstractDefaulterFieldAction(final Object fieldName, final boolean ifUndefinedOnly, final String comment)
	        throws DefaulterException {
		super(comment);

		// A name that is null, empty or whitespace only is rejected, because the field lookup and
		// the messages all depend on it.
		if (fieldName == null || fieldName.toString().trim().length() <= 0) {
			throw DefaulterException.createFieldNameIsEmptyError();
		}

		this.fieldName = fieldName;
		this.ifUndefinedOnly = ifUndefinedOnly;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void perform(final IDefaulterHelper helper, final DebugMode debugMode) throws DefaulterException {
		Throwable error = null;

		try {
			// With ifUndefinedOnly set, nothing runs and nothing is logged unless the field is
			// empty; an existing value is left untouched.
			if (!ifUndefinedOnly || isFieldEmpty(helper)) {
				final DebugMode debugMode2 = DebugMode.getDebugMode(debugMode_, debugMode);
				if (debugMode2.isDebug()) {
					GlobalSystem.getLogFacility().debug().write(
					        toString(helper.getFieldsMetaData(), helper), 2,
					        debugMode2 == DebugMode.Dump ? new Exception("dump") : "");
				}

				performActionImpl(helper);
			}
		} catch (final Throwable e) {
			error = e;
		}

		if (error != null) {
			if (!(error instanceof DefaulterException)) {
				// Non-defaulter failures are wrapped with both the action type and the field name.
				error = DefaulterException.createFieldActionExecutionError(getActionType(), getFieldName(), error);
			}
			throw (DefaulterException) error;
		}
	}

	public static boolean isFieldEmptyEmpl(final IDefaulterHelper<Object, Object> helper, final Object fieldName) {
		// A helper with special mode can report the field as partly set; in that case emptiness
		// means that not all values are set, and the raw value is not checked.
		final SpecialModeInfo smi = (helper instanceof IDefaulterHelperWithSpecialMode)
		        ? ((IDefaulterHelperWithSpecialMode) helper).checkForSpecialMode(fieldName)
		        : null;
		final Object value = helper.getValue(fieldName);
		// A value that is null or only whitespace counts as empty, so "  " is treated as
		// undefined.
		return (smi != null) ? !smi.allValuesAreSet() : (value == null || value.toString().trim().isEmpty());
	}

	/**
	 * Is action field empty? Override this method to work with complex (e.g. hierarchical) values.
	 *
	 * @param helper defaulter helper
	 *
	 * @return is field empty?
	 */
	protected boolean isFieldEmpty(final IDefaulterHelper<Object, Object> helper) {
		return isFieldEmptyEmpl(helper, fieldName);
	}

	/**
	 * Implementation of action.
	 *
	 * @param helper defaulter helper
	 *
	 * @throws Exception if this operation failed.
	 */
	@Override
	protected abstract void performActionImpl(IDefaulterHelper helper) throws Exception;

	/**
	 * Gets field name.
	 *
	 * @return field name
	 */
	public Object getFieldName() {
		return fieldName;
	}

	/**
	 * Gets flag "set if field is undefined only."
	 *
	 * @return flag "set if field is undefined only"
	 */
	public boolean getIfUndefinedOnly() {
		return ifUndefinedOnly;
	}

	@Override
	public String toString(final IFieldsMetaData metaData, final IDefaulterHelper helper) {
		return getNamePrefix();
	}

	/**
	 * Get name prefix for printing.
	 *
	 * @return name prefix
	 */
	protected String getNamePrefix() {
		return getActionType() + " \"" + getFieldName() + "\" value";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}

		if (o instanceof AbstractDefaulterFieldAction) {
			final AbstractDefaulterFieldAction that = (AbstractDefaulterFieldAction) o;
			// The field name is never null after construction, so it can be compared directly.
			return super.equals(o) && this.getFieldName().equals(that.getFieldName())
			        && ifUndefinedOnly == that.ifUndefinedOnly;
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public void runDry(final IDefaulterHelper helper) throws DefaulterException {
		final DefaulterCompositeException exceptions = new DefaulterCompositeException();

		// An unknown field is recorded but does not stop the dry run, so errors from runDryImpl
		// are collected as well and reported together.
		if (helper.getFieldsMetaData().getFieldMetaDataById(this.fieldName) == null) {
			final Object identifier = (helper instanceof AbstractDryRunDefaulterHelper)
			        ? ((AbstractDryRunDefaulterHelper) helper).getFieldsMetaDataIdentifier()
			        : helper.getFieldsMetaData().getIdentifier();

			exceptions.addException(new DefaulterValidationException("Field \"" + fieldName
			        + "\" is unknown in metadata \"" + identifier + "\"."));
		}

		try {
			runDryImpl(helper);
		} catch (final DefaulterException e) {
			exceptions.addException(e);
		}

		if (exceptions.getExceptionCount() > 0) {
			throw exceptions;
		}
	}

	@SuppressWarnings("unchecked")
	/**
	 * Implementation of dry run. Called by <b>runDry()</b>.
	 *
	 * @param helper defaulter helper.
	 *
	 * @throws DefaulterException if dry run caused error.
	 */
	protected void runDryImpl(final IDefaulterHelper<Object, Object> helper) throws DefaulterException {
		// The default dry run falls through to the base class, which performs the action with
		// debugging off.
		super.runDry(helper);
	}
}
