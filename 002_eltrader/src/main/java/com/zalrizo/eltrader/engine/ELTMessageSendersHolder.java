/*
 * Keeps one in-process message sender per connection name and points it at that connection's
 * current dispatcher. Adding a dispatcher creates the sender on first use and re-points it after
 * that, while removing one clears its delegate but keeps the sender. Every access to the map
 * happens under its lock, so the three methods can be called from different threads.
 */
package com.zalrizo.eltrader.engine;

import java.util.HashMap;
import java.util.Map;

final class ELTMessageSendersHolder
{
    //----------------------------------------------------------------------
    //
    // Fields
    //
    //----------------------------------------------------------------------  
    private final Map<ELTConnectionName, ELTInprocessMessageSender> senders = new HashMap<ELTConnectionName, ELTInprocessMessageSender>();
    
    
    //----------------------------------------------------------------------
    //
    // Public instance methods
    //
    //----------------------------------------------------------------------     
    void addDispatcher(IELTDispatcher dispatcher)
    {
        // The key comes from the dispatcher itself, so adding a second dispatcher with the same
        // name replaces the delegate of the existing sender.
        final ELTConnectionName connectionName = dispatcher.getConnectionName();
        synchronized (senders)
        {
            ELTInprocessMessageSender sender = senders.get(connectionName);
            if (sender == null)
            {
                sender = new ELTInprocessMessageSender(connectionName);
                senders.put(connectionName, sender);
            }
            sender.setDelegate(dispatcher);
        }
    }
    
    void removeDispatcher(ELTConnectionName connectionName)
    {
        synchronized (senders)
        {
            ELTInprocessMessageSender sender = senders.get(connectionName);
            if (sender != null)
            {
                // The sender stays in the map with a null delegate, so code already holding it
                // keeps the same object and a later addDispatcher re-points it.
                sender.setDelegate(null);
            }
        }
    }

    IELTMessageSender getMessageSender(ELTConnectionName connectionName)
    {
        synchronized (senders)
        {
            ELTInprocessMessageSender sender = senders.get(connectionName);
            if (sender == null)
            {
                // looking up the dispatcher registers its sender as a side effect
                ELTEngineProxy engineProxy = ELTEngineProxy.getInstance();
                // The lock on senders is still held here; Java monitors are reentrant, so if this
                // lookup calls addDispatcher on the same thread it does not block.
                engineProxy.getDispatcher(connectionName);
                sender = senders.get(connectionName);
            }
            // Can still be null if the lookup did not register a sender for this name.
            return sender;
        }
    }	
}
