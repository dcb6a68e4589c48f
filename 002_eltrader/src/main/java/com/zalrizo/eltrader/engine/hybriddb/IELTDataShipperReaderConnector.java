/*
 * Reader-side data shipper link that connects, reports whether to reconnect, sends batches of ids
 * and byte payloads, and supplies start ids.
 */
package com.zalrizo.eltrader.engine.hybriddb;

public interface IELTDataShipperReaderConnector
{
    boolean sendData(int vectorSize, long [] txIds, byte[] [] qualifierIds, byte [] [] values);
    boolean shouldReconnect();

    /**
     * Try connecting
     */
    void connect();
    
    int []getStartIds()
            throws ELTDataShipperException;
}
