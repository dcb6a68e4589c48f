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
            // Takes the next record that is not open (publish clears its buffer); only when all
            // five records of the thread are open is one of them reused.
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
}
