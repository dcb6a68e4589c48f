/*
 * Replies to each request with the current time in two forms: milliseconds since the epoch, and a
 * string formatted with the default time zone that includes the zone offset. The clock is read
 * through the package-private now() method.
 */
package com.zalrizo.net.broker.servant;

import com.zalrizo.net.broker.link.ICommunicationOutput;
import com.zalrizo.net.broker.link.Message;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

public class ClockServant extends ConfigurableServant
{
    public static final String STANDARD_NAME = "CLCK";

    public ClockServant(XMLData xmlData)
    {
        this(names(xmlData, STANDARD_NAME));
    }

    public ClockServant(Collection<String> names)
    {
        super(names);
    }

    @Override
    public void performNormal(ICommunicationOutput link, Message message) throws IOException
    {
        // A new formatter is made on every call, because SimpleDateFormat is not thread-safe and
        // must not be shared between concurrent requests.
        SimpleDateFormat format = new SimpleDateFormat(PATTERN);
        // The clock is read once so that both reply fields describe the same instant.
        long now = now();
        link.send(message.makeNormalReply().add(String.valueOf(now)).add(format.format(new Date(now))));
    }

    long now()
    {
        return System.currentTimeMillis();
    }

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss.SSS Z";
}
