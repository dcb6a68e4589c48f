/*
 * Asks ELTMessagesMetaDataComparator.getAddedInformation what a second Messages document adds to a
 * first. Against the base, the changed document reorders messages, marks Side required, drops
 * OrderQty's flag and adds ExecutionReport. Only D and 8 come back, in the changed document's
 * order, and Heartbeat, equal in both, does not.
 */
package com.zalrizo.eltrader.message.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.zalrizo.util.xml.XMLData;

/**
 * What a messages metadata adds to another: the messages that are new or differ in a field.
 */
public class ELTMessagesMetaDataComparatorTest {

    @Test
    public void addedInformationHoldsTheChangedMessagesOnly() {
        XMLData base = XMLData.valueOf("<Messages>"
                + "<Message type='D' name='NewOrderSingle'><Field name='Side'/><Field name='OrderQty' requiredFlag='optional'/></Message>"
                + "<Message type='0' name='Heartbeat'><Field name='TestReqID'/></Message></Messages>");
        XMLData changed = XMLData.valueOf("<Messages>"
                + "<Message type='0' name='Heartbeat'><Field name='TestReqID'/></Message>"
                + "<Message type='D' name='NewOrderSingle'><Field name='Side' requiredFlag='required'/><Field name='OrderQty'/></Message>"
                + "<Message type='8' name='ExecutionReport'><Field name='ExecID'/></Message></Messages>");

        XMLData added = ELTMessagesMetaDataComparator.getAddedInformation(base, changed);
        XMLData[] messages = added.getDocumentParts();
        assertEquals(2, messages.length);
        assertEquals("D", messages[0].getAttributeStringValue("type"));
        assertEquals("8", messages[1].getAttributeStringValue("type"));

        // nothing is added where every message has its equal, in any order
        XMLData reordered = XMLData.valueOf("<Messages>"
                + "<Message type='0' name='Heartbeat'><Field name='TestReqID'/></Message>"
                + "<Message type='D' name='NewOrderSingle'><Field name='OrderQty'/><Field name='Side'/></Message></Messages>");
        // The result is null when nothing is added. Here OrderQty lacks the optional flag, as it
        // also does in changed, so D in changed differs from base only through Side's required
        // flag.
        assertNull(ELTMessagesMetaDataComparator.getAddedInformation(base, reordered));
    }
}
