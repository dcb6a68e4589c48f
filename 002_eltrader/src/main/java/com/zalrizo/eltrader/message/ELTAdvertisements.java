/*
 * An application message type that adds no fields or behaviour of its own.
 */
package com.zalrizo.eltrader.message;

public class ELTAdvertisements extends ELTAppMessage {
    public ELTAdvertisements() {
        super();
    }
}
