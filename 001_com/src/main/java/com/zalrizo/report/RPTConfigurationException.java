package com.zalrizo.report;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.util.IValueProvider;

/**
 * This exception represents problems with system configuration.
 *
 */
public class RPTConfigurationException extends RPTException {

    private static final long serialVersionUID = 1L;
	
	/**
     * This is a general error of configuration.
     */
    protected static final String UNKNOWN_ERROR = "UnknownError";

    /**
     * This error means that specified system is absent in the Directory
     */
    protected static final String SYSTEM_CONFIGURATION_NOT_FOUND =
        "SystemConfigurationNotFound";

    /**
     * This error means that report class can't be loaded by specified name as
     * a class.
     */
    protected static final String REPORT_CANNOT_BE_LOADED =
        "ReportCannotBeLoaded";

    /**
     * This error means that default report manager has not been found.
     */
    protected static final String DEFAULT_REPORT_MANAGER_NOT_FOUND =
        "DefaultReportManagerNotFound";

    /**
     * This error means that metadata with the specified name has not been
     * found in the {@link IRPTQueryMetaDataStorage metadata storage}
     */
    protected static final String UNKNOWN_META_DATA_NAME =
        "UnknownMetaDataName";

    /*
     * Value provider keys
     */
    private static final String elementKey = "element";
    private static final String systemKey = "system";
    private static final String errorKey = "error";
    private static final String metaDataKey = "metaData";

    /**
     * This field will be set only if the
     * {@link #SYSTEM_CONFIGURATION_NOT_FOUND} error has occurred.
     */
    protected String systemWithoutSpecification_;

    /**
     * This field will be set only if the {@link #UNKNOWN_META_DATA_NAME} error
     * has occurred.
     */
    protected String metaDataName_;

    /**
     * Constructs an exception with the
     * {@link #UNKNOWN_ERROR} error code.
     */
    public RPTConfigurationException () {
        // Default code for the no-argument form; factory methods overwrite it afterwards.
        setErrorCode (UNKNOWN_ERROR);
    }

    /**
     * Constructs an exception with the {@link #SYSTEM_CONFIGURATION_NOT_FOUND}
     * error code.
     *
     * @param systemWithoutSpecification
     *            the name of system without specification. The system with this
     *            name can be successfully found in the directory, but
     *            specification of this system can't.
     */
    public RPTConfigurationException (
        String systemWithoutSpecification) {
        // One string argument always means a missing system specification; it is not a general
        // message.
        setErrorCode (SYSTEM_CONFIGURATION_NOT_FOUND);
                
        systemWithoutSpecification_ = systemWithoutSpecification;
    }
    
    /**
     * Constructs an exception caused by the specified exception
     * 
     * @param ex
     *            triggering exception
     */
    public RPTConfigurationException (Throwable ex) {
        super (ex);
    }

    /**
     * Creates an exception with the {@link #DEFAULT_REPORT_MANAGER_NOT_FOUND}
     * error code.
     */
    public static RPTConfigurationException createDefaultReportManagerNotFound() {
        // Built through the no-argument constructor and then recoded, so there is no cause and no
        // system or metadata name.
        RPTConfigurationException exception = new RPTConfigurationException ();
        exception.setErrorCode (DEFAULT_REPORT_MANAGER_NOT_FOUND);
        return exception;
    }

    /**
     * Creates an exception with the {@link #REPORT_CANNOT_BE_LOADED} error
     * code.
     *
     * @param ex
     *            caused exception
     */
    public static RPTConfigurationException createReportCannotBeLoaded(
            Throwable ex) {
        // Keeps the cause, so the "error" key yields the cause's message while the code says the
        // report class could not load.
        RPTConfigurationException exception =
            new RPTConfigurationException (ex);
        exception.setErrorCode (REPORT_CANNOT_BE_LOADED);
        return exception;
    }

    /**
     * Creats an exception with the {@link #UNKNOWN_META_DATA_NAME} error code.
     *
     * @param metaDataName name of metadata that has not been found.
     */
    public static RPTConfigurationException createUnknownMetaDataName(
            String metaDataName) {
        // The name field is set directly because no constructor takes a metadata name.
        RPTConfigurationException exception = new RPTConfigurationException ();
        exception.setErrorCode (UNKNOWN_META_DATA_NAME);

        exception.metaDataName_ = metaDataName;

        return exception;
    }

    public IValueProvider getValueProvider () {
        IValueProvider valueProvider = new IValueProvider () {
            public Object getValue (Object key) {
                // Only the field matching the error code is set; the others resolve to null.
                // "element" has a key constant but no branch, so it also gives null.
                if (key.equals(systemKey))
                    return getSystemWithoutSpecification();
                else if (key.equals(errorKey))
                    return getTriggeringExceptionMessage();
                else if (key.equals(metaDataKey)) {
                    return getMetaDataName();
                }
                return null;
            }
        };
        return valueProvider;
    }

    /**
     * Gets name of the system which presents in directory and its specification
     * can't be loaded.
     */
    public String getSystemWithoutSpecification () {
        return systemWithoutSpecification_;
    }

    /**
     * Returns the name of metadata that has not been found in the metadata storage.
     *
     * @return metadata name or <code>null</code> if metadata has not been set.
     */
    public String getMetaDataName () {
        return metaDataName_;
    }

    /**
     * Needs an initialized directory before messages can be resolved; errors are printed, not
     * rethrown.
     */
    public static void main (String[] args) {
        try {
            DirectorySystem.initializeDefault (
                    "C:\\ExampleCorp\\Projects\\demos\\ReportFramework\\Directory");
            System.out.println (new RPTConfigurationException (
                    "SystemWithWrongConfig"));
            System.out.println (new RPTConfigurationException ());

            System.out.println (new RPTConfigurationException (
                    new Exception ("Test error")));
            System.out.println (createDefaultReportManagerNotFound());
        } catch (Exception ex) {
            System.err.println (ex);
        }
    }
}
