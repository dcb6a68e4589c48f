package com.zalrizo.report.specconverters;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.report.RPTException;
import com.zalrizo.util.IValueProvider;

/**
 * Conversion failure identified by an error code. The fields each factory sets feed the message
 * placeholders through getValueProvider.
 */
public class RPTCannotConvertSpecException extends RPTException {

    /**
     * Constructs the exception
     */
    protected RPTCannotConvertSpecException() {
        super();
    }

    /**
     * Constructs the exception
     * @param notRegisteredElementType a type of the element that is not registered 
     */
    public RPTCannotConvertSpecException(String notRegisteredElementType) {
        // Only this constructor sets the element type. The error code is fixed to
        // ElementTypeIsNotRegistered.
        super();
        setErrorCode(ELEMENT_TYPE_IS_NOT_REGISTERED);
        this.notRegisteredElementType_ = notRegisteredElementType;
    }
    
    /**
     * Constructs the exception with the <code>cause</code>
     * @param cause a root cause of the exception
     */
    public RPTCannotConvertSpecException(Throwable cause) {
        // This constructor sets no error code, so the message comes from the cause alone.
        super(cause);
    }
    
    private static final long serialVersionUID = 1L;
    
    protected static final String CONVERTER_NOT_REGISTERED = "ConverterNotRegistered";
    protected static final String ATTEMPT_TO_CONVERT_UNEXPECTED_SPEC = "AttemptToConvertUnexpectedSpec";
    protected static final String ELEMENT_TYPE_IS_NOT_REGISTERED = "ElementTypeIsNotRegistered";
    protected static final String STRING_IS_NULL = "StringIsNull";
    protected static final String STRING_CANNOT_BE_CONVERTED = "StringCannotBeConverted";
    protected static final String UNKNOWN_SPECIFICATION_TYPE = "UnknownSpecificationType";
    protected static final String IT_IS_NOT_APPROPRIATE_INSTANCE = "ItIsNotAppropriateInstance";
    
    private static final String specClassKey = "specClass";
    private static final String expectedSpecKey = "expectedSpec";
    private static final String receivedSpecKey = "receivedSpec";
    private static final String elementTypeKey = "elementType";
    private static final String badDataKey = "badData";
    
    /**
     * Creates a <code>RPTCannotConvertSpecException</code> with the errorCode 
     * '<code>ConverterNotRegistered"</code> with the given <code>specClass</code>
     * @param specClass a spec class for which converter was not registered
     * @return a <code>RPTCannotConvertSpecException</code>
     */
    public static RPTCannotConvertSpecException createConverterNotRegisteredException(Object specClass) {
        RPTCannotConvertSpecException e = new RPTCannotConvertSpecException();
        e.setErrorCode(CONVERTER_NOT_REGISTERED);
        e.specClass_ = specClass;
        return e;
    }
    
    /**
     * Creates a <code>RPTCannotConvertSpecException</code> with the errorCode 
     * '<code>StringIsNull"</code>
     * @return a <code>RPTCannotConvertSpecException</code>
     */
    public static RPTCannotConvertSpecException createStringIsNull() {
        RPTCannotConvertSpecException e = new RPTCannotConvertSpecException();
        e.setErrorCode(STRING_IS_NULL);
        return e;
    }
    
    /**
     * Creates a <code>RPTCannotConvertSpecException</code> with the errorCode 
     * '<code>StringCannotBeConverted</code>'
     * @param badData a bad data that cannot be converted to a spec object
     * @return a <code>RPTCannotConvertSpecException</code>
     */
    public static RPTCannotConvertSpecException createStringCannotBeConverted(String badData) {
        RPTCannotConvertSpecException e = new RPTCannotConvertSpecException();
        e.setErrorCode(STRING_CANNOT_BE_CONVERTED);
        e.badData_ = badData;
        return e;
    }

    /**
     * Creates a <code>RPTCannotConvertSpecException</code> with the errorCode 
     * '<code>StringCannotBeConverted</code>' and an root exception
     * @param badData a bad data that cannot be converted to a spec object
     * @param cause a root exception of the exception
     * @return a <code>RPTCannotConvertSpecException</code>
     */
    public static RPTCannotConvertSpecException createStringCannotBeConverted(String badData, Throwable cause) {
        RPTCannotConvertSpecException e = new RPTCannotConvertSpecException(cause);
        e.setErrorCode(STRING_CANNOT_BE_CONVERTED);
        e.badData_ = badData;
        return e;
    }

    /**
     * Creates a <code>RPTCannotConvertSpecException</code> with the errorCode 
     * '<code>UnknownSpecificationType</code>'
     * @return a <code>RPTCannotConvertSpecException</code>
     */
    public static RPTCannotConvertSpecException createUnknownSpecificationType() {
        RPTCannotConvertSpecException e = new RPTCannotConvertSpecException();
        e.setErrorCode(UNKNOWN_SPECIFICATION_TYPE);
        return e;
    }


    /**
     * Resolves message placeholders by key. "error" gives the triggering exception's message.
     * Unknown keys give null, and a null key throws NullPointerException.
     */
    protected IValueProvider getValueProvider() {
        return new IValueProvider() {
            public Object getValue(Object valueName) {
                if (valueName.equals(expectedSpecKey)) {
                    return getExpectedSpec();
                }
                if (valueName.equals(receivedSpecKey)) {
                    return getReceivedSpec();
                }
                if (valueName.equals(specClassKey)) {
                    return getSpecClass();
                }
                if (valueName.equals(elementTypeKey)) {
                    return getNotRegisteredElementType();
                }
                if (valueName.equals(badDataKey)) {
                    return getBadData();
                }
                if (valueName.equals("error")) {
                    return getTriggeringExceptionMessage();
                }
                return null;
            }
        };
    }

    /**
     * Nothing shown here sets the expected or received spec, so those two placeholders stay null
     * unless a subclass assigns them.
     */
    protected Object expectedSpec_;
    protected Object receivedSpec_;
    protected Object specClass_;
    protected String notRegisteredElementType_;
    protected String badData_;
    
    /**
     * Returns a spec class ( in the <code>createConverterNotRegisteredException</code> case)
     * @return a spec class
     */
    public Object getSpecClass() {
        return specClass_;
    }


    /**
     * Returns an expected spec
     * @return an expected spec
     */
    public Object getExpectedSpec() {
        return expectedSpec_;
    }

    /**
     * Returns a received spec
     * @return a received spec 
     */
    public Object getReceivedSpec() {
        return receivedSpec_;
    }
    
    /**
     * Returns an element type that is not registered
     * @return an element type that is not registered
     */
    public String getNotRegisteredElementType() {
        return notRegisteredElementType_;
    }
    
    /**
     * Returns a bad data that cannot be converted to the spec object
     * @return a bad data
     */
    public String getBadData() {
        return badData_;
    }

    /**
     * Prints one instance of each error kind to show the rendered messages. It needs the directory
     * system initialized at the fixed path first.
     */
    public static void main(String[] args) {
        try {
            DirectorySystem.initializeDefault("C:/Acme/Projects/demos/ReportFramework/Directory");
            System.out.println(new RPTCannotConvertSpecException("TestElement"));
            System.out.println(createConverterNotRegisteredException("SPEC CLASS"));
            System.out.println(createStringIsNull()); 
            System.out.println(createStringCannotBeConverted("Wrong string"));
            System.out.println(createStringCannotBeConverted("Wrong string",  new Exception("Reason")));
            System.out.println(new RPTCannotConvertSpecException(new Exception("Reason")));
            System.out.println(new RPTCannotConvertSpecException(new Exception()));
        }
        catch (Exception e) {
            System.err.println(e);
        }
    }

}
