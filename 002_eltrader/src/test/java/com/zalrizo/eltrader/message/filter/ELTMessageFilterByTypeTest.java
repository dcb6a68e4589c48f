/*
 * Configures a by-type filter from XML, writes it with writeExternal and reads it into a fresh
 * filter with readExternal. The two filters must then give the same toString output, the only
 * comparison made.
 */
package com.zalrizo.eltrader.message.filter;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import com.zalrizo.util.xml.XMLData;

/**
 * A by-type filter configured from a larger document keeps its types through serialization.
 */
public class ELTMessageFilterByTypeTest {

    @Test
    public void restoredFilterFromLargerDocumentKeepsItsTypes() throws Exception {
        ELTMessageFilterByType filter = new ELTMessageFilterByType();
        // The msgTypes attribute sits on a MessageFilter child rather than on the Subscription
        // root, so configure has to find it inside the larger document.
        filter.configure(XMLData.valueOf("<Subscription><MessageFilter msgTypes=\"8\"/></Subscription>"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            filter.writeExternal(out);
        }
        ELTMessageFilterByType restored = new ELTMessageFilterByType();
        restored.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(filter.toString(), restored.toString());
    }
}
