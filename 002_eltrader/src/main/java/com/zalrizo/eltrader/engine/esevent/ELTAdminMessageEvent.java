package com.zalrizo.eltrader.engine.esevent;

import com.zalrizo.eltrader.message.ELTAdminMessage;

/**
 * Instances of ELTAdminMessageEvent carry admin-style
 * {@link ELTAdminMessage}s.
 * <p>
 * For more detailed information on the specifics of individual
 * {@link ELTAdminMessage} types and how to use them, see {@link ELTAdminMessage}.
 *
 * @see ELTAppMessageEvent
 * @see ELTAdminMessage
 */
public final class ELTAdminMessageEvent extends ELTMessageEvent {
    /** Cached implementation id; -2 while not yet resolved */
    private static int cachedImplId = -2;

    /** Class Constructor */
    public ELTAdminMessageEvent() {
        // intentionally empty
    }

    public ELTAdminMessageEvent(ELTAdminMessage msg) {
        super(msg);
    }

    /** Getters */
    public final ELTAdminMessage getMessage() {
        // The cast holds only while msg_ is an ELTAdminMessage; a message set through
        // setDataFromExternal or readExternal of another type makes this throw ClassCastException.
        return (ELTAdminMessage)getBaseMessage();
    }

    /**
   * Returns an id that will match other ELTAdminMessageEvent-s and subclasses.
   */
    @Override
    public int getImplId() {
        // Resolved from the parent on the first call only, then shared by every instance through
        // the static field.
        if (-2 == cachedImplId) {
            cachedImplId = super.getImplId();
        }

        return cachedImplId;
    }
}
