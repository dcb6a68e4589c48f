/*
 * Runnable that writes a stack dump from SystemUtilities.dumpAllStacks into an in-memory buffer
 * and logs it under the given title. An optional header line goes before the dump. Any IOException
 * from dumping or logging goes to the global error log rather than out of run, so the task can run
 * on a scheduler thread without throwing.
 */
package com.zalrizo.util.warden;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.SystemUtilities;
import com.zalrizo.util.log.ILogger;

import java.io.IOException;
import java.io.StringWriter;

public class DumpAllStacks implements Runnable {
    private final ILogger logger;
    private final String title, header;

    public DumpAllStacks(final ILogger logger, final String title, final String header) {
        // The logger is required. A null header just skips the header line and its line separator.
        if (logger == null) throw new NullPointerException("logger");
        this.logger = logger;
        this.title = title;
        this.header = header;
    }

    public void run() {
        try {
            final StringWriter w = new StringWriter();
            if (header != null) {
                w.write(header);
                w.write(System.getProperty("line.separator"));
            }
            SystemUtilities.dumpAllStacks(w);
            logger.write(title, w);
        } catch(final IOException ex) {
            GlobalSystem.getLogFacility().error().write(ex);
        }
    }
}
