/*
 * Contract for registering, removing and notifying observers of messages.
 */
package com.zalrizo.eltrader.message;

public interface IELTMessageObservable {

    void addMessageObserver(IELTMessageObserver o);

    void removeMessageObserver(IELTMessageObserver o);

    void removeMessageObservers();

    void notifyObservers(ELTMessage m);

}
