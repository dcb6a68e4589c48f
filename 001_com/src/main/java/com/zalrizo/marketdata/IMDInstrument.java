package com.zalrizo.marketdata;

import com.zalrizo.recorddata.IRDRecord;

/**
 * An instrument whose market data updates are sent to a record.
 */
public interface IMDInstrument
{
    /**
     * Returns the record where instrument service is sending its data to.
     *
     * @return instrument record
     */
    public abstract IRDRecord getRecord();

    /**
     * Returns the market data provider specific symbol. This may be different with
     * the record name.
     *
     * @return market data provider symbol
     */

    public abstract String getProviderSymbol();
    
    /**
     * Starts listening to updates to the underlying instrument.
     * 
     * @return True if this command succeeded, else false.
     */
    public boolean startListening();
    
    /**
     * Stops listening to updates to the underlying instrument.
     * 
     * @return True if this command succeeded, else false.
     */
    public boolean stopListening();
}
