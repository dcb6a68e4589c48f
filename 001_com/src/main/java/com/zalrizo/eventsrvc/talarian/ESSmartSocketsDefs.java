/*
 * Holds the config attribute name, the SmartSockets subject delimiter and wildcard, and the named
 * message parameters used by the talarian event service classes.
 */
package com.zalrizo.eventsrvc.talarian;

import com.zalrizo.eventsrvc.ESDefs;

class ESSmartSocketsDefs
extends ESDefs
{
    /**
     * Attribute read by the broker's `XMLData` constructor to choose the messaging domain.
     */
    public static final String CFG_MESSAGING_DOMAIN = "Domain";

    public static final String SS_TOPIC_DELIMITER = "/";
    public static final String SS_TOPIC_WILDCARD = "*";
    // characters a topic part may not begin with
    public static final char[] SS_TOPIC_INVALID_START_TOPIC = 
        new char[0];

    public static final String PARAM_NAME_EVENT_CLASS_NAME = "EVENT_CLASS_NAME";
    public static final String PARAM_NAME_EVENT_STRING_DATA = "EVENT_STRING_DATA";
    public static final String PARAM_NAME_EVENT_FILTER = "EVENT_FILTER";
    public static final String PARAM_NAME_EVENT_PROPERTIES = "EVENT_PROPERTIES";

}
