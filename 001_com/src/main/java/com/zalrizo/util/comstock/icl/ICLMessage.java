/*
 * Wraps a message id and its raw command bytes. Text is encoded and decoded with the platform
 * default charset, and getStringData builds a new String on each call.
 */
package com.zalrizo.util.comstock.icl;

import com.zalrizo.util.comstock.IMessage;

public class ICLMessage implements IMessage
{
    protected int messageId_;

    public ICLMessage(int messageId, String cmd)
    {
        this(messageId, cmd.getBytes());
    }

    public ICLMessage(int messageId, byte[] data)
    {
        messageId_ = messageId;
        data_ = data;
    }

    public byte[] getData()
    { return data_; }

    public String getStringData()
    { return new String(data_); }
    
    public int getMessageId()
    { return messageId_; }

    public String toString()
    { return getStringData(); }

    protected byte[] data_;

}
