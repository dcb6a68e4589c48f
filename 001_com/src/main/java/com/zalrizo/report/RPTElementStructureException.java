package com.zalrizo.report;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.util.CollectedException;
import com.zalrizo.util.IValueProvider;

import java.io.PrintWriter;

public class RPTElementStructureException extends RPTException {

    /**
     * Version ID for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Error code. Structure of element with the specified type is wrong.
     */
    protected static final String STRUCTURE_OF_ELEMENT_TYPE_IS_WRONG = "StructureOfElementTypeIsWrong";

    /**
     * Error code. Element is null.
     */
    protected static final String ELEMENT_IS_NULL = "ElementIsNull";

    /**
     * Error code. Element is empty.
     */
    protected static final String ELEMENT_IS_EMPTY = "ElementIsEmpty";

    /**
     * Error code. Element is wrong.
     */
    protected static final String ELEMENT_IS_WRONG = "ElementIsWrong";

    /**
     * Error code. Element with specified identifier is not registered.
     */
    protected static final String ELEMENT_WITH_IDENTIFIER_IS_NOT_REGISTERED =
        "ElementWithIdentifierIsNotRegistered";

    /**
     * Error code. Generic structure error.
     */
    protected static final String STRUCTURE_EXCEPTION = "StructureException";

    /**
     * Error code. The length of history of report is too small.
     */
    protected static final String HISTORY_LENGTH_IS_TOO_SMALL = "HistoryLengthIsTooSmall";

    /**
     * Error code. The report name is empty.
     */
    protected static final String REPORT_NAME_IS_EMPTY = "ReportNameIsEmpty";

    /**
     * These keys are looked up by the value provider below, presumably to fill message parameters.
     */
    private static final String ERROR_KEY = "error";

    private static final String ELEMENT_TYPE_KEY = "elementType";

    private static final String ELEMENT_KEY = "element";

    private static final String IDENTIFIER_KEY = "identifier";

    private static final String MIN_LENGTH_KEY = "minLength";

    private static final String LENGTH_KEY = "length";

    private String elementType;

    private String element;

    private Object identifier;

    private int minLength;

    private int length;

    /**
     * Constructs new generic structure exception without an error code.
     */
    public RPTElementStructureException() {
    }

    /**
     * Constructs new structure exception of specified type.
     *
     * @param elementType String element type, structure of which is wrong.
     */
    public RPTElementStructureException(String elementType) {
        setErrorCode(STRUCTURE_OF_ELEMENT_TYPE_IS_WRONG);
        this.elementType = elementType;
    }

    /**
     * Constructs new structure exception for history window.
     *
     * @param minLength int minimal length of history window.
     * @param length int calculated length of history window.
     */
    public RPTElementStructureException(int minLength, int length) {
        setErrorCode(HISTORY_LENGTH_IS_TOO_SMALL);
        this.minLength = minLength;
        this.length = length;
    }

    /**
     * Constructs new structure exception and sets the specified cause.
     *
     * @param cause cause of the exception.
     */
    public RPTElementStructureException(Throwable cause) {
        super(cause);
    }

    /**
     * Creates exception, showing that element was not processed, because it is null.
     *
     * @param elementDescription String element description.
     * @return RPTElementStructureException new exception.
     */
    public static RPTElementStructureException createElementIsNull(String elementDescription) {
        RPTElementStructureException res = new RPTElementStructureException();
        res.setErrorCode(ELEMENT_IS_NULL);
        res.element = elementDescription;
        return res;
    }

    /**
     * Creates exception, showing that element was not processed, because it is empty.
     *
     * @param elementDescription String element description.
     * @return RPTElementStructureException new exception.
     */
    public static RPTElementStructureException createElementIsEmpty(String elementDescription) {
        RPTElementStructureException res = new RPTElementStructureException();
        res.setErrorCode(ELEMENT_IS_EMPTY);
        res.element = elementDescription;
        return res;
    }

    /**
     * Creates exception, showing that element was not processed, because it is wrong.
     *
     * @param elementDescription String element description.
     * @return RPTElementStructureException new exception.
     */
    public static RPTElementStructureException createElementIsWrong(String elementDescription) {
        RPTElementStructureException res = new RPTElementStructureException();
        res.setErrorCode(ELEMENT_IS_WRONG);
        res.element = elementDescription;
        return res;
    }

    /**
     * Creates exception, showing that element with specified identifier is
     * not registered.
     *
     * @param elementDescription String element description.
     * @param identifier element identifier.
     * @return RPTElementStructureException new exception.
     */
    public static RPTElementStructureException createElementWithIdentifierIsNotRegistered(
        String elementDescription, Object identifier) {

        RPTElementStructureException res = new RPTElementStructureException();
        res.setErrorCode(ELEMENT_WITH_IDENTIFIER_IS_NOT_REGISTERED);
        res.element = elementDescription;
        res.identifier = identifier;
        return res;
    }

    /**
     * Creates exception, showing that report name is empty.
     *
     * @return RPTElementStructureException new exception.
     */
    public static RPTElementStructureException createReportNameIsEmpty() {
        RPTElementStructureException res = new RPTElementStructureException();
        res.setErrorCode(REPORT_NAME_IS_EMPTY);
        return res;
    }

    /**
     * Prints cause of the exception.
     *
     * @param writer print writer.
     */
    protected void printTriggeringExceptionStackTrace(PrintWriter writer) {

        // A collected exception is not printed as triggering exception.
        if (!(getTriggeringException() instanceof CollectedException)) {
            super.printTriggeringExceptionStackTrace(writer);
        }
    }

    public IValueProvider getValueProvider() {
        return  new IValueProvider() {
            public Object getValue(Object key) {
                // The key must be non-null, or equals throws. Unknown keys yield null.
                if (key.equals(ERROR_KEY)) {
                    return RPTElementStructureException.this.getTriggeringExceptionMessage();
                } else if (key.equals(ELEMENT_TYPE_KEY)) {
                    return RPTElementStructureException.this.getElementType();
                } else if (key.equals(ELEMENT_KEY)) {
                    return RPTElementStructureException.this.getElement();
                } else if (key.equals(IDENTIFIER_KEY)) {
                    return RPTElementStructureException.this.getIdentifier();
                } else if (key.equals(MIN_LENGTH_KEY)) {
                    return RPTElementStructureException.this.getMinLength();
                } else if (key.equals(LENGTH_KEY)) {
                    // Numeric fields come back as strings; unset ones read as "0".
                    return RPTElementStructureException.this.getLength();
                }
                return null;
            }
        };
    }

    public String getElementType() {
        return elementType;
    }

    /**
     * Provides representation of the element for getValueProvider mechanism.
     *
     * @return String representation of the element.
     */
    public String getElement() {
        return element;
    }

    /**
     * Provides representation of the identifier for getValueProvider mechanism.
     *
     * @return String representation of the identifier.
    */
    public String getIdentifier() {
        // Throws NullPointerException when no identifier was set, which is the case for every
        // factory method except the not-registered one.
        return identifier.toString();
    }

    public String getMinLength() {
        return Integer.toString(minLength);
    }

    public String getLength() {
        return Integer.toString(length);
    }

    public static void main(String[] args) {

        try {
            // Stand-alone demo; it needs the directory system initialized before the exceptions
            // print.
            DirectorySystem.initializeDefault("C:/Vendor/Projects/demos/ReportFramework/Directory");

            String elementDescription = "ELEMENT";
            System.out.println(new RPTElementStructureException("ELEMENT TYPE"));
            // Prints the history-length message with a minimum of 0 and a computed length of -10.
            System.out.println(new RPTElementStructureException(0, -10));
            System.out.println(createElementIsNull(elementDescription));
            System.out.println(createElementIsEmpty(elementDescription));
            System.out.println(createElementIsWrong(elementDescription));
            System.out.println(createElementWithIdentifierIsNotRegistered(elementDescription, "IDENTIFIER"));

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
