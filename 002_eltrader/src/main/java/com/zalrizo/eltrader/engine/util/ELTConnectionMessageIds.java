/*
 * Holds one current message id per ELTConnectionMessageIdType, each starting at its type's initial
 * id. Single ids are filed under the type whose range contains them, and whole sets can be copied
 * in from another instance.
 */
package com.zalrizo.eltrader.engine.util;

import java.util.EnumMap;

public class ELTConnectionMessageIds {
    private final EnumMap<ELTConnectionMessageIdType, Integer> idsByType = new EnumMap<ELTConnectionMessageIdType, Integer>(ELTConnectionMessageIdType.class);

    public ELTConnectionMessageIds(){
        for (ELTConnectionMessageIdType type: ELTConnectionMessageIdType.values()) {
            idsByType.put(type, type.getInitialId());
        }
    }

    public ELTConnectionMessageIds(int adminFromCounterparty, int adminToCounterparty, int appFromCounterparty, int appToCounterparty, int resent) {
        // Seeds every type first; the explicit values then replace the seeds and are not checked
        // against the type ranges.
        this();
        idsByType.put(ELTConnectionMessageIdType.ADMIN_FROM_COUNTERPARTY, adminFromCounterparty);
        idsByType.put(ELTConnectionMessageIdType.ADMIN_TO_COUNTERPARTY, adminToCounterparty);
        idsByType.put(ELTConnectionMessageIdType.APP_FROM_COUNTERPARTY, appFromCounterparty);
        idsByType.put(ELTConnectionMessageIdType.APP_TO_COUNTERPARTY, appToCounterparty);
        idsByType.put(ELTConnectionMessageIdType.RESENT, resent);
    }

    public void setMessageIds(ELTConnectionMessageIds ids) {
        // Copies the other instance's values into this map, so later changes to either object do
        // not affect the other.
        idsByType.putAll(ids.idsByType);
    }

    public void setMessageId(int messageId) {
        // getMessageIdType throws IllegalArgumentException for an id outside every range, and the
        // map is then left unchanged.
        idsByType.put(ELTConnectionMessageIdType.getMessageIdType(messageId), messageId);
    }

    public int getMessageId(ELTConnectionMessageIdType id) {
        return idsByType.get(id);
    }

}
