/*
 * Classifies integer message ids into five kinds by the inclusive range each kind owns, with
 * bounds taken from ELTEngineDefs and RESENT running up to Integer.MAX_VALUE. Each constant also
 * carries a custom tag number. Lookup and formatting both go through findByMessageId, which tests
 * the ranges in declaration order.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.engine.ELTEngineDefs;

public enum ELTConnectionMessageIdType {
    ADMIN_FROM_COUNTERPARTY(16595,ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID,ELTEngineDefs.MAX_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID),
    ADMIN_TO_COUNTERPARTY(16596,ELTEngineDefs.INITIAL_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID,ELTEngineDefs.MAX_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID),
    APP_FROM_COUNTERPARTY(16597,ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID,ELTEngineDefs.MAX_APP_MESSAGE_FROM_COUNTER_PARTY_ID),
    APP_TO_COUNTERPARTY(16598,ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID,ELTEngineDefs.MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID),
    RESENT(16599,ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID,Integer.MAX_VALUE);

    public static final ELTConnectionMessageIdType getMessageIdType(int messageId){
        ELTConnectionMessageIdType type = findByMessageId(messageId);
        // Ids outside every range are rejected here; findByMessageId itself returns null for them.
        if (type == null) throw new IllegalArgumentException("Message id: " + messageId + " is invalid.");
        return type;
    }

    private static final ELTConnectionMessageIdType findByMessageId(int messageId){
        // Checked in declaration order, so if ranges ever overlapped the earliest constant would
        // win.
        if (ADMIN_FROM_COUNTERPARTY.doesBelong(messageId)) return ADMIN_FROM_COUNTERPARTY;
        if (ADMIN_TO_COUNTERPARTY.doesBelong(messageId)) return ADMIN_TO_COUNTERPARTY;
        if (APP_FROM_COUNTERPARTY.doesBelong(messageId)) return APP_FROM_COUNTERPARTY;
        if (APP_TO_COUNTERPARTY.doesBelong(messageId)) return APP_TO_COUNTERPARTY;
        if (RESENT.doesBelong(messageId)) return RESENT;

        return null;
    }

    public static StringBuilder messageIdToString(StringBuilder append, int messageId){
        ELTConnectionMessageIdType type = findByMessageId(messageId);
        if (type != null){
            // An id in no range appends nothing and the builder is returned unchanged; otherwise
            // an id five above its range's initial id is written as the id followed by " (INITIAL
            // + 5)".
            append.append(messageId);
            append.append(" (").append("INITIAL + ").append(messageId - type.getInitialId()).append(')');
        }

        return append;
    }

    public static String messageIdToString(int messageId){
        return messageIdToString(new StringBuilder(), messageId).toString();
    }

    private int initialId;
    private int maxId;

    private int customTag;
    public final int getInitialId() {
        return initialId;
    }
    public final int getMaxId() {
        return maxId;
    }
    public final int getCustomTag() {
        return customTag;
    }
    public final boolean doesBelong(int messageId){
        // Both bounds are inclusive.
        return initialId <= messageId && maxId >= messageId;
    }

    private ELTConnectionMessageIdType(int customTag, int initialId, int maxId) {
        this.initialId = initialId;
        this.maxId = maxId;
        this.customTag = customTag;
    }

}
