/*
 * Element and attribute names for the record event XML, shared by writer and reader. The Record
 * and Field identifier attributes both use "id" and are told apart by the element they sit on.
 * getRootName can be overridden to rename the root.
 */
package com.zalrizo.report.converter.xml.record;

import com.zalrizo.report.converter.IRPTEventConverter;

public abstract class RPTXmlRecordEventConverter implements IRPTEventConverter {

    static public final String RECORD_EVENT_ELEMENT = "RecordEvent";
    static public final String ACTION_ATTR = "action";
    static public final String RECORD_ELEMENT = "Record";
    static public final String RECORD_IDENTIFIER_ATTR = "id";
    static public final String FIELD_ELEMENT = "Field";
    static public final String FIELD_IDENTIFIER_ATTR = "id";
    static public final String FIELD_VALUE_ATTR = "value";
    public final static String FIELD_TYPE_ATTR = "type";

    protected String getRootName() {
        return RECORD_EVENT_ELEMENT;
    }
}
