/*
 * Ties a guaranteed message listener to one connection. It owns one five-slot array of last
 * message ids, each starting at -1, and exposes that same array both directly and as the value of
 * a single map entry keyed by the connection name. A request for any other connection throws.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.util.IEventListener;
import com.zalrizo.util.UtilityFunctions;

import java.util.HashMap;
import java.util.Map;

/** Used as listener by guaranteed message listener in order to filter only on given connection. */
public class ELTGuaranteedConnectionMessageListener extends ELTGuaranteedEngineMessageListener
{
    private final ELTConnectionName connectionName;
    private final int[] lastMsgIds;
    private final Map.Entry[] lastMsgIdsEntries;

    public ELTGuaranteedConnectionMessageListener(final String connectionName, final IEventListener listener)
    {
        super(listener);

        this.connectionName = new ELTConnectionName(connectionName);

        // The same array object is put into the map below, so writes made through getLastMsgIds
        // also show in the entries that getLastMsgIdsEntries returns.
        lastMsgIds = new int[5];
        lastMsgIds[0] = -1;
        lastMsgIds[1] = -1;
        lastMsgIds[2] = -1;
        lastMsgIds[3] = -1;
        lastMsgIds[4] = -1;

        final HashMap map = new HashMap(); //NOPMD
        map.put(this.connectionName.getName(), lastMsgIds);

        // The map only serves to build a one-element entry array whose key is the plain name
        // string.
        lastMsgIdsEntries = (Map.Entry[])map.entrySet().toArray(new Map.Entry[map.size()]);
    }

    @Override
    protected int[] getLastMsgIds(final String connectionName, final boolean forgetThis)
    {
        // Only one set of ids exists, so any other name cannot be answered and throws instead.
        if(!this.connectionName.getName().equals(connectionName)) //cannot filter
        {
            throw new IllegalArgumentException("Expected connection name: " + this.connectionName);
        }

        return lastMsgIds;
    }

    @Override
    protected Map.Entry[] getLastMsgIdsEntries()
    {
        return lastMsgIdsEntries;
    }

    @Override
    public String toString()
    {
        return UtilityFunctions.getShortClassName(getClass()) + "-" + connectionName + "@0x" + Integer.toHexString(System.identityHashCode(this)); //NOPMD
    }
}
