/*
 * Describes logon failures as an engine exception whose error code names the kind of failure, with
 * the details for that kind kept in fields. Two public constructors cover the reply-timeout and
 * wrong-sequence cases. Static factories build the other cases from the protected no-argument
 * constructor and set the code through setErrorCode. getValueProvider exposes the details under
 * short lowercase keys, and any field the chosen kind does not fill reads back as null.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.engine.ELTEngineException;
import com.zalrizo.util.IValueProvider;

/** The <code>ELTInvalidLogonException</code> captures and describes physical and logical errors for
 *  Logon action
 *
 */
public class ELTInvalidLogonException extends ELTEngineException {
	private static final long serialVersionUID = 1L;

	/**
	 * Error codes handed to the superclass; each constructor or factory picks exactly one of them.
	 */
	protected static final String REPLY_TIMEOUT         = "LogonReplyTimeout";
    protected static final String INCORRECT_SEQUENCE    = "IncorrectSequenceLogon";
    protected static final String ILLEGAL_EXTRA_INFO    = "IllegalExtraInfo";
    protected static final String NETWORK_PROBLEM       = "NetworkProblem";
    protected static final String CANNOT_CONNECT_WHILE_ON_HOLD = "CannotConnectWhileOnHold";

    /**
     * Keys understood by the provider from getValueProvider; each maps to one of the fields below.
     */
    protected static final String NAME        = "name";
    protected static final String RECEIVED_MSGTYPE    = "msgtype";
    protected static final String TIMEOUT     = "timeout";
    protected static final String RECEIVED_SEQUENCE    = "recseq";
    protected static final String EXPECTED_SEQUENCE   = "expseq";
    protected static final String EXTRA_INFO  = "extrainfo";
    protected static final String EXCEPTION   = "exception";
    protected static final String HOLD_REASON = "holdReason";

    protected String connectionName_;
    protected String messageType_;
    /**
     * Numbers are stored as text via String.valueOf, so a timeout of 30 is kept as "30".
     */
    protected String timeout_;
    protected String receivedSeq_;
    protected String expectedSeq_;
    protected Object extraInfo_;
    protected Exception triggeringException_;
    protected String holdReason_;

    /**
     * The static factories start from this and then set the error code and fields themselves.
     */
    protected ELTInvalidLogonException() {}

    public ELTInvalidLogonException( String connectionName, int timeout, String messageType) {
        super(REPLY_TIMEOUT);
        connectionName_ = connectionName;
        timeout_ = String.valueOf( timeout);
        messageType_ = messageType;
    }

    /**
     * Told apart from the timeout constructor only by its third argument being an int rather than
     * a String.
     */
    public ELTInvalidLogonException( String connectionName, int receivedSeq, int expectedSeq) {
        super(INCORRECT_SEQUENCE);
        connectionName_ = connectionName;
        receivedSeq_ = String.valueOf( receivedSeq);
        expectedSeq_ = String.valueOf( expectedSeq);
    }

    static public ELTInvalidLogonException createIllegalExtraInfoObjectException( String connectionName, Object extraInfo, Exception e) {
        ELTInvalidLogonException obj = new ELTInvalidLogonException();
        obj.setErrorCode( ILLEGAL_EXTRA_INFO);
        obj.connectionName_ = connectionName;
        obj.extraInfo_ = extraInfo;
        obj.triggeringException_ = e;
        return obj;
    }

    static public ELTInvalidLogonException createNetworkProblemException( String connectionName) {
        ELTInvalidLogonException obj = new ELTInvalidLogonException();
        obj.setErrorCode( NETWORK_PROBLEM);
        obj.connectionName_ = connectionName;
        return obj;
    }

    static public ELTInvalidLogonException createCannotConnectWhileOnHoldException(String connectionName, String reason) {
        ELTInvalidLogonException obj = new ELTInvalidLogonException();
        obj.setErrorCode( CANNOT_CONNECT_WHILE_ON_HOLD);
        obj.connectionName_ = connectionName;
        obj.holdReason_ = reason;
        return obj;
    }

    /**
     * Each call returns a new provider that reads the live fields, so later changes to them show
     * through.
     */
    public IValueProvider getValueProvider() {
        return new IValueProvider() {
              public Object getValue(Object key) {
                  // The key is compared with equals on the key itself, so a null key throws
                  // NullPointerException.
                  if ( key.equals( NAME)) {
                      return connectionName_;
                  } else if( key.equals( RECEIVED_MSGTYPE)) {
                      return messageType_;
                  } else if( key.equals( TIMEOUT)) {
                      return timeout_;
                  } else if( key.equals( RECEIVED_SEQUENCE)) {
                      return receivedSeq_;
                  } else if( key.equals( EXPECTED_SEQUENCE)) {
                      return expectedSeq_;
                  } else if( key.equals( EXTRA_INFO)) {
                      return extraInfo_;
                  } else if( key.equals( EXCEPTION)) {
                      return triggeringException_;
                  } else if( key.equals( HOLD_REASON)) {
                      return holdReason_;
                  }
                  // Any key not listed above gives null.
                  return null;
            }
        };
    }
}
