/*
 * Engine for loopback connections. addDispatcher creates one ELTLoopbackDispatcher per connection
 * name and registers it with the ELTPeer base, while the other methods only report the mode and a
 * name.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.util.xml.XMLData;

public class ELTLoopbackPeer
        extends ELTPeer
{
    public ELTLoopbackPeer(String id, XMLData engineProperties, IELTConnectionPropertyManager propertyManager, ELTEngineProxy engineProxy)
    {
        super(id, engineProperties, propertyManager, engineProxy, 3);
    }

    public IELTDispatcher addDispatcher(ELTConnectionName connectionName)
    {
        // Names must be unique within the engine; a duplicate name is rejected before any
        // dispatcher is constructed.
        if (null != getDispatcher(connectionName)) {
            throw new IllegalArgumentException("Dispatcher with specified name already exists: " + connectionName);
        }
        ELTLoopbackDispatcher dispatcher = new ELTLoopbackDispatcher(this, connectionName);
        super.addDispatcher(dispatcher);
        return dispatcher;
    }

    public final String getConnectionMode()
    {
        return "loopback";
    }

    public String toString()
    {
        return "Loopback Engine " + super.toString();
    }
}
