/*
 * Answers a greeting with the link's string form. When the link accepts client properties, it also
 * stores a copy of the greeting body on the link under a typed key, where other code can read what
 * the client sent. The static helpers build the same kind of reply for other callers. The verbose
 * variant also appends one packed key and value entry for each map entry.
 */
package com.zalrizo.net.broker.servant;

import com.zalrizo.net.broker.link.IClientPropertyAware;
import com.zalrizo.net.broker.link.ICommunicationOutput;
import com.zalrizo.net.broker.link.Message;
import com.zalrizo.util.string.IStringTransformer;
import com.zalrizo.util.string.SimpleSplitUnite;
import com.zalrizo.util.string.SpecialStringTransformer;
import com.zalrizo.util.string.SplitUniteHelper;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class HelloServant extends ConfigurableServant
{
    /**
     * The constructor copies the list into a fixed-size list backed by an array. Later changes to
     * the message body therefore do not reach the stored copy.
     */
    public static class HelloMessageBody
    {
        private final List<String> body;
        public HelloMessageBody(List<String> body)
        {
            this.body = Arrays.asList(body.toArray(new String[body.size()]));
        }
        public List<String> body()
        {
            return body;
        }
    }

    public static final IClientPropertyAware.Key<HelloMessageBody> CLIENT_PROPERTY_NAME = IClientPropertyAware.Key.newInstance(HelloMessageBody.class);

    public HelloServant(XMLData xmlData)
    {
        this(names(xmlData, STANDARD_NAME));
    }

    public HelloServant(Collection<String> names)
    {
        super(names);
    }

    @Override
    public void performNormal(ICommunicationOutput link, Message message) throws IOException
    {
        // The reply is sent before the client property is stored.
        link.send(appendBody(message.makeNormalReply(), link));
        if (link instanceof IClientPropertyAware)
            ((IClientPropertyAware)link).putClientProperty(CLIENT_PROPERTY_NAME, new HelloMessageBody(message.body()));
    }

    public static Message appendBody(Message message, ICommunicationOutput link)
    {
        return message.add(link.toString());
    }

    /**
     * Key and value are each passed through SpecialTransformer_ and then united into one body
     * word. The map's iteration order decides the order of the words.
     */
    public static Message appendBodyVerbose(Message message, ICommunicationOutput link, Map<String, String> info)
    {
        appendBody(message, link);

        List<String> buffer = new ArrayList<String>(2);
        for (Map.Entry<String, String> e : info.entrySet())
        {
            buffer.clear();
            buffer.add(SpecialTransformer_.forward(e.getKey()));
            buffer.add(SpecialTransformer_.forward(e.getValue()));
            message.add(SplitUnite_.unite(buffer));
        }
        return message;
    }

    public static final String STANDARD_NAME = "HELO";
    public static final SplitUniteHelper SplitUnite_ = new SplitUniteHelper(new SimpleSplitUnite('=', '!'));
    public static final IStringTransformer SpecialTransformer_ = new SpecialStringTransformer('_');
}
