/*
 * Describes message-processing failures as an engine exception whose error code names the failure
 * kind, with its details kept in fields. Constructors cover the general, typed and
 * protocol-validation cases. Static factories cover creation, format conversion, protocol mismatch
 * and buffer I/O failures, starting from the protected no-argument constructor and setting the
 * code with setErrorCode. getValueProvider returns the details under short keys, and anything the
 * chosen kind leaves unset reads back as null.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.engine.ELTEngineException;
import com.zalrizo.util.IValueProvider;

/** The <code>ELTInvalidMessageException</code> captures and describes physical and logical errors for
 *  Message processing
 *
 */
public class ELTInvalidMessageException extends ELTEngineException {
    private static final long serialVersionUID = 1L;
    
    /**
     * Error codes passed to the superclass or to setErrorCode; they decide which of the fields
     * below carry meaning.
     */
    protected static final String GENERAL_MESSAGE_ERROR           = "GeneralMessageError";
    protected static final String GENERAL_MESSAGE_CREATE_ERROR    = "GeneralMessageCreateError";
    protected static final String GENERAL_MESSAGE_TYPE_ERROR      = "GeneralMessageErrorWithType";
    protected static final String MESSAGE_FORMAT_CONVERSION_ERROR = "MessageFormatConversionError";
    protected static final String MESSAGE_BUFFER_IO_ERROR         = "MessageBufferIOError";
    protected static final String MESSAGE_PROTOCOL_VALIDAITON_ERROR  = "MessageProtocolValidationError";
    protected static final String PROTOCOL_MISMATCH_ERROR         = "ProtocolMismatchError";

    /**
     * Keys accepted by the provider from getValueProvider, one per field below.
     */
    protected static final String NAME         = "name";
    protected static final String TYPE         = "type";
    protected static final String MSG          = "msg";
    protected static final String FORMAT       = "format";
    protected static final String EXCEPTION    = "exception";
    protected static final String PROTOCOL     = "protocol";
    protected static final String EXPECTED_PROTOCOL = "expectedProtocol";
    protected static final String VALIDATION_ERROR  = "validationError";

    protected String connectionName_;
    protected String msgType_;
    protected ELTMessage msg_;
    protected String format_;
    protected String protocol_;
    protected String expectedProtocol_;
    protected Exception triggeringException_;
    protected String validationError_;

    /**
     * Starting point for the static factories, which fill in the code and fields afterwards.
     */
    protected ELTInvalidMessageException() {}

    public ELTInvalidMessageException(String connectionName) {
        super(GENERAL_MESSAGE_ERROR);
        connectionName_ = connectionName;
    }

    public ELTInvalidMessageException(String connectionName, String msgType) {
        super( GENERAL_MESSAGE_TYPE_ERROR);
        connectionName_ = connectionName;
        msgType_ = msgType;
    }

    /**
     * Used when a message fails validation against a protocol; the reason text is read back under
     * the validationError key.
     */
    public ELTInvalidMessageException(String connectionName, String msgType, String protocol,
            String validationError) {
        super( MESSAGE_PROTOCOL_VALIDAITON_ERROR);
        connectionName_ = connectionName;
        msgType_ = msgType;
        protocol_ = protocol;
        validationError_ = validationError;
    }

    static public ELTInvalidMessageException createMessageCreateException(String connectionName, Object msgType, Exception e) {
        ELTInvalidMessageException obj = new ELTInvalidMessageException();
        obj.setErrorCode( GENERAL_MESSAGE_CREATE_ERROR);
        obj.connectionName_ = connectionName;
        // The type's text is stored in validationError_, so it is read back with the
        // validationError key, not type. A null msgType throws NullPointerException here.
        obj.validationError_ = msgType.toString();
        obj.triggeringException_ = e;
        return obj;
    }

    static public ELTInvalidMessageException createFormatConversionException(String connectionName, String format, ELTMessage msg) {
        ELTInvalidMessageException obj = new ELTInvalidMessageException();
        obj.setErrorCode( MESSAGE_FORMAT_CONVERSION_ERROR);
        obj.connectionName_ = connectionName;
        obj.msg_ = msg;
        obj.format_ = format;
        return obj;
    }
    static public ELTInvalidMessageException createFormatConversionException(String validationError) {
        ELTInvalidMessageException obj = new ELTInvalidMessageException();
        obj.validationError_ = validationError;
        return obj;
    }

    static public ELTInvalidMessageException createProtocolMismatchException(String connectionName, ELTMessage msg, String expectedProtocol) {
        ELTInvalidMessageException obj = new ELTInvalidMessageException();
        obj.setErrorCode( PROTOCOL_MISMATCH_ERROR);
        obj.connectionName_ = connectionName;
        obj.msg_ = msg;
        obj.expectedProtocol_ = expectedProtocol;
        // The actual protocol comes from the message itself, so msg must not be null. Actual and
        // expected protocols are then read back under the protocol and expectedProtocol keys.
        obj.protocol_ = msg.protocolVersion();
        return obj;
    }

    static public ELTInvalidMessageException createIOBufferException(String connectionName, ELTMessage msg, Exception e) {
        ELTInvalidMessageException obj = new ELTInvalidMessageException();
        obj.setErrorCode( MESSAGE_BUFFER_IO_ERROR);
        obj.connectionName_ = connectionName;
        obj.msg_ = msg;
        obj.triggeringException_ = e;
        return obj;
    }

    /**
     * Each call builds a new provider over the live fields, and a null key throws
     * NullPointerException at the first equals.
     */
    public IValueProvider getValueProvider() {
        return new IValueProvider() {
              public Object getValue(Object key) {
                  if ( key.equals( NAME)) {
                      return connectionName_;
                  } else if( key.equals( TYPE)) {
                      return msgType_;
                  } else if( key.equals( MSG)) {
                      return msg_;
                  } else if( key.equals( FORMAT)) {
                      return format_;
                  } else if( key.equals( EXCEPTION)) {
                      return triggeringException_;
                  } else if( key.equals( PROTOCOL)) {
                      return protocol_;
                  } else if( key.equals( EXPECTED_PROTOCOL)) {
                      return expectedProtocol_;
                  } else if( key.equals( VALIDATION_ERROR)) {
                      return validationError_;
                  }
                  // Unknown keys give null.
                  return null;
            }
        };
    }
}
