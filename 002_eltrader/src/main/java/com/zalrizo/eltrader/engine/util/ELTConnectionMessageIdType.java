package com.zalrizo.eltrader.engine.util;

/**
 * Partitions the non-negative int range into five contiguous id ranges, one per message kind; the
 * first constructor argument is the custom tag.
 */
public enum ELTConnectionMessageIdType {
    /**
     * Ranges must not overlap, since findByMessageId returns the first type whose range contains
     * the id.
     */
    ADMIN_FROM_COUNTERPARTY(16595,1342177279,1610612734),
    ADMIN_TO_COUNTERPARTY(16596,1073741823,1342177278),
    APP_FROM_COUNTERPARTY(16597,536870911,1073741822),
    APP_TO_COUNTERPARTY(16598,0,536870910),
    RESENT(16599,1610612735,Integer.MAX_VALUE);

    /**
     * Negative ids belong to no range and are rejected.
     */
    public static final ELTConnectionMessageIdType getMessageIdType(int messageId){
        ELTConnectionMessageIdType type = findByMessageId(messageId);
        if (type == null) throw new IllegalArgumentException("Message id: " + messageId + " is invalid.");
        return type;
    }

    private static final ELTConnectionMessageIdType findByMessageId(int messageId){
        if (ADMIN_FROM_COUNTERPARTY.doesBelong(messageId)) return ADMIN_FROM_COUNTERPARTY;
        if (ADMIN_TO_COUNTERPARTY.doesBelong(messageId)) return ADMIN_TO_COUNTERPARTY;
        if (APP_FROM_COUNTERPARTY.doesBelong(messageId)) return APP_FROM_COUNTERPARTY;
        if (APP_TO_COUNTERPARTY.doesBelong(messageId)) return APP_TO_COUNTERPARTY;
        if (RESENT.doesBelong(messageId)) return RESENT;

        return null;
    }

    /**
     * Appends nothing for an id outside every range; otherwise appends the offset from the range
     * start, e.g. 536870921 gives "536870921 (INITIAL + 10)".
     */
    public static StringBuilder messageIdToString(StringBuilder append, int messageId){
        ELTConnectionMessageIdType type = findByMessageId(messageId);
        if (type != null){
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
    /**
     * Both bounds are inclusive.
     */
    public final boolean doesBelong(int messageId){
        return initialId <= messageId && maxId >= messageId;
    }

    private ELTConnectionMessageIdType(int customTag, int initialId, int maxId) {
        this.initialId = initialId;
        this.maxId = maxId;
        this.customTag = customTag;
    }

}
