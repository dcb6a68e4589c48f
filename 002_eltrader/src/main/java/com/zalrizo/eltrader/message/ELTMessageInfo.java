/*
 * Pairs a message type string with the name of the class implementing it;
 * ELTMessageFactory.registerMessages loads that name through the system class loader.
 */
package com.zalrizo.eltrader.message;

public class ELTMessageInfo {

    protected String msgType_;
    protected String msgClass_;

    public ELTMessageInfo( String messageType, String messageClass ){
        msgType_ = messageType;
        msgClass_ = messageClass;
    }

    /**
     * Stores Class.getName(), the binary name that loadClass accepts.
     */
    public ELTMessageInfo( String messageType, Class messageClass ){
        this( messageType, messageClass.getName() );
    }

    public String getMessageType(){
        return msgType_;
    }

    public String getMessageClass(){
        return msgClass_;
    }
}
