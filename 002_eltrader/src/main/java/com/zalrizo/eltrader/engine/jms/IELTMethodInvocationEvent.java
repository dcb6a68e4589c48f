package com.zalrizo.eltrader.engine.jms;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.UserTicket;

/**
 * This is an internal interface used by ELTrader during remote client/server management.
 */
public interface IELTMethodInvocationEvent extends IExternalizable 
{
    /**
     * @return UserTicket
     */
    UserTicket getUserTicket ();
    /**
     * @return ELTConnectionName
     */
    ELTConnectionName getConnectionName ();
    /**
     * @return boolean
     */
    boolean isInternal ();
    /**
     *
     * @return String
     */
    String getCallBackDestination ();
}
