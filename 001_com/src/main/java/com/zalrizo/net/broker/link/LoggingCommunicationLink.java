package com.zalrizo.net.broker.link;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.log.ILogger;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;

/**
 * A {@link ICommunicationLink} that logs all communication via provided loggers.
 * The log lines are in general of the following structure:<br/>
 * <pre><code>&lt;link&gt; + "\t" + &lt;mode&gt; + "\n" + &lt;message_lines&gt; + "\n"
 * </code></pre>
 * where <br/>
 * &lt;mode&gt; is the name of the mode, e.g. "send" or "recv" for normal IO commands, "flush" for {@link #flush() flush},
 * and "close" on {@link #close() closing} the link,<br/>
 * and message_lines are all lines of the message if the 'verbose' option is set, otherwise only its header lines.
 * If the 'solid' option is set to true they are written as one block, each line followed by a newline;
 * if 'solid' option is set to <b>false</b> each line is written separately, prefixed with the link, the mode and a tab character,
 * followed by a line with the link and the mode alone.
 */
public class LoggingCommunicationLink extends DelegatingCommunicationLink
{
    /**
     * The platform line separator, so line breaks in the log depend on the operating system.
     */
    private static final String NEWLINE = System.getProperty("line.separator");
    private static final String TAB = "\t";
    
    public static ICommunicationLink newInstance(XMLData config, ICommunicationLink toDecorate)
    {
        String facilityNameWhole = config.getAttributeStringValue(
                        "logFacilityName", "");
        boolean logPings = config.getAttributeBooleanValue("logPings", false);
        boolean rec = config.getAttributeBooleanValue("logVerbose", false);
        boolean solid = config.getAttributeBooleanValue("logSolid", true);
        ILogger wholeLogSend = getLogger(config.getAttributeStringValue(
                        "logFacilityNameSend", facilityNameWhole));
        ILogger wholeLogRecv = getLogger(config.getAttributeStringValue(
                        "logFacilityNameRecv", facilityNameWhole));
        String tagSend = config.getAttributeStringValue("logTagSend", "send");
        String tagRecv = config.getAttributeStringValue("logTagRecv", "recv");
        String tagFlush = config.getAttributeStringValue("logTagFlush", "flush");
        String tagClose = config.getAttributeStringValue("logTagClose", "close");
        // When both loggers resolve to null, the link is returned undecorated and flush and close
        // are not logged.
        return wholeLogSend == null && wholeLogRecv == null ? toDecorate 
                : new LoggingCommunicationLink(toDecorate, 
                    new Mode(tagSend, toDecorate, wholeLogSend, config.getAttributeBooleanValue(
                                    "logPingsSend", logPings), 
                                    config.getAttributeBooleanValue(
                                                    "logVerboseSend", rec)
                                                    , config.getAttributeBooleanValue(
                                                                    "logSolidSend", solid)),
                    new Mode(tagRecv, toDecorate, wholeLogRecv, config.getAttributeBooleanValue(
                                    "logPingsRecv", logPings), 
                                    config.getAttributeBooleanValue("logVerboseRecv", rec)
                                    , config.getAttributeBooleanValue(
                                                    "logSolidRecv", solid)),
                                                
                    tagFlush, tagClose);
    }
    
    static ILogger getLogger(String name)
    {
        // An empty name, the default, turns logging off for that direction.
        return name.isEmpty() ? null : GlobalSystem.getLogFacility(name).info();
    }
    
    private final Mode sendMode;
    private final Mode recvMode;
    private final String flushTag;
    private final String closeTag;
    
    LoggingCommunicationLink(ICommunicationLink toDecorate, Mode sendMode, Mode recvMode, String flushTag, String closeTag)
    {
        super(toDecorate);
        this.sendMode = sendMode;
        this.recvMode = recvMode;
        this.flushTag = flushTag;
        this.closeTag = closeTag;
    }
    
    @Override
    public void send(Message message) throws IOException
    {
        // Logged before sending, so a message that fails to send is still logged.
        sendMode.log(message);
        super.send(message);
    }
    
    @Override
    public Message recv() throws IOException
    {
        final Message message = super.recv();
        // Logged after receiving, so a message whose recv throws is not logged.
        recvMode.log(message);
        return message;
    }
    
    /**
     * Logs to the send logger using {@link ILogger#write(String) write(String)}:
     * <code><pre>
     * link + \t + flushTag + \n
     * </pre></code>
     */
    @Override
    public void flush() throws IOException
    {
        try
        {
            final ILogger log = sendMode.logger();
            if(log != null && log.isEnabled())
            {
                // Flush is logged through the send logger only.
                log.write(this.link_ + TAB + flushTag + NEWLINE);
            }
        }
        finally
        {
            super.flush();
        }
    }
    
    @Override
    public void close()
    {
        try
        {
            final String line = this.link_ + TAB + closeTag + NEWLINE;
            final ILogger log = recvMode.logger();
            if(log != null && log.isEnabled())
            {
                log.write(line);
            }
            final ILogger logsend = sendMode.logger();
            // When both directions share one logger, the close line is written once.
            if(logsend != log && logsend != null && logsend.isEnabled())
            {
                logsend.write(line);
            }
        }
        finally
        {
            super.close();
        }
    }
    
    static class Mode
    {
        private final ILogger logger;
        private final String tag;
        private final ICommunicationLink link;
        private final boolean logPings;
        private final boolean verbose;
        private final boolean solid;
        
        Mode (String tag, ICommunicationLink link, ILogger logger, boolean pings, boolean verbose, boolean solid)
        {
            this.logger = logger;
            this.tag = tag;
            this.link = link;
            this.logPings = pings;
            this.verbose = verbose;
            this.solid = solid;
        }
        
        void log(Message message)
        {
            // An empty message is skipped unless pings are logged, and a null message from recv is
            // never logged.
            if(logger != null && logger.isEnabled() && message != null && (message.size() > 0 || logPings))
            {
                if(solid)
                {
                    StringBuilder sb = header().append(NEWLINE);
                    for(String line : lines(message))
                    {
                        // Each line is escaped before logging so that control characters in it do
                        // not break the log format.
                        sb.append(SocketCommunicationLink.Escape_.forward(line)).append(NEWLINE);
                    }
                    // An extra newline ends the block, leaving an empty line between entries.
                    logger.write(sb.append(NEWLINE).toString());
                }
                else
                {
                    final String header = header().toString();
                    for(String line : lines(message))
                    {
                        logger.write(header + TAB + SocketCommunicationLink.Escape_.forward(line));
                    }
                    // In non-solid mode a final line with just the header marks the end of the
                    // message.
                    logger.write(header);
                }
            }
        }
        
        Iterable<String> lines(Message mess)
        {
            // Verbose logs the whole message; otherwise only its header lines.
            return verbose ? mess : mess.header();
        }
        
        StringBuilder header()
        {
            return new StringBuilder().append(this.link.toString()).append(TAB).append(this.tag);
        }
        
        ILogger logger()
        {
            return this.logger;
        }
    }
}
