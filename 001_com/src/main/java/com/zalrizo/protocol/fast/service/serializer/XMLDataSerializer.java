/*
 * Carries an XMLData value as a single Unicode field tagged "XML". Encoding writes the value's
 * string form. Decoding stores the field text in processTag and parses it in deserialize.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.util.xml.XMLData;

import javax.annotation.Nonnull;

public class XMLDataSerializer implements IFastServiceParameterSerializer<XMLData> {
    private int xmlTag;
    private String xmlText;

    @Override
    public void initialize(Class<XMLData> xmlDataClass, IFastServiceTagProvider tagProvider) {
        xmlTag = tagProvider.getTag("XML", FastFieldType.UNICODE);
    }

    @Override
    public void serialize(IFastMessage message, @Nonnull XMLData value) {
        message.setStringValueByFieldTag(xmlTag, value.stringValue());
    }

    @Override
    public void prepare() {
        xmlText = null;
    }

    @Override
    public boolean processTag(IFastMessage message, int fieldIndex, int tag) {
        if (tag == xmlTag) {
            xmlText = message.getStringValueAt(fieldIndex);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public XMLData deserialize() {
        // No XML field since the last prepare yields null rather than an empty document.
        if (xmlText == null) {
            return null;
        } else {
            XMLData xmlData = XMLData.valueOf(xmlText);
            // Clears the stored text after parsing, so a later deserialize with no new field
            // returns null instead of the same document again.
            prepare();
            return xmlData;
        }
    }
}
