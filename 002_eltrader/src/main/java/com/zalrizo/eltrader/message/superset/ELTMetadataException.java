/*
 * Reports a failure to load or save a metadata resource, passing the type "LoadingError" or
 * "SavingError" to the base exception and keeping the resource name. The static factories choose
 * the type. The inner value provider answers the "resourceName" key with the stored name and any
 * other key with null.
 */
package com.zalrizo.eltrader.message.superset;

import com.zalrizo.eltrader.engine.ELTEngineException;
import com.zalrizo.util.IValueProvider;

public class ELTMetadataException extends ELTEngineException {
    private static final long serialVersionUID = 1L;

    private static final String LOADING_ERROR = "LoadingError";
    private static final String SAVING_ERROR  = "SavingError";

    protected static final String RESOURCE_NAME = "resourceName";

    protected String resourceName_;
    protected IValueProvider valueProvider_ = new ValueProvider();

    /**
     * The second argument is stored as the resource name, not passed on as the exception message.
     */
    protected ELTMetadataException(String type, String message) {
        super(type);
        setResourceName(message);
    }

    public ELTMetadataException(String type, String message, Throwable cause) {
        super(type, cause);
        setResourceName(message);
    }

    public static ELTMetadataException createLoadingError(String loadedResourceName) {
        return new ELTMetadataException(LOADING_ERROR, loadedResourceName);
    }

    public static ELTMetadataException createLoadingError(String loadedResourceName, Throwable cause) {
        return new ELTMetadataException(LOADING_ERROR, loadedResourceName, cause);
    }

    public static ELTMetadataException createSavingError(String saveResourceName, Throwable cause) {
        return new ELTMetadataException(SAVING_ERROR, saveResourceName, cause);
    }

    protected void setResourceName(String value) {
        resourceName_ = value;
    }

    protected IValueProvider getValueProvider() {
        return valueProvider_;
    }

    protected String getResourceName() {
        return resourceName_;
    }

    /**
     * Reads resourceName_ at call time, so a later setResourceName is reflected in what it
     * returns.
     */
    private class ValueProvider implements IValueProvider {
        public Object getValue(Object key) {
            return key.equals(RESOURCE_NAME) ? getResourceName() : null;
        }
    }

}
