/*
 * Keeps the message ids of each connection, keyed by ELTConnectionName, behind methods
 * synchronized on this object. Every access goes through getOrCreateIds, so a connection seen for
 * the first time gets fresh ids at each type's initial value; reading an unknown connection thus
 * creates its entry and returns the initial id.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.engine.ELTConnectionName;

import java.util.HashMap;
import java.util.Map;

public class ELTConnectionMessageIdsMap {
    private final Map<ELTConnectionName, ELTConnectionMessageIds> idsByName = new HashMap<ELTConnectionName, ELTConnectionMessageIds>();

    public synchronized void setMessageIds(ELTConnectionName connectionName, ELTConnectionMessageIds id) {
        ELTConnectionMessageIds ids = getOrCreateIds(connectionName);
        // Values are copied into the stored object rather than the passed object being stored, so
        // later changes to id do not reach the map.
        ids.setMessageIds(id);
    }

    public synchronized void setMessageId(ELTConnectionName connectionName, int messageId) {
        ELTConnectionMessageIds ids = getOrCreateIds(connectionName);
        ids.setMessageId(messageId);
    }

    public synchronized int getMessageId(ELTConnectionName connectionName, ELTConnectionMessageIdType type) {
        ELTConnectionMessageIds ids = getOrCreateIds(connectionName);
        return ids.getMessageId(type);
    }


    private ELTConnectionMessageIds getOrCreateIds(ELTConnectionName connectionName) {
        ELTConnectionMessageIds ids = idsByName.get(connectionName);
        if (ids == null) {
            ids = new ELTConnectionMessageIds();
            idsByName.put(connectionName, ids);
        }
        return ids;
    }
}
