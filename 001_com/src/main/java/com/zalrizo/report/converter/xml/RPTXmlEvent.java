/*
 * Report event carrying an XML document. The document is deep-copied on clone and serialized as a
 * string that readExternal parses back.
 */
package com.zalrizo.report.converter.xml;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RPTXmlEvent extends RPTEvent{

    public RPTXmlEvent() {
        super();
    }

    public RPTXmlEvent(Object source, XMLData xmlData, boolean isStateEvent) {
        super(source, isStateEvent);
        this.xmlData= xmlData;
    }

    public XMLData getXMLData() {
        return xmlData;
    }

    /**
     * Copies the document too, so changes to the clone's XML do not reach the original; xmlData
     * must be non-null here.
     */
    public Object clone() {
        RPTXmlEvent event = (RPTXmlEvent)super.clone();
        event.xmlData = xmlData.clone();
        return event;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // Written as text so the reading side can rebuild it with XMLData.valueOf.
        UtilityFunctions.writeString(out, xmlData.stringValue(false, true));
    }

    public void readExternal(ObjectInput in, StringBuilder temp) throws IOException,
            ClassNotFoundException {
        super.readExternal(in, temp);
        xmlData = XMLData.valueOf(UtilityFunctions.readString(in, temp));
    }

    private XMLData xmlData;

}
