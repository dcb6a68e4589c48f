/*
 * Groups the data of one protocol version: the version, messages and comments XML, and its field
 * metadata. The constructor sets all four, and nothing in the class changes them afterwards; any
 * of them may be null.
 */
package com.zalrizo.eltrader.message.superset;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.xml.XMLData;

public class ELTFixProtocolData {
    // Attributes

    private XMLData versionData = null;
    private XMLData messagesData = null;
    private IFieldsMetaData fieldsData = null;
    private XMLData comments = null;

    public ELTFixProtocolData(XMLData versionData, XMLData messagesData,
            IFieldsMetaData fieldsData, XMLData comments) {
        this.versionData = versionData;
        this.messagesData = messagesData;
        this.fieldsData = fieldsData;
        this.comments = comments;
    }

    public XMLData getVersionData() {
        return versionData;
    }

    public XMLData getMessagesData() {
        return messagesData;
    }

    public IFieldsMetaData getFieldsData() {
        return fieldsData;
    }

    public XMLData getComments() {
        return comments;
    }
}
