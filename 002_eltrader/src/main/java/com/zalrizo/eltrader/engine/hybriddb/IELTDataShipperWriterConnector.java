/*
 * Writer-side data shipper link that holds an ELTDataShipperWriter and starts listening.
 */
package com.zalrizo.eltrader.engine.hybriddb;

public interface IELTDataShipperWriterConnector
{
    public void setWriter(ELTDataShipperWriter writer);
    public ELTDataShipperWriter getWriter();

    void startListening();
}
