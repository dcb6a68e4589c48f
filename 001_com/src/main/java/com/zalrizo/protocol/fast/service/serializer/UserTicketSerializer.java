/*
 * Carries a user ticket as two ASCII fields, SessionId and UserId. Their tags are resolved once in
 * initialize. During decoding, processTag stores whichever of the two fields arrives, and
 * deserialize combines the stored strings into a ticket.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.util.UserTicket;

import javax.annotation.Nonnull;

public class UserTicketSerializer implements IFastServiceParameterSerializer<UserTicket> {
    private static final String SESSION_ID_TAG_NAME = "SessionId";
    private static final String USER_ID_TAG_NAME = "UserId";

    private int sessionIdTag;
    private int userIdTag;

    private String userId;
    private String sessionId;

    @Override
    public void initialize(Class<UserTicket> uk, IFastServiceTagProvider tagProvider) {
        sessionIdTag = tagProvider.getTag(SESSION_ID_TAG_NAME, FastFieldType.ASCII);
        userIdTag = tagProvider.getTag(USER_ID_TAG_NAME, FastFieldType.ASCII);
    }

    @Override
    public void serialize(IFastMessage message, @Nonnull UserTicket userTicket) {
        message.setStringValueByFieldTag(sessionIdTag, userTicket.getSessionId());
        message.setStringValueByFieldTag(userIdTag, userTicket.getUserId());
    }

    @Override
    public void prepare() {
        userId = null;
        sessionId = null;
    }

    @Override
    public boolean processTag(IFastMessage message, int fieldIndex, int tag) {
        // Claims only its two tags and returns false for all others, so a containing serializer
        // can offer the field to its other parts.
        if (tag == sessionIdTag) {
            sessionId = message.getStringValueAt(fieldIndex);
            return true;
        } else if (tag == userIdTag) {
            userId = message.getStringValueAt(fieldIndex);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public UserTicket deserialize() {
        // Always builds a ticket, even if neither tag was seen since prepare, in which case both
        // parts are null. Unlike the XML serializer, it does not reset its state after building.
        return new UserTicket(sessionId, userId);
    }
}
