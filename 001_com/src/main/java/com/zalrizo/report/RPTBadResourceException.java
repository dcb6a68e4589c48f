package com.zalrizo.report;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.util.IValueProvider;

/**
 * This exception represents problems with getting resources like icons,
 * skins etc.
 *
 */
public class RPTBadResourceException extends RPTException {

    private static final long serialVersionUID = 1L;

	/**
     * This error means that specified resource can't be loaded.
     */
    protected static final String RESOURCE_NOT_FOUND = "ResourceNotFound";

    private static final String pathKey = "path";
    private static final String errorKey = "error";
    
    /**
     * This field will be set only if the {@link #RESOURCE_NOT_FOUND} error has occurred.
     */
    protected String notFoundPath_;
    
    /**
     * Constructs an exception with the
     * {@link #RESOURCE_NOT_FOUND} error code.
     * 
     * @param notFoundPath
     *            path of missing resource
     */
    public RPTBadResourceException (String notFoundPath) {
        setErrorCode (RESOURCE_NOT_FOUND);
                
        notFoundPath_ = notFoundPath;
    }
        
    /**
     * Constructs an exception caused by the specified exception
     * 
     * @param ex
     *            triggering exception
     */
    public RPTBadResourceException (Throwable ex) {
        // A wrapped cause leaves notFoundPath_ null, so the "path" key then resolves to "null".
        super (ex);
    }
    
    /**
     * Keys other than "error" and "path" give null.
     */
    public IValueProvider getValueProvider () {
        IValueProvider valueProvider = new IValueProvider () {
            public Object getValue (Object key) {
                if (key.equals(errorKey))
                    return getTriggeringExceptionMessage();
                
                // Concatenating with "" turns a null path into the text "null" rather than
                // returning null.
                if (key.equals(pathKey))
                    return "" + getNotFoundPath();

                return null;
            }
        };
        return valueProvider;
    }
    
    /**
     * Gets path to missing resource
     *
     * @return path
     */
    public String getNotFoundPath() {
        return notFoundPath_;
    }
    
    /**
     * The directory is initialized before any message is built; failures are only printed.
     */
    public static void main (String[] args) {
        try {
            DirectorySystem.initializeDefault (
                    "C:\\ExampleCorp\\Projects\\demos\\ReportFramework\\Directory");
            
            System.out.println (new RPTBadResourceException (
                    "test/not/found.path"));
            System.out.println (new RPTBadResourceException (
                    new Exception ("Not found because ...")));
        } catch (Exception ex) {
            System.err.println (ex);
        }
    }
}
