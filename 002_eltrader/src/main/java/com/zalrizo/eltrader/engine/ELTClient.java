package com.zalrizo.eltrader.engine;

import com.zalrizo.util.xml.XMLData;

/**
 * Engine in client mode; each dispatcher it creates connects out to a server engine.
 */
public class ELTClient extends ELTPeer {

    public ELTClient(String engineName, XMLData configXML, IELTConnectionPropertyManager connectionPropertyManager,
					 ELTEngineProxy engineProxy) {
        super(engineName, configXML, connectionPropertyManager, engineProxy,
                7);
    }

    /**
     * Adds a connection dispatcher to this engine.
     * @param connName peer name of the connection dispatcher to add. Cannot be null.
     * @return the newly created connection dispatcher.
     */
    public IELTDispatcher addDispatcher(ELTConnectionName connName) {
		// Connection names must be unique per engine; a second add with the same name fails
		// instead of replacing the existing dispatcher.
		if (null != getDispatcher(connName)) {
			throw new IllegalArgumentException("Dispatcher with specified name already exists: " + connName);
		} else {
			ELTClientDispatcher dispatcher = new ELTClientDispatcher(this, connName);
			super.addDispatcher(dispatcher);
			return dispatcher;
		}
    }

    @Override
    public final String getConnectionMode() {
        return "client";
    }

    @Override
    public String toString() {
        return "Client Engine " + super.toString();
    }
}
