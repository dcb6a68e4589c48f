package com.zalrizo.eltrader.message;

/**
 * Base class for administrative messages.
 * 
 *
 */
public abstract class ELTAdminMessage extends ELTMessage {

    /**
     * @see com.zalrizo.eltrader.message.ELTMessage#isAdminType()
     */
    @Override
    public boolean isAdminType() {
        // Every subclass counts as an admin message, which is what allows the cast in
        // ELTAdminMessageObserverAdapter.
        return true;
    }

}
