/*
 * Observer with an extra callback taking an administrative message.
 */
package com.zalrizo.eltrader.message;

public interface IELTAdminMessageObserver extends IELTMessageObserver {

    void process(ELTAdminMessage message);
}
