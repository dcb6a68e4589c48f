package com.zalrizo.recorddata;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

/**
 * Base class for name converters factories.
 */
public abstract class RDAbstractNameConverterFactory implements IRDNameConverterFactory {

    @Override
    public IRDNameConverter createNameConverter(XMLData config) {
        // Both attributes are optional; a null class name selects the default converter.
        String nameConverterParam = config.getAttributeStringValue("nameConverterParam", null);
        String nameConverterImpl = config.getAttributeStringValue("nameConverterImplementationClass", null);
        return createNameConverter(nameConverterImpl, nameConverterParam);
    }
    
    protected IRDNameConverter createNameConverter(String nameConverterImpl, String paramConv) {
        return createNameConverterImpl(nameConverterImpl, paramConv);
    }

    /**
     * The class is given the parameter through a String constructor when there is one, else built
     * through its no-arg constructor; if nothing was built, the default is used, so the result is
     * never null.
     */
    protected IRDNameConverter createNameConverterImpl(String implClassName, String converterParam) { 
        IRDNameConverter conv = null;
        if (implClassName != null) {
            if (converterParam != null) {
                GlobalSystem.getLogFacility().debug().write(getLogSource(), new Object[]{"Creating name converter ", implClassName, " with param <", converterParam, ">"});
                conv = (IRDNameConverter)UtilityFunctions.instantiateObject(implClassName, new Class[]{String.class} , new Object[]{converterParam});
            }
            else {
                GlobalSystem.getLogFacility().debug().write(getLogSource(), new Object[]{"Creating name converter ", implClassName, " without any param"});
                conv = (IRDNameConverter)UtilityFunctions.instantiateObject(implClassName);
            }
        }
        //use default implementation
        if (conv == null) {
            GlobalSystem.getLogFacility().debug().write(getLogSource(), new Object[]{"Creating default name converter "});
            conv = createDefaultNameConverter();
        }
        GlobalSystem.getLogFacility().debug().write(getLogSource(), new Object[]{"Created name converter ", conv});
        return conv;
    }
    
    /**
     * Instantiates a default name converter. Used when none was specified in configuration. 
     * @return an instance of default name converter, never <code>null</code>.
     */
    protected abstract IRDNameConverter createDefaultNameConverter();
    
    /**
     * The source object to be used for logging messages. Could be "this" or a string.
     * @return a source object suitable for use with log facility.
     */
    protected abstract Object getLogSource();    
}
