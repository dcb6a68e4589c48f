/*
 * Declares the contract for choosing destinations after XML configuration: one connection name for
 * an order message, possibly several for any other message.
 */
package com.zalrizo.eltrader.engine.router;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.xml.XMLData;

public interface IELTConnectionNameProvider
{
    void initialize(XMLData configInfo);
    
    ELTConnectionName getDestinationForOrderMessage(ELTMessage message);
    ELTConnectionName[] getDestinationsForNonOrderMessage(ELTMessage message);
}
