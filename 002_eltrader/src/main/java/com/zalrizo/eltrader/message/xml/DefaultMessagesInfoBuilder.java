/*
 * Collects the type and class attributes of each Message element. When that element ends, an
 * ELTMessageInfo built from them goes into the ELTAllMessagesInfo given to setMessagesInfoToFill,
 * which must be called before parsing.
 */
package com.zalrizo.eltrader.message.xml;

import com.zalrizo.eltrader.message.ELTAllMessagesInfo;
import com.zalrizo.eltrader.message.ELTMessageInfo;
import com.zalrizo.util.xml.parser.XMLDataBuilderAdapter;

public class DefaultMessagesInfoBuilder extends XMLDataBuilderAdapter
{
    /**
     * Publish data to this object.
     */
    public void setMessagesInfoToFill(ELTAllMessagesInfo messages) 
    {
        messagesInfo = messages;
    }

    public void elementStartMet(String elementName)
    {
        if (elementName.equals(messageElement)) {
            // Reset to empty strings so a Message lacking an attribute gets "" rather than the
            // previous message's value.
            messageType = "";
            messageClass = "";
        }
    }

    public void elementEndMet(String elementName)
    {
        if (elementName.equals(messageElement)) {
            ELTMessageInfo message = new ELTMessageInfo(messageType,messageClass);
            messagesInfo.putMessageInfo(message);
        }
    }

    public void attributeMet(String elementName,
                                String attributeName,
                                String attributeValue)
    {
        // Attributes of elements other than Message are ignored.
        if (elementName.equals(messageElement)) {
            if (attributeName.equals(classAttribute)) {
                messageClass = attributeValue;
            }
            if (attributeName.equals(typeAttribute)) {
                messageType = attributeValue;
            }
        }
    }
 
    private ELTAllMessagesInfo messagesInfo;
    private String messageType;
    private String messageClass;
    private static final String messageElement = "Message";
    private static final String typeAttribute = "type";
    private static final String classAttribute = "class";
}
