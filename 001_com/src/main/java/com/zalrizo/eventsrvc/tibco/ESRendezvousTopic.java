/*
 * Converts between internal ESTopic names and Rendezvous subject strings through two static
 * methods. topicToExtern splits the topic name on dots, rejects the topic if any segment starts
 * with a character listed in ESRendezvousDefs.RV_TOPIC_INVALID_START_TOPIC, and rejoins the
 * segments with dots. topicToInternal splits a subject on dots, joins the segments with "::" and
 * resolves the result through EventService.getTopic.
 */
package com.zalrizo.eventsrvc.tibco;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.extern.ESExtIllegalTopicFormatException;

import java.util.StringTokenizer;

import javax.jms.JMSException;

class ESRendezvousTopic
{
    public static final String topicToExtern(ESTopic topic)
    throws ESExtIllegalTopicFormatException
    {
        try
        {        
            StringBuilder subject = new StringBuilder();
            String topicName = topic.getTopicName();
            topicName = topicName.replace("*".charAt(0), "*".charAt(0));

            // StringTokenizer drops empty segments, so "a..b" yields "a" and "b", and a leading or
            // trailing dot disappears from the result.
            StringTokenizer tkzr = new StringTokenizer(topicName, ".");
            while(tkzr.hasMoreTokens())
            {
                String token = tkzr.nextToken();

                for (int i = 0; i < ESRendezvousDefs.RV_TOPIC_INVALID_START_TOPIC.length; i++) 
                {
                    // Only the first character of each segment is checked, and the first match
                    // aborts the whole conversion.
                    if (token.charAt(0) == ESRendezvousDefs.RV_TOPIC_INVALID_START_TOPIC[i])
                    {
                        throw new ESExtIllegalTopicFormatException("Topic: " + topic.getTopicName() + "cannot be converted to Rendezvous subject because of \"" + token + "\" should not begin from character '" + token.charAt(0));
                    }
                }
                // A dot goes in only before segments after the first, so no leading separator
                // appears.
                if (subject.length() != 0)
                {
                    subject.append(".").append(token);
                }
                else
                {
                    subject.append(token);
                }
            }     
            return subject.toString();
        }
        catch(JMSException unexp)
        {
            // getTopicName is the call that can throw JMSException, so callers see only
            // ESExtIllegalTopicFormatException.
            throw new ESExtIllegalTopicFormatException(unexp);
        }    
    }
    
    public static final ESTopic topicToInternal(String subject)
    throws ESExtIllegalTopicFormatException
    {
        String topicName = "";

        StringTokenizer tkzr = new StringTokenizer(subject, ".");
        while(tkzr.hasMoreTokens())
        {
            if (topicName.length() != 0)
            {
                // For example "a.b.c" becomes "a::b::c"; an empty or all-dot subject leaves the
                // name empty.
                topicName += "::" + tkzr.nextToken();
            }
            else
            {
                topicName = tkzr.nextToken();
            }
        }        
        return EventService.getTopic(topicName);
    }
}
