package com.zalrizo.util.log.garbagefree;

public class LogRecordProviderThreadSafe implements ILogRecordProvider
{
    /**
     * One pool per thread, created on first use, so the thread name in each record matches its
     * caller.
     */
    private final ThreadLocal<LogRecordsHolder> holder;
    
    public LogRecordProviderThreadSafe(final ILogRecordPublisher publisher)
    {
        holder = new ThreadLocal<LogRecordsHolder>()
        {
            @Override
            protected LogRecordsHolder initialValue()
            {
                return new LogRecordsHolder(publisher);
            }
        };
    }
    
    @Override
    public LogRecord getLogRecord()
    {
        return holder.get().next();
    }
    
    static class LogRecordsHolder
    {
        private final LogRecord[] records = new LogRecord[5];
        private int index;

        public LogRecordsHolder(ILogRecordPublisher publisher)
        {
            for(int i = 0; i < records.length; i++)
                records[i] = new LogRecord(publisher);
        }
        
        protected LogRecord next()
        {
            // The sixth call wraps to the first reuse; at most five records of one thread can be
            // open at once.
            if(++index == records.length)
                index = 0;
            return records[index];
        }
        
    }
}
