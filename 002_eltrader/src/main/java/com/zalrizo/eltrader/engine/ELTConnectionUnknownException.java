package com.zalrizo.eltrader.engine;

import com.zalrizo.util.IValueProvider;

public class ELTConnectionUnknownException extends ELTEngineException
{
	/**
	 * Required by <code>Serializable</code> objects.
	 */
	private static final long serialVersionUID= 1L;

	protected static final String UNKNOWN_CONNECTION= "UnknownConnection";
	protected static final String INCORRECT_MODE_CONNECTION= "IncorrectConnectionMode";

	protected static final String NAME= "name";
	protected static final String MODE= "mode";

	protected String connectionName_;
	protected String mode_;

	/**
	 * Used by createIncorrectModeException, which sets the error code afterwards with
	 * setErrorCode.
	 */
	protected ELTConnectionUnknownException()
	{}

	/**
	 * The mode is not part of an unknown-connection error, so mode_ stays null here.
	 */
	public ELTConnectionUnknownException( final String connectionName)
	{
		super(UNKNOWN_CONNECTION);
		this.connectionName_= connectionName;
	}

	/**
	 * Creates an <code>ELTConnectionUnknownException</code> indicating that the connection has an incorrect mode of
	 * operation for an operation being performed.
	 *
	 * @param connectionName The name of the connection.
	 * @param mode The mode of operation.
	 *
	 * @return The created exception.
	 */
	public static ELTConnectionUnknownException createIncorrectModeException( final String connectionName, final String mode)
	{
		// The error code and fields are set after construction because no constructor takes a
		// mode.
		final ELTConnectionUnknownException exception= new ELTConnectionUnknownException();

		exception.setErrorCode( INCORRECT_MODE_CONNECTION);
		exception.connectionName_= connectionName;
		exception.mode_= mode;

		return(exception);
	}

	/**
	 * Returns a value provider that resolves {@link #NAME} to the connection name and
	 * {@link #MODE} to the mode of operation.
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
				// A null key throws NullPointerException, and keys other than NAME or MODE resolve
				// to null. MODE is null unless the exception came from
				// createIncorrectModeException.
				if( key.equals( NAME))
				{
					return ELTConnectionUnknownException.this.connectionName_;
				}
				else if( key.equals( MODE))
				{
					return ELTConnectionUnknownException.this.mode_;
				}

				return null;
			}
		};
	}
}
