/*
 * Converts topic names between the internal `::` form and the SmartSockets `/` subject form; the
 * two methods are inverses for names without empty parts.
 */
package com.zalrizo.eventsrvc.talarian;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.extern.ESExtIllegalTopicFormatException;

import java.util.StringTokenizer;

import javax.jms.JMSException;

class ESSmartSocketsTopic
{
    /**
     * `StringTokenizer` treats every `:` as a delimiter and skips empty parts, so `a::b::c`
     * becomes `a/b/c` and `::a::` becomes `a`. A `JMSException` from `getTopicName` is wrapped as
     * `ESExtIllegalTopicFormatException`.
     */
    public static final String topicToExtern(ESTopic topic)
    throws ESExtIllegalTopicFormatException
    {
        try
        {
            String result = "";
            String topicName = topic.getTopicName();
            StringTokenizer tokenizer =
                new StringTokenizer(topicName.replace(ESSmartSocketsDefs.SS_TOPIC_WILDCARD.charAt(0),
                        ESSmartSocketsDefs.SS_TOPIC_WILDCARD.charAt(0)), "::");
            while (tokenizer.hasMoreTokens())
            {
                String part = tokenizer.nextToken();
    
                // check subject names if we can place them into SS
                for (int i = 0; i < ESSmartSocketsDefs.SS_TOPIC_INVALID_START_TOPIC.length; ++i)
                {
                    if (part.charAt(0) == ESSmartSocketsDefs.SS_TOPIC_INVALID_START_TOPIC[i])
                    {
                        throw new ESExtIllegalTopicFormatException("Topic: " + topic.getTopicName() +
                                "cannot be converted to SmartSocket subject because of \"" +
                                part + "\" should not begin from character '" + part.charAt(0));
                    }
                }
    
                if (result.length() != 0)
                {
                    result += ESSmartSocketsDefs.SS_TOPIC_DELIMITER + part;
                }
                else
                {
                    result = part;
                }
            }
    
            return result;
        }
        catch (JMSException e)
        {
            throw new ESExtIllegalTopicFormatException(e);
        }
    }

    /**
     * Splits on `/`, dropping empty parts, and joins with `::`, so `/a//b/` becomes `a::b`. The
     * `ESTopic` itself comes from `EventService.getTopic`.
     */
    public static final ESTopic topicToInternal(String topicName)
    throws ESExtIllegalTopicFormatException
    {
        StringBuilder extTopic = new StringBuilder();
        // replace "/" to "::"
        StringTokenizer tokenizer = new StringTokenizer(topicName, ESSmartSocketsDefs.SS_TOPIC_DELIMITER);
        while (tokenizer.hasMoreTokens())
        {
            if (extTopic.length() != 0)
            {
                extTopic.append("::");
                extTopic.append(tokenizer.nextToken());
            }
            else
            {
                extTopic.append(tokenizer.nextToken());
            }
        }
        
        return EventService.getTopic(extTopic.toString());
    }
}
