package com.zalrizo.util;

import com.zalrizo.util.data.DataUtils;
import com.zalrizo.util.text.TextFormatter;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.annotation.Nonnull;

/**
 * Implements the functionality, which allows to create exceptions whose
 * messages will be read from an {@link IStringResourceProvider}
 */
public abstract class ExceptionBase extends java.lang.Exception {
    /**
     * Constructor for the base class of the exception set
     */
    public ExceptionBase() {
        // Delegates with a null error code, so the message key is just the class name.
        this((String) null);
    }

    /**
     * Constructor for the base class with an explicitly stated error code
     *
     * @param errorCode The error code
     */
    public ExceptionBase(String errorCode) {
        super();
        // The message key is derived here, so getMessage always has a key even when the code is
        // null.
        setErrorCode(errorCode);
    }

    /**
     * Constructor for the base class with an explicitly stated error code and
     * the nested exception, which triggered the current exception
     *
     * @param errorCode          The error code
     * @param triggeringException The exception triggering the current exception
     */
    public ExceptionBase(String errorCode, @Nonnull Throwable triggeringException) {
        super(triggeringException);
        // A null cause is only reported when code checking is on; construction still succeeds.
        if (RunningProfile.isCodeChecked() && triggeringException == null) {
            GlobalSystem.getLogFacility().error().write(new Exception("Triggering exception should not be null, please check the exception creation routine."));
        }
        setErrorCode(errorCode);
    }

    /**
     * Constructor for the base class with the nested exception, which triggered
     * the current exception
     *
     * @param triggeringException The exception triggering the current exception
     */
    public ExceptionBase(@Nonnull Throwable triggeringException) {
        this((String) null, triggeringException);
    }

    /**
     * Implements the generation of the message key
     *
     * @param errorCode The error code
     * @return The message key
     */
    protected String generateMessageKey(String errorCode) {
        // With class "a.B" and code "E1" the key is "a.B.E1"; a null code leaves "a.B".
        String msgKey = getClass().getName();
        if (errorCode != null) {
            msgKey += "." + errorCode;
        }

        return msgKey;
    }

    /**
     * Extracts the {@link IStringResourceProvider} from which the message
     * might be extracted
     *
     * @return The {@link IStringResourceProvider}
     */
    protected abstract IStringResourceProvider getMessageProvider();

    /**
     * Extracts the {@link IValueProvider}, whose property values might be used
     * as inputs for forming the exception message
     *
     * @return The {@link IValueProvider object}
     */
    protected IValueProvider<String, Object> getValueProvider() {
        return null;
    }

    /**
     * Generates the message associated with the current exception
     *
     * @return The message associated with the current exception
     */
    @Override
    public String getMessage() {
        String msg = null;
        try {

            if (null != messageKey) {
                // A provider set on this exception takes precedence over the subclass's default
                // provider.
                IStringResourceProvider messSrc =
                        getLocalMessageProvider() != null ? getLocalMessageProvider() : getMessageProvider();
                msg = messSrc.getStringResource(messageKey);
            }

            // A missing key or missing resource yields a placeholder text instead of null.
            if (msg == null) {
                msg = "No error message available for the message key: "
                        + messageKey;
            } else {
                IValueProvider<String, Object> vp = getValueProvider();
                if (vp != null) {
                    // Placeholders are filled only when a subclass supplies a value provider.
                    msg = new TextFormatter().format(msg, vp);
                }
            }
        } catch (Throwable e) {
            // Any failure while looking up or formatting is swallowed, since getMessage is called
            // from logging and stack printing. A message already found is kept unformatted.
            if (msg == null) {
                msg = "Error message cannot be retrieved for the key: " + messageKey
                        + "; " + e.getMessage();
            }
        }

        return msg;
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        // Locking the writer keeps this trace and the cause's trace together when threads print to
        // the same writer.
        synchronized (s) {
            super.printStackTrace(s);
            printTriggeringExceptionStackTrace(s);
        }
    }

    @Override
    public void printStackTrace(PrintStream s) {
        synchronized (s) {
            // Routes through the PrintWriter overload so the cause is printed the same way;
            // autoflush pushes output to the stream.
            printStackTrace(new PrintWriter(s, true));
        }
    }

    @Override
    public void printStackTrace() {
        printStackTrace(System.err);
    }

    protected void printTriggeringExceptionStackTrace(PrintWriter s) {
        if (getTriggeringException() != null) {
            s.println("Triggered by exception: ");
            // SQL exceptions go through DataUtils so that their chained exceptions are printed
            // too.
            if (getTriggeringException() instanceof SQLException) {
                DataUtils.printStackTrace((SQLException) getTriggeringException(), s);
            } else {
                getTriggeringException().printStackTrace(s);
            }
        }
    }

    /**
     * @return The triggering exception
     */
    public Throwable getTriggeringException() {
        return getCause();
    }

    /**
     * @return The message descriving the triggering exception
     */
    public String getTriggeringExceptionMessage() {
        // Falls back to the cause's class name for an empty message, and to the text "null" when
        // there is no cause.
        return getTriggeringException() != null
                ? (getTriggeringException().getMessage() != null
                        && getTriggeringException().getMessage().length() > 0
                ? getTriggeringException().getMessage()
                : getTriggeringException().getClass().getName())
                : ("" + null);
    }

    /**
     * The error code
     */
    private String errorCode;
    /**
     * The message key
     */
    private String messageKey;
    /**
     * Provides the messages localized for and therefor specific to the current
     * exception object
     */
    private transient IStringResourceProvider localMessageProvider;
    /**
     * To ensure compatibility
     */
    private static final long serialVersionUID = 4675074171088686396L;

    /**
     * @return The error code
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Accesses the {@link IStringResourceProvider}, that provides the
     * messages localized for and therefor specific to the current exception
     * object
     *
     * @return The local message provider, or null, if none is set
     */
    public IStringResourceProvider getLocalMessageProvider() {
        return localMessageProvider;
    }

    /**
     * Sets the internal property, which specifies the
     * {@link IStringResourceProvider}, that provides the messages localized
     * for and therefor specific to the current exception object. The
     * provider is also passed on to a triggering {@link ExceptionBase}
     *
     * @param value The object, which provides the messages
     */
    public void setLocalMessageProvider(IStringResourceProvider value) {
        localMessageProvider = value;

        // The provider is pushed down the chain so nested ExceptionBase messages use the same
        // localization.
        if (getTriggeringException() instanceof ExceptionBase) {
            ((ExceptionBase) getTriggeringException()).setLocalMessageProvider(value);
        }
    }

    /**
     * Sets the error code, and at the same time the internal property, which
     * holds the message key that the exception will be built upon
     *
     * @param value The error code
     */
    protected void setErrorCode(String value) {
        errorCode = value;
        // Keeps the message key in step with the error code; subclasses may override
        // generateMessageKey.
        messageKey = generateMessageKey(errorCode);
    }
}
