/*
 * Holds one routing entry: a request's ClOrdId, the connection it was routed to, the ClOrdId it
 * replaces and whether it was injected. Entries are built from a message when stored and from a
 * table row on recovery, and expose only getters.
 */
package com.zalrizo.eltrader.engine.router.dbpersister;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.value.ELTValue;

class ELTMessageInfo
{
	private String clOrdId;
	private ELTConnectionName connectionName;
	private String origClOrdId;
	private boolean injected;
	
	public ELTMessageInfo(String clOrdId, ELTConnectionName connectionName, String origClOrdId, boolean injected)
	{
		this.clOrdId = clOrdId;
		this.connectionName = connectionName;
		this.injected = injected;
		// An OrigClOrdId equal to ClOrdId is stored as null, so a chain walk cannot step from an
		// entry to itself; clOrdId must be non-null.
		if (!clOrdId.equals(origClOrdId))
			this.origClOrdId = origClOrdId;
	}
	
	public ELTMessageInfo(ELTMessage message, ELTConnectionName connectionName)
	{
		// Field 16573 must be set, while field 41 is optional and maps to a null OrigClOrdId.
		this(message.getFieldValue(11).stringValue(), connectionName,
		     getOrigClOrdIdFromMessage(message), message.getFieldValue(16573).booleanValue());
	}
	
	private static String getOrigClOrdIdFromMessage(ELTMessage message)
	{
		ELTValue value = message.getFieldValueIfSet(41);
		return (value != null) ? value.stringValue() : null;
	}
	
	public String getClOrdId()
	{
		return clOrdId;
	}
	
    public ELTConnectionName getConnectionName()
	{
		return connectionName;
	}
    
    public String getOrigClOrdId()
    {
    	return origClOrdId;
    }
    
	public boolean isInjectedRequest()
	{
		return injected;
	}
	
	public String toString()
	{
		return "[ClOrdId=" + clOrdId + "; Connection name=" + connectionName + "; OrigClOrdId=" + origClOrdId +
			   "; IsInjected=" + injected + "]";
	}
}
