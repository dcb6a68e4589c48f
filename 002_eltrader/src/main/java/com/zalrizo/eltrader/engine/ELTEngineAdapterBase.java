/*
 * Base for engine adapters: it fixes the component type to "Engine" and makes the ticket-based
 * subscribe and unsubscribe calls final no-ops.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.util.IEventListener;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

public abstract class ELTEngineAdapterBase implements IELTEngineAdapter {
    public final String getComponentType() { return "Engine"; }

    public final void subscribe(UserTicket ticket, IEventListener listener, XMLData config) {
        // Nothing
    }

    public final void unsubscribe(UserTicket ticket, IEventListener listener, XMLData config) {
        // Nothing
    }
}
