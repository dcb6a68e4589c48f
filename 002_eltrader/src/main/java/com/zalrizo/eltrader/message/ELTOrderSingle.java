/*
 * Single-order trade request that can be built with its main order fields set at once, and that
 * goes through its external form for Java serialization.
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
public class ELTOrderSingle extends ELTTradeRequestMessage implements IELTOrderSingle {

    public ELTOrderSingle() {
        // TODO: Remove?
    }

    public ELTOrderSingle(String clOrdId, char handlInst, int orderQty, char ordType, char side,
            String symbol, char settlmntTyp, char timeInForce) {
        // Attaches a factory-made rep for this message type before any of the setters write
        // fields.
        setRep(ELTMessageFactory.createMessageRep(ELT.msgOrderSingle));
        setClOrdID(clOrdId);
        setHandlInst(handlInst);
        setOrderQty(orderQty);
        setOrdType(ordType);
        setSide(side);
        setSymbol(symbol);
        setSettlmntTyp(settlmntTyp);
        setTimeInForce(timeInForce);
    }

    // Java serialization goes through the message's external form
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        readExternal(in, new StringBuilder());
    }

    /**
     * Java serialization calls these private hooks instead of its default field handling.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        writeExternal(out);
    }

}
