package com.zalrizo.eltrader.message.filter;

import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.util.Arrays;

/**
 * This filter accepts an ELTMessage only when its type is one of configured types.
 * <p>
 * Configuration format is defined by an xml-document:
 * <pre>
 * <MessageFilter msgTypes="msgType[, msgType, ...]">
 * /<MessageFilter>
 * </pre>
 * For a list of possible values of 'msgType' see ELT constants.
 */
public class ELTMessageFilterByType
extends ELTMessageFilterBase {

    static final long serialVersionUID = 4851227578399632846L;

    private String[] msgTypes = null;

    public boolean accept(ELTMessage m) {
        // No configured types (attribute absent) means every message is rejected.
        if (null == msgTypes)
            return false;
        // Binary search relies on parseConfig having sorted msgTypes.
        return (Arrays.binarySearch(msgTypes, m.msgType()) >= 0);
    }

    public void parseConfig(XMLData config)
    throws XMLException, BadConfigInfoException {
        msgTypes = config.getAttributeArrayValue("msgTypes");
        // Sorting is required for the binary search in accept; a missing attribute leaves msgTypes
        // null.
        if (null != msgTypes)
            Arrays.sort(msgTypes);
    } //parseConfig

    /**
     * @see Object#toString()
     */
    public String toString() {
        return getClass().getName() +
            ArrayUtilityFunctions.asList(msgTypes).toString();
    } //toString

} //class
