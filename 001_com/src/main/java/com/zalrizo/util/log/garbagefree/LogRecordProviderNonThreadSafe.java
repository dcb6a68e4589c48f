package com.zalrizo.util.log.garbagefree;

/**
 * Round-robin pool of five records with no synchronization; use from one thread only.
 */
public class LogRecordProviderNonThreadSafe implements ILogRecordProvider
{
    private final LogRecord[] records = new LogRecord[5];
    private int index;
    
    public LogRecordProviderNonThreadSafe(ILogRecordPublisher publisher)
    {
        for(int i = 0; i < records.length; i++)
            records[i] = new LogRecord(publisher);
    }
    
    @Override
    public LogRecord getLogRecord()
    {
        // Index starts at 0 and is pre-incremented, so the first call returns records[1]; the next
        // record that is not open (publish clears its buffer) is taken, and only when all five are
        // open is one of them reused.
        for(int i = 0; i < records.length; i++)
        {
            if(++index == records.length)
                index = 0;
            if(records[index].getBuffer().position() == 0)
                break;
        }
        return records[index];
    }
}
