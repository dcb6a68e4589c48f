/*
 * Registry of connected links that gives each link one Forwarder with a unique id. The forwarders
 * are kept in two maps, by link and by id, which are always changed together under the object's
 * lock. An id is "@" followed by the link's id hint, or just "@" without a hint, with a base-36
 * suffix added on collision.
 */
package com.zalrizo.net.broker;

import com.zalrizo.net.broker.link.ICommunicationOutput;

import java.util.LinkedHashMap;
import java.util.Map;

/** регистратура удаленных узлов */
public class LinkRegistry
{
    final public static String AUTOREG_PREFIX = "@";

    public synchronized Forwarder[] getAllLinks()
    {
        return snapshotForwarders();
    }

    public synchronized Forwarder[] clearAllLinks()
    {
        final Forwarder[] result = snapshotForwarders();
        clearMaps();
        return result;
    }

    public synchronized Forwarder add(final ICommunicationOutput linkAdd)
    {
        // add is idempotent: a link already present keeps its existing Forwarder and id.
        Forwarder result = forwardersByLink.get(linkAdd);
        if (result == null)
        {
            final String idhint = linkAdd.idhint();

            final String base =
                (idhint != null)
                    ? AUTOREG_PREFIX + idhint
                    : AUTOREG_PREFIX;
            String id = base;
            // The suffix comes from one counter shared by all links and never reset, not even by
            // clearAllLinks. With "@a" taken and the counter at 35 the id becomes "@az"; if that
            // is also taken, "@a10" is tried next.
            while (forwardersById.containsKey(id))
            {
                id = base + Long.toString(counter++, 36);
            }

            result = new Forwarder(this, linkAdd, id);

            forwardersById.put(id, result);
            forwardersByLink.put(linkAdd, result);
        }
        return result;
    }

    public synchronized Forwarder getById(final String id)
    {
        return forwardersById.get(id);
    }

    public synchronized Forwarder remove(final ICommunicationOutput removed)
    {
        // Removing by link also drops the id entry, which frees that id for a later add.
        final Forwarder result = forwardersByLink.remove(removed);
        if (result != null)
        {
            forwardersById.remove(result.id());
        }
        return result;
    }

    private Forwarder[] snapshotForwarders()
    {
        // Copy in link insertion order, so callers can use it after the lock is released.
        return forwardersByLink.values().toArray(new Forwarder[forwardersByLink.size()]);
    }

    private void clearMaps()
    {
        forwardersByLink.clear();
        forwardersById.clear();
    }

    private final Map<ICommunicationOutput, Forwarder> forwardersByLink = new LinkedHashMap<ICommunicationOutput, Forwarder>();
    private final Map<String, Forwarder> forwardersById = new LinkedHashMap<String, Forwarder>();

    private long counter = 0;
}
