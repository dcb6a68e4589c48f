/*
 * Hands out reusable ELTMessage objects, creating each one on its first request through the
 * indexed protocol registry and keeping it for later calls. Messages are cached in two independent
 * maps, one keyed by message metadata id and one by protocol version name and then message type,
 * so the same type fetched both ways gives two different objects. getMessage clears the cached
 * message's fields before returning it, while getMessageAsIs returns it with whatever fields its
 * last user left. Each createCache call returns a separate, empty cache.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupContentIndexed;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;

public final class ELTMessageCache {
    private static final boolean debugEnabled = false;

    /**
     * Message metadata id → message.
     */
    private IntToObjectHashMap messagesById;
    /**
     * Protocol version name → (message type → message).
     */
    private HashMap            messagesByName;

    public synchronized static ELTMessageCache createCache() {
        return new ELTMessageCache();
    }

    /**
     * Drops all cached messages; later requests create new ones.
     */
    public void clear() {
        messagesById.clear();
        messagesByName.clear();
    }

    public ELTMessage getMessage(final int msgMetaId) {
        ELTMessage msg = (ELTMessage)messagesById.get(msgMetaId);
        if (msg == null) {
            // The protocol id is derived from the message metadata id, and the version is looked
            // up, or built, through the registry.
            final ELTIndexedProtocolVersion version = ELTIndexedProtocolVersionRegistry.getInstance().getProtocolVersion(ELTIndexedMessageMetaData.getProtocolId(msgMetaId));
            msg = ELTMessageFactory.createMessageWithoutDefaultValues(version.getMessageMetadata(msgMetaId).getMessageType(),
                                                               version.getVersionName());
            messagesById.put(msgMetaId, msg);
        }
        // Every call returns the same cached object with its fields emptied, so anything a
        // previous caller set on it is lost.
        msg.getFields().clear();
        return msg;
    }

    public ELTMessage getMessage(final String protocolVersion, final String messageType) {
        final ELTMessage msg = getMessageAsIs(protocolVersion, messageType);
        // Same object as getMessageAsIs returns, but with its fields cleared first.
        msg.getFields().clear();
        return msg;
    }

    public final ELTMessage getMessageAsIs(final String protocolVersion, final String messageType) {
        // The inner map for a protocol version is created on first use with room for 500 types.
        HashMap subhashtable = (HashMap)messagesByName.get(protocolVersion);
        if (subhashtable == null) {
            subhashtable = new HashMap(500);
            messagesByName.put(protocolVersion, subhashtable);
        }
        ELTMessage msg = (ELTMessage)subhashtable.get(messageType);
        if (msg == null) {
            final ELTIndexedProtocolVersion version = ELTIndexedProtocolVersionRegistry.getInstance().getProtocolVersion(protocolVersion);
            // Built through the registry's metadata for this version; the message is cached and
            // later returned without any reset.
            msg = ELTMessageFactory.createMessage(version.getMessageMetadata(messageType).getMessageType(),
                                              version.getVersionName());
            subhashtable.put(messageType, msg);
        }
        if (debugEnabled) logMessageDump(msg, "cashed");
        return msg;
    }

    /**
     * Writes the reason, the message's identity hash in hex, its text, its metadata dump and its
     * protocol version to the debug log; an IOException is logged as an error instead.
     */
    private static void logMessageDump(ELTMessage msg, String reason) {
        try {
            final StringWriter writer = new StringWriter();
            writer.write("\nCaller: "+reason);
            writer.write("\nMessage (0x"+Integer.toHexString(System.identityHashCode(msg))+")\n"+msg.toString());
            writer.write("\nMsgMetaData:\n");
            ((ELTFieldGroupContentIndexed)msg.getFields().getInternalContent()).getMetadata().dumpContent(writer);
            writer.write("\nmsg.protocolVersion(): "+msg.protocolVersion());
            ELTSystem.getLogFacility().debug().write(writer.toString());
        } catch (IOException e) {
            ELTSystem.getLogFacility().error().write(e);
        }
    }

    private ELTMessageCache() {
        messagesById   = new IntToObjectHashMap();
        messagesByName = new HashMap();
    }


}
