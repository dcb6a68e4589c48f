/*
 * Converts ELT messages to and from XML text through ELTFieldGroupXMLConverter. Parsing turns the
 * XML into field groups and wraps each one as a message. Writing gathers each message's field
 * group and renders the resulting XMLData. Partial writing first clones each group and prunes the
 * fields whose tags are not among the requested keys, recursing into child groups.
 */
package com.zalrizo.eltrader.message.conversion.xml;

import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTFieldGroupXMLConverter;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.conversion.IELTStringMessageConverter;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Converts Field Groups to and from XML String Message.
 */
public class ELTXmlStringMessageConverter implements IELTStringMessageConverter {

//  -------- Converter Type Methods --------

    private final String typeName = "xml";
    
    public Object getType() {
        return typeName;
    }

//  ------ String -> ELTMessage Methods ------
    
    public ELTMessage[] convertFromString(String str) {
        XMLData xmlData = null;
        ELTFieldGroup[] fieldGroups = null;
        try {
            // A parse failure is reported as an IllegalArgumentException carrying the cause.
            xmlData = XMLData.valueOfWithException(str);
            fieldGroups = ELTFieldGroupXMLConverter.convertXMLDataToFieldGroups(xmlData);
        } catch (XMLBadDataException ex) {
            throw new IllegalArgumentException("String is not valid XML message data", ex);
        }
        
        // Each parsed field group becomes one message, in the order the XML converter returned
        // them.
        ELTMessage[] messages  = new ELTMessage[fieldGroups.length];
        for (int i = 0; i < fieldGroups.length; i++) {
            messages[i] = ELTMessage.valueOf(fieldGroups[i], false); 
        }
        
        return messages;
    }
    
    public boolean doesSupportFromString() {
        return true;
    }

//  ------ ELTMessage[] -> String Methods ------

    public String convertToString(ELTMessage[] messages) {
        // The groups from getFields are passed without cloning, unlike the partial conversion,
        // which prunes its groups.
        ELTFieldGroup[] groups = new ELTFieldGroup[messages.length];
        for (int i = 0; i < messages.length; i++) 
            groups[i] = messages[i].getFields();
        return ELTFieldGroupXMLConverter.convertFieldGroupsToXMLData(groups).stringValue(true, true);
    }
    
    public boolean doesSupportToString() {
        return true;
    }

//  ------ Partially convert message bodies to sting ------
    
    public String convertPartialToString(ELTMessage[] messages, int[] keys) {
        ELTFieldGroup[] groups = new ELTFieldGroup[messages.length];
        for (int i = 0; i < messages.length; i++) {
            // Pruning acts on the group returned by clone(), not on the one getFields returned.
            groups[i] = messages[i].getFields().clone();
            removeFieldsNotIn(groups[i], keys);
        }
        return ELTFieldGroupXMLConverter.convertFieldGroupsToXMLData(groups).stringValue(true, true);
    }
    
    public boolean doesSupportPartialToString() {
        return true;
    }

//  ------ Internals ------
    
    /**
     * Recursively removes fields whose tags are not contained in <code>arr</code>.
     */
    private void removeFieldsNotIn(ELTFieldGroup fg, int[] arr) {
        // binarySearch below needs a sorted array; this sort reorders the caller's keys array in
        // place and repeats on every recursive call.
        Arrays.sort(arr);
        // The walk holds fg's monitor, so other code that synchronizes on the same group waits
        // until pruning ends.
        synchronized(fg) {
            Iterator it = fg.getContent();
            while (it.hasNext()) {
                // Each content item is either a field, checked by its tag, or an iterator over
                // child groups, each of which is pruned recursively with the same keys.
                Object obj = it.next(); 
                if (obj instanceof ELTField) {
                    int tag = ((ELTField) obj).tag();
                    // A negative search result means the tag is absent: keys sorted to {11, 35}
                    // remove a field with tag 55 but keep tag 35.
                    if (Arrays.binarySearch(arr, tag) < 0) {
                        it.remove();
                        fg.removeField(tag);
                    }
                } else if (obj instanceof Iterator) {
                    Iterator childrenIterator = (Iterator) obj;
                    while (childrenIterator.hasNext()) {
                        ELTFieldGroup child = (ELTFieldGroup) childrenIterator.next();
                        removeFieldsNotIn(child, arr);
                    }
                }
            }
        }
    }

}
