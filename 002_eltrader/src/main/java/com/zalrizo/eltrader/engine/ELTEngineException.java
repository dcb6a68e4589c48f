/*
 * Base for engine exceptions whose messages come from one resource provider shared by all
 * instances. The static initializer loads the provider for this class, and if the resource file is
 * missing it falls back to a default provider and logs the error. The constructors are protected,
 * so only subclasses create instances.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.util.CheckedResourceMessageProvider;
import com.zalrizo.util.ExceptionBase;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IStringResourceProvider;

import java.io.FileNotFoundException;

public class ELTEngineException extends ExceptionBase {

    private static final long serialVersionUID = 7993438691278777629L;

    //-------------------------- Static Fields ----------------------------------------------------------------------//
	
	protected static IStringResourceProvider MessageProvider_;

	static {
		try {
			// Throws FileNotFoundException when this class's resource file cannot be found.
			MessageProvider_ =
				new CheckedResourceMessageProvider(ELTEngineException.class);
		} catch (FileNotFoundException ex) {
			MessageProvider_ =
				(IStringResourceProvider) new CheckedResourceMessageProvider();
			GlobalSystem.getLogFacility().error().write(ex);
		}
	}

	//-------------------------- PROTECTED CTORS --------------------------------------------------------------------//

    protected ELTEngineException() { super(); }

    protected ELTEngineException(String message) {
        super(message);
    }

    protected ELTEngineException(String message, Throwable cause) {
        super(message, cause);
    }

    protected ELTEngineException(Throwable cause) {
        super(cause);
    }

    //-------------------------- getMessageProvider() ---------------------------------------------------------------//
    
	protected IStringResourceProvider getMessageProvider() {
		// Every subclass gets this one shared provider unless it overrides the method.
		return MessageProvider_;
	}

	//-------------------------- initialize() -----------------------------------------------------------------------//

    public static void initialize() {
	}
}
