package com.zalrizo.eltrader.engine;

import com.zalrizo.util.IValueProvider;

public class ELTConnectionUnavailableException extends ELTEngineException
{
	/**
	 * Required by <code>Serializable</code> objects.
	 */
	private static final long serialVersionUID= 1L;

	public static final String UNAVAILABLE_CONNECTION= "UnavailableConnection";
	protected static final String INVALID_CONFIGURATION= "InvalidConfiguration";

	public static final String NAME= "name";
	public static final String EXCEPTION= "exception";

	protected String connectionName_;
	/**
	 * The exception that made the connection unavailable, if any.
	 */
	protected Exception triggeringException_;

	/**
	 * Without a triggering exception the error code is INVALID_CONFIGURATION and
	 * triggeringException_ stays null. The two-argument form uses UNAVAILABLE_CONNECTION instead.
	 */
	public ELTConnectionUnavailableException( final String connectionName)
	{
		super(INVALID_CONFIGURATION);
		this.connectionName_= connectionName;
	}

	public ELTConnectionUnavailableException( final String connectionName, final Exception triggeringException)
	{
		super(UNAVAILABLE_CONNECTION);
		this.connectionName_= connectionName;
		this.triggeringException_= triggeringException;
	}

	/**
	 * Returns a value provider that resolves {@link #NAME} to the connection name and
	 * {@link #EXCEPTION} to the triggering exception.
	 *
	 * @return The value provider.
	 */
	public IValueProvider getValueProvider()
	{
		return new IValueProvider()
		{

			/**
			 * @see com.zalrizo.util.IValueProvider#getValue(Object)
			 */
			@Override
			public Object getValue( final Object key)
			{
				// Keys are compared with equals on the given key, so a null key throws
				// NullPointerException. Any key other than NAME or EXCEPTION resolves to null.
				if( key.equals( NAME))
				{
					return ELTConnectionUnavailableException.this.connectionName_;
				}
				else if( key.equals( EXCEPTION))
				{
					return ELTConnectionUnavailableException.this.triggeringException_;
				}

				return null;
			}
		};
	}
}
