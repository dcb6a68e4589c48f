/*
 * Level-specific entry points, each returning a record that the caller fills and publishes.
 */
package com.zalrizo.util.log.garbagefree;

import com.zalrizo.util.log.garbagefree.util.LoggingComponent;

public interface IGFLogFacility
{
    ILogRecord info(LoggingComponent component);

    ILogRecord warning(LoggingComponent component);

    ILogRecord error(LoggingComponent component);
}
