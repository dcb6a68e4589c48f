/*
 * Observer contract with a single callback that receives a message.
 */
package com.zalrizo.eltrader.message;

public interface IELTMessageObserver {

    void process(ELTMessage m);

}
