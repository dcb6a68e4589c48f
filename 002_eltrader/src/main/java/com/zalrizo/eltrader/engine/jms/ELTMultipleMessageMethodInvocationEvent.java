package com.zalrizo.eltrader.engine.jms;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.esevent.ELTMultipleMessageEvent;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This is an internal class used by ELTrader during remote client management.
 * It wraps around the array of Objects -- where each Object is either an ELTMessage,
 * ELTFieldGroup, or a String -- to include the userTicket, connectionName and internal
 * flag during transit to the remote host.
 *
 */
public final class ELTMultipleMessageMethodInvocationEvent extends ELTMultipleMessageEvent implements IELTMethodInvocationEvent
{
    /** No-arg constructor */
    public ELTMultipleMessageMethodInvocationEvent ()
    {
    }
    /**
     * 
     * @param userTicket UserTicket
     * @param connectionName ELTConnectionName
     * @param messages Object[]
     * @param isInternal boolean
     * @param callBackDestination String
     */
    public ELTMultipleMessageMethodInvocationEvent(UserTicket userTicket, ELTConnectionName connectionName, Object[] messages, boolean isInternal, String callBackDestination)
    {
        // callBackDestination is null when the client has no callback listener registered.
        super (messages);
        userTicket_ = userTicket;
        connectionName_ = connectionName;
        isInternal_ = isInternal;
        callBackDestination_ = callBackDestination;
    }
    /**
     * 
     * @return UserTicket
     */
    public final UserTicket getUserTicket()
    {
        return userTicket_;
    }
    /**
     * 
     * @return ELTConnectionName
     */
    public final ELTConnectionName getConnectionName()
    {
        return connectionName_;
    }
    /**
     * 
     * @return boolean
     */
    public final boolean isInternal()
    {
        return isInternal_;
    }
    /**
     * 
     * @return String
     */
    public final String getCallBackDestination ()
    {
        return callBackDestination_;
    }
    /**
     * 
     * @param output ObjectOutput
     * @throws IOException
     */
    public void writeExternal(ObjectOutput output) throws IOException
    {
        // The field order must match readExternal exactly: superclass body, user ticket,
        // connection name, internal flag, callback destination. userTicket_ and connectionName_
        // must be non-null when writing.
        super.writeExternal(output);
        userTicket_.writeExternal(output);
        connectionName_.writeExternal(output);
        output.writeBoolean(isInternal_);
        UtilityFunctions.writeString (output, callBackDestination_);
    }
    /**
     * 
     * @param input ObjectInput
     * @param buffer StringBuilder
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void readExternal(ObjectInput input, StringBuilder buffer) throws IOException, ClassNotFoundException
    {
        // Reads in the order writeExternal writes, into new ticket and connection name objects.
        super.readExternal(input, buffer);
        userTicket_ = new UserTicket();
        userTicket_.readExternal(input, buffer);
        connectionName_ = new ELTConnectionName();
        connectionName_.readExternal(input, buffer);
        isInternal_ = input.readBoolean();
        callBackDestination_ = UtilityFunctions.readString (input, buffer);
    }
    /**
     *
     * @return int
     */
    public int getImplId()
    {
        // This static cache is separate from the one in ELTMessageMethodInvocationEvent. -2 marks
        // it as not yet computed.
        if (-2 == cachedImplId_)
            cachedImplId_ = super.getImplId();
        return cachedImplId_;
    }

    private static int cachedImplId_ = -2;  // -2 means not yet computed
    /** The UserTicket */    
    protected UserTicket userTicket_;
    /** The ELTConnectionName */
    protected ELTConnectionName connectionName_;
    /** The boolean indicating if internal */
    protected boolean isInternal_;  // whether to send or to post
    /** The callback destination -- the topic on which the remote side subscribed to get the callbacks */    
    protected String callBackDestination_;
}
