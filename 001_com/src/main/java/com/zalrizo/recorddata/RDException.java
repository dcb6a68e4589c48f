/*
 * Builds record-data exceptions whose messages are looked up by key through a resource provider
 * loaded once for the class, with placeholder values supplied by the exception itself. Every
 * constructor is protected, so instances come from the two factory methods or from subclasses. The
 * factories pass a message key as the message, and for a missing named facility they also store
 * the name that getValueProvider later returns for the "name" placeholder.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.CheckedResourceMessageProvider;
import com.zalrizo.util.ExceptionBase;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IStringResourceProvider;
import com.zalrizo.util.IValueProvider;

import java.io.FileNotFoundException;

public class RDException
    extends ExceptionBase
{
    private static final long serialVersionUID = 1L;

    public static final String FACILITY_IS_NOT_FOUND = "FacilityIsNotFound";
    public static final String DEFAULT_FACILITY_IS_NOT_FOUND = "DefaultFacilityIsNotFound";

    public final static String NAME = "name";

    private String facilityName = null;

    /**
     * Has no body; calling it only forces class initialization, which runs the static block that
     * loads the message provider.
     */
    public static void initialize()
    {
    }

    protected static IStringResourceProvider MessageProvider_;
    /**
     * If the class's resource file is missing, falls back to the provider's no-argument form and
     * logs the FileNotFoundException rather than failing class loading.
     */
    static
    {
        try
        {
            MessageProvider_ = new CheckedResourceMessageProvider(RDException.class);
        }
        catch (FileNotFoundException ex)
        {
            MessageProvider_ = new CheckedResourceMessageProvider();
            GlobalSystem.getLogFacility().error().write(ex);
        }
    }

    protected RDException()
    {
        super();
    }

    protected RDException(
            String message)
    {
        super(message);
    }

    protected RDException(
        String message,
        Throwable cause)
    {
        super(message,
              cause);
    }

    protected RDException(
        Throwable cause)
    {
        super(cause);
    }

    /**
     * Supplies the facility name for the message placeholder {@value #NAME}.
     */
    @Override
    protected IValueProvider<String, Object> getValueProvider()
    {
        return new IValueProvider<String, Object>()
                {

                    @Override
                    public Object getValue(String aKey)
                    {
                        // Only the "name" key resolves; every other placeholder key yields null,
                        // as does "name" on exceptions created without a facility name.
                        if (NAME.equals(aKey))
                        {
                            return facilityName;
                        }
                        return null;
                    }
                };
    }

    @Override
    protected IStringResourceProvider getMessageProvider()
    {
        return MessageProvider_;
    }

    /**
     * Creates an exception reporting that the named facility was not found.
     */
    public static RDException createFacilityIsNotFoundException(String facilityName)
    {
        RDException ex = new RDException(FACILITY_IS_NOT_FOUND);
        ex.facilityName = facilityName;
        return ex;
    }

    /**
     * Creates an exception reporting that the default facility was not found.
     */
    public static RDException createDefaultFacilityIsNotFoundException()
    {
        return new RDException(DEFAULT_FACILITY_IS_NOT_FOUND);
    }
}
