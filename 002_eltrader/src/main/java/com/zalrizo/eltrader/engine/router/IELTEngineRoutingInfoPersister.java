/*
 * Declares how routing information is kept for messages: storing the connection a message was sent
 * to, reading it back for later messages, clearing it, and recognizing reports that answer
 * injected cancel requests, once configured from XML.
 */
package com.zalrizo.eltrader.engine.router;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.xml.XMLData;

public interface IELTEngineRoutingInfoPersister
{
    void initialize(XMLData configInfo) throws BadConfigInfoException;
    
	void storeConnectionNameInMessage(ELTMessage message, 
	                                  ELTConnectionName connectionName,
	                                  ELTConnectionName inboundConnectionName)
	                                        throws Exception;
    ELTConnectionName getStoredConnectionNameFromMessage(ELTMessage message);
    void removeStoredInfoFromMessage(ELTMessage message);
    boolean isReportForInjectedCancelRequest(ELTAppMessage message);
    String getStoredOrigClOrdIdForInjectedCancelReport(ELTAppMessage message);
}
