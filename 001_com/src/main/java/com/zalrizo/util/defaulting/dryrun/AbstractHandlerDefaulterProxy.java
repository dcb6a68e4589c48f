/*
 * Dry-runs one defaulter of an editor handler configuration, chosen by the event type the subclass
 * supplies. For field-changed events it dry-runs the defaulter registered for each listed field
 * id. Each id's DefaulterException is collected into one composite exception, which is thrown
 * after every id has run, so one failing field does not hide the others.
 */
package com.zalrizo.util.defaulting.dryrun;

import com.zalrizo.util.defaulting.DefaulterCompositeException;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulter;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.rules.IEditorHandlerConfiguration;

public abstract class AbstractHandlerDefaulterProxy implements IDefaulterDryRunnable
{
	public static enum DefaulterType
	{
		OnEditingStarted,
		OnFieldChanged,
		OnEditingFinished
	}

	protected abstract IEditorHandlerConfiguration getHandler();

	protected abstract DefaulterType getDefaulterType();

	public void runDry(IDefaulterHelper defaulterHelper) throws DefaulterException
	{
		IEditorHandlerConfiguration handler = getHandler();
		DefaulterType defaulterType = getDefaulterType();
		// A missing handler or event type means there is nothing to run, not an error.
		if (handler == null || defaulterType == null)
			return;

		IDefaulter defaulter = null;
		switch (defaulterType)
		{
		case OnEditingFinished:
			defaulter = handler.getOnEditingFinishedDefaulter();
			break;

		case OnEditingStarted:
			defaulter = handler.getOnEditingStartedDefaulter();
			break;

		case OnFieldChanged:
			Object[] ids = handler.getOnFieldChangedIds();
			// No field ids means nothing to check; return before an empty composite is built.
			if (ids == null || ids.length <= 0)
				return;

			DefaulterCompositeException compositeException = new DefaulterCompositeException();
			for (Object id : ids)
			{
				defaulter = handler.getOnFieldChangedDefaulter(id);
				if (defaulter == null)
					continue;

				try
				{
					defaulter.runDry(defaulterHelper);
				}
				catch (DefaulterException exception)
				{
					compositeException.addException(exception);
				}
			}

			if (compositeException.getExceptionCount() > 0)
				throw compositeException;

			// Cleared so that the shared dry-run call after the switch does not run the last
			// field's defaulter a second time.
			defaulter = null;
			break;

		default:
			defaulter = null;
		}

		if (defaulter != null)
			defaulter.runDry(defaulterHelper);
	}
}
