/*
 * Filters a general message stream down to administrative messages and hands them to the
 * admin-typed process overload that subclasses implement.
 */
package com.zalrizo.eltrader.message;

/**
 * Adapter for class that observes only administrative messages.<p>
 *
 */
public abstract class ELTAdminMessageObserverAdapter
        implements IELTAdminMessageObserver {

    /**
     *
     * @see com.zalrizo.eltrader.message.IELTMessageObserver#process(com.zalrizo.eltrader.message.ELTMessage)
     */
    @Override
    public void process(final ELTMessage message) {
        // Other messages are dropped without notice; the cast below assumes any message reporting
        // admin type is an ELTAdminMessage.
        if (message.isAdminType()) {
            this.process((ELTAdminMessage)message);
        }
    }

    /**
     *
     * @see com.zalrizo.eltrader.message.IELTAdminMessageObserver#process(com.zalrizo.eltrader.message.ELTAdminMessage)
     */
    @Override
    public abstract void process(final ELTAdminMessage message);

}
