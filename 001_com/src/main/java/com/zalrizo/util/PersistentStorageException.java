/*
 * Persistence failure exception that carries an optional info string and an optional triggering
 * exception. Its message is rendered from a template whose placeholders are filled by
 * getValueProvider.
 */
package com.zalrizo.util;

public class PersistentStorageException extends ExceptionBase
{    
    public PersistentStorageException( String info, Exception triggeringException )
    {
	    super( GENERAL_PERSITENCE_ERROR, triggeringException );
		this.info = info;
    }
    
    public PersistentStorageException( Exception triggeringException )
    {
	    // Resolves to the (String, Exception) constructor, so the info text becomes the error code
	    // string itself.
	    this( GENERAL_PERSITENCE_ERROR, triggeringException );
    }
    
    public PersistentStorageException() 
    {
        // The cast selects the String constructor over the Exception one, leaving info null.
        this( (String)null );
    }
    
    public PersistentStorageException( String info )
    {
        super( GENERAL_PERSITENCE_ERROR );
		this.info = info;
    }
    
    protected IStringResourceProvider getMessageProvider() 
    {
		// The message includes the exception placeholder only when a triggering exception was
		// supplied.
		return getTriggeringException() == null ? MESSAGE_PROVIDER : MESSAGE_PROVIDER_WITH_EXCEPTION;
    }
    
    public IValueProvider getValueProvider()
    {
        return new IValueProvider() {
			public Object getValue(Object key) {
				// Answers the two template placeholder keys; any other key yields null.
				if (key.equals(EXTRA_INFO))
					return PersistentStorageException.this.info;
				else if (key.equals(EXCEPTION))
				    return getTriggeringException();
				else
		            return null;
			}
        };
    }
    
    protected static final String GENERAL_PERSITENCE_ERROR = "GeneralPersistenceError";
    
	protected static final String EXTRA_INFO = "info";

	protected static final String EXCEPTION = "exception";
	
	private static final String MESSAGE_TEMPLATE =
		"General persistent storage exception has occurred: "
		+ "$("
		+ EXTRA_INFO
		+ ")."
		;  

	/**
	 * Extends the base template, so both messages share the same info text.
	 */
	private static final String MESSAGE_TEMPLATE_WITH_EXCEPTION =
		MESSAGE_TEMPLATE + " Exception: $(" + EXCEPTION + ")";


	private static final IStringResourceProvider MESSAGE_PROVIDER =
		new SimpleMessageProvider(MESSAGE_TEMPLATE);

	private static final IStringResourceProvider MESSAGE_PROVIDER_WITH_EXCEPTION =
		new SimpleMessageProvider(MESSAGE_TEMPLATE_WITH_EXCEPTION);
	
	private String info;

    private static final long serialVersionUID = 1L;

	
    
}
