package com.zalrizo.marketdata;

import com.zalrizo.recorddata.IRDRecord;

/**
 * This interface extends IMDInstrument to take support for market data Level 2 messages.
 */
public interface IMDMontageInstrument extends IMDInstrument
{
    /**
     * Returns the record where service is sending Level 2 data to.
     *
     * @return Level2 record
     */
    public abstract IRDRecord getL2Record();
}
