/*
 * Gathers the errors of one defaulting run into a single exception. Nested composites are
 * flattened, and every validation error is merged into the first one seen. Any validation error
 * that asks to stop sets a flag, which the runner checks after each step. Printing skips the
 * merged validation error, while the message joins every collected error.
 */
package com.zalrizo.util.defaulting;

import com.zalrizo.util.RunningProfile;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

public class DefaulterCompositeException extends DefaulterException
{
	private static final long    serialVersionUID = 1L;
	private static final String	DEFAULT_MESSAGE	=	"CompositeError";
	/**
	 * Holds the non-validation errors plus at most the first validation error, in the order they
	 * were added.
	 */
	protected List<DefaulterException> exceptions_;
	private DefaulterValidationException validationException;
	private boolean		     breakExecution = false;

	public DefaulterCompositeException()
	{
		super(DEFAULT_MESSAGE);
		exceptions_	=	new ArrayList<DefaulterException>();
	}

	public DefaulterException[] getExceptions()
	{
		return exceptions_.toArray(new DefaulterException[exceptions_.size()]);
	}

	public boolean shouldBreakExecution()
	{
		return breakExecution;
	}

	public int getExceptionCount()
	{
		return exceptions_.size();
	}
	
	public DefaulterException getException(int idx)
	{
		return exceptions_.get(idx);
	}
	
	@Override
	public void printStackTrace(PrintWriter pw)
	{
		synchronized (pw)
		{
			for (DefaulterException exception : exceptions_)
			{
				if (exception != validationException)
				{
					exception.printStackTrace(pw);
				}
			}
		}
	}
	
	@Override
	public void printStackTrace(PrintStream ps)
	{
		synchronized (ps)
		{
			for (DefaulterException exception : exceptions_)
			{
				if (exception != validationException)
				{
					exception.printStackTrace(ps);
				}
			}
		}
	}

	public DefaulterValidationException getValidationException()
	{
		return validationException;
	}
	
	@Override
	public String getErrorMessage()
	{
		StringBuilder	sb  =  new StringBuilder();
		for (Iterator<DefaulterException> iter = exceptions_.iterator(); iter.hasNext(); )
		{
			Exception exception =  iter.next();
			// Each top-level error gets a fresh identity map, so the cycle guard applies only
			// within one cause chain.
			appendMessage(sb, exception, new IdentityHashMap<Throwable,Object>());
			if (iter.hasNext())
			{
				sb.append("\n");
			}
		}
		return sb.toString();
	}
	
	public void addException(DefaulterException exception)
	{
		if (exception instanceof DefaulterCompositeException)
		{
			// The cast selects the composite overload, so a nested composite is flattened into
			// this list instead of being stored whole.
			addException(((DefaulterCompositeException)exception));
		}
		else
		if (exception instanceof DefaulterValidationException)
		{
			if (validationException == null)
			{
				validationException = (DefaulterValidationException)exception;
				exceptions_.add(exception);
			}
			else
			{
				// Later validation errors only add their message and warning flag to the first
				// one, so getExceptionCount counts them once.
				validationException.addMessage(exception.getErrorMessage(), ((DefaulterValidationException)exception).isWarning());
			}
			
			// The flag can only go from false to true, so once a stop is requested it stays
			// requested.
			breakExecution |= ((DefaulterValidationException)exception).shouldBreakExecution();
		}
		else
		{
			exceptions_.add(exception);
		}
	}

	public void addException(DefaulterCompositeException composite)
	{
		for (int i = 0, size = composite.getExceptionCount(); i < size; ++i)
		{
			addException(composite.getException(i));
		}
	}

	private static void appendMessage(StringBuilder sb, Throwable t, IdentityHashMap<Throwable,Object> chainedThrowables)
	{
		String message = t.getMessage();
		sb.append(null != message ? message : "<unkown message>");

		if (!RunningProfile.isCodeChecked())
		{
			// Locations and causes are only appended when code checking is enabled
			return;
		}

		StackTraceElement[] elements = t.getStackTrace();
		if (0 != elements.length)
		{
			sb.append(" at ");
			appendLocation(sb, elements[0]);
		}

		if (null != t.getCause())
		{
			Throwable cause = t.getCause();
			// put returns null only for a cause not seen before, so a cause chain that loops back
			// ends here instead of recursing forever.
			if (null == chainedThrowables.put(cause, cause))
			{
				sb.append(" caused by ");
				appendMessage(sb, cause, chainedThrowables);
			}
		}
	}

	private static void appendLocation(StringBuilder sb, StackTraceElement element)
	{
		if (null != element.getFileName() &&
			element.getLineNumber() > -1)
		{
			sb.append(element.getFileName()).append(':').append(element.getLineNumber());
		}
		else
		{
			sb.append(element);
		}
	}
}
