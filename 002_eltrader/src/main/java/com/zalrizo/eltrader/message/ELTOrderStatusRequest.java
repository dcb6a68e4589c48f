/*
 * Order status request built from client order id, side and symbol, serialized through its
 * external form.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELT;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Represents MessageCracker free messages.
 *
 */
public class ELTOrderStatusRequest extends ELTTradeRequestMessage implements
        IELTOrderStatusRequest {

    public ELTOrderStatusRequest() {
        // TODO: Remove?
    }

    public ELTOrderStatusRequest(String clOrdId, char side, String symbol) {
        // Attaches a factory-made rep for this type before the setters write fields.
        setRep(ELTMessageFactory.createMessageRep(ELT.msgOrderStatusRequest));
        setClOrdID(clOrdId);
        setSide(side);
        setSymbol(symbol);
    }

    // Java serialization goes through the message's external form
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        readExternal(in, new StringBuilder());
    }

    /**
     * Java serialization calls these private hooks instead of its default handling.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        writeExternal(out);
    }

}
