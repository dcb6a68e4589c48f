/*
 * Hands out log records for the info, warning and error levels, each started with the component
 * name and the level byte 'I', 'W' or 'E'.
 */
package com.zalrizo.util.log.garbagefree;

import com.zalrizo.util.log.garbagefree.util.DummyLogRecord;
import com.zalrizo.util.log.garbagefree.util.LoggingComponent;

public class GFLogFacility implements IGFLogFacility
{
    private ILogRecordProvider recordProvider;
    
    public GFLogFacility( ILogRecordProvider recordProvider )
    {
        this.recordProvider = recordProvider;
    }
    
    @Override
    public ILogRecord info( LoggingComponent component )
    {
        // A disabled component gets the shared DummyLogRecord, so no record is taken from the
        // provider. An enabled one gets a provider record restarted by init.
        return component.isEnabled() ? recordProvider.getLogRecord().init(component.getName(), (byte)'I') : DummyLogRecord.INSTANCE;
    }
    
    @Override
    public ILogRecord warning( LoggingComponent component )
    {
        return component.isEnabled() ? recordProvider.getLogRecord().init(component.getName(), (byte)'W') : DummyLogRecord.INSTANCE;
    }

    @Override
    public ILogRecord error( LoggingComponent component )
    {
        return component.isEnabled() ? recordProvider.getLogRecord().init(component.getName(), (byte)'E') : DummyLogRecord.INSTANCE;
    }
}
