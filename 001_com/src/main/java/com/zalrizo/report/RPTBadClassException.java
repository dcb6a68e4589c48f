package com.zalrizo.report;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.util.IValueProvider;

/**
 * This exception means that element creation procedure has found that 
 * there is an object with the specified ID in the directory and this 
 * object is not an instance of the expected class.
 *
 */
public class RPTBadClassException extends RPTException {

    private static final long serialVersionUID = 1L;
    
    /**
     * This error means that the found object is not an instance of the expected class
     */
    protected static final String IT_IS_NOT_AN_INSTANCE = "ItIsNotAnInstance";


    private static final String expectedClassKey = "expectedClass";
    private static final String receivedClassKey = "receivedClass";

    /**
     * This field will be set only if the {@link #IT_IS_NOT_AN_INSTANCE} error has occurred.
     */
    protected String expectedClass_;

    /**
     * This field will be set only if the {@link #IT_IS_NOT_AN_INSTANCE} error has occurred.
     */
    protected String recivedClass_;
    
    /**
     * Constructs an exception caused by the specified exception
     * 
     * @param ex
     *            triggering exception
     */
    public RPTBadClassException (Throwable ex) {
        // Wrapping constructor leaves both class fields null, so the "expectedClass" and
        // "receivedClass" keys resolve to null.
        super (ex);
    }
    
    /**
     * Constructs an exception with the
     * {@link #IT_IS_NOT_AN_INSTANCE} error code.
     * 
     * @param expectedClass
     * 	      the expected class.
     * @param recivedClass
     *        the received class.
     */
    public RPTBadClassException (String expectedClass, String recivedClass) {
        // The class names are kept as given; null is accepted and later served as null through the
        // provider.
        setErrorCode (IT_IS_NOT_AN_INSTANCE);
                
        expectedClass_ = expectedClass;
        recivedClass_ = recivedClass;        
    }
    
    /**
     * Anonymous provider reads the getters at lookup time, so it reflects the exception's current
     * fields.
     */
    protected IValueProvider getValueProvider () {
        IValueProvider valueProvider = new IValueProvider () {
            public Object getValue (Object key) {
                // Each key maps to a message parameter; any other key, including a misspelt one,
                // yields null.
                if (key.equals("error"))
                    return getTriggeringExceptionMessage();
                
                if (key.equals(expectedClassKey))
                    return getExpectedClass();
                
                if (key.equals(receivedClassKey))
                    return getRecivedClass();

                return null;
            }
        };
        return valueProvider;
    }
    
    public String getExpectedClass() {
        return expectedClass_;
    }
    
    public String getRecivedClass() {
        return recivedClass_;
    }
    
    /**
     * Prints three variants; the directory must be initialized first, since the messages are
     * resolved through it.
     */
    public static void main (String[] args) {
        try {
            DirectorySystem.initializeDefault (
                    "C:/ExampleCorp/Projects/demos/ReportFramework/Directory");
            
            System.out.println (new RPTBadClassException (
                    new Exception ("This is error!")));
            System.out.println (new RPTBadClassException (new Exception ()));
            System.out.println (new RPTBadClassException ("Class1", "Class2"));
        } catch (Exception ex) {
            ex.printStackTrace ();
        }
    }
}
