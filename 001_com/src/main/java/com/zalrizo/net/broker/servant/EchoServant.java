/*
 * Replies to each request with a normal reply that carries the request body unchanged. Its names
 * come from configuration, with ECHO as the default base name.
 */
package com.zalrizo.net.broker.servant;

import com.zalrizo.net.broker.link.ICommunicationOutput;
import com.zalrizo.net.broker.link.Message;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.util.Collection;

public class EchoServant extends ConfigurableServant
{
    public static final String STANDARD_NAME = "ECHO";

    public EchoServant(XMLData xmlData)
    {
        this(names(xmlData, STANDARD_NAME));
    }

    public EchoServant(Collection<String> names)
    {
        super(names);
    }

    @Override
    public void performNormal(ICommunicationOutput link, Message message) throws IOException
    {
        link.send(message.makeNormalReply().addAll(message.body()));
    }
}
