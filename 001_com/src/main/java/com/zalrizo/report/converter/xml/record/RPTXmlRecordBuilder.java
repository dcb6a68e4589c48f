/*
 * Keeps a live RecordList XML document in step with record events: inserts append or update a
 * Record element, changes rewrite an existing one's fields, and removals detach it. For each XML
 * data object, a map from record identifier to its Record element lets each event find its element
 * without searching the document. updateXmlData takes each event for a given data object.
 * makeSnapshot drops the map for the returned data, so later events start with an empty map. Field
 * values are written as attributes, with numeric ones formatted through a reused Value.
 */
package com.zalrizo.report.converter.xml.record;

import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.converter.xml.RPTXmlAbstractBuilder;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RPTXmlRecordBuilder extends RPTXmlAbstractBuilder {

    private static final String RECORD_LIST_ELEMENT = "RecordList";
    private static final String RECORD_ELEMENT = "Record";
    private static final String FIELD_ELEMENT = "Field";
    private static final String ID_ATTR = "id";
    private static final String VALUE_ATTR = "value";
    private static final String RECORD_ID_ATTR = "recordId";

    /**
     * Map for the data object of the latest record event; addRecord, changeRecord and removeRecord
     * read it, so they rely on updateXmlData having set it first.
     */
    private HashMap currentRecords;
    /**
     * Keyed by the XMLData object itself, so lookups depend on XMLData's equals and hashCode.
     */
    private HashMap recordsByData = new HashMap();
    private Value numericValue = new Value();

    @Override
    protected Element createXmlDataRoot() {
        return data_.createNewElement(RECORD_LIST_ELEMENT);
    }
    
    
    @Override
    public XMLData makeSnapshot(IRPTEventSource eventSource, IRPTStateQuery context) throws RPTAccessException {
        XMLData result = super.makeSnapshot(eventSource, context);
            
        HashMap recordsBuffer = (HashMap)recordsByData.get(result);
        if (recordsBuffer != null) {
            recordsBuffer.clear();
            recordsByData.remove(result);

            // The buffer was just cleared and unregistered, so the field is released too, keeping
            // later calls from writing into a map no longer tracked.
            if (currentRecords == recordsBuffer) {
                currentRecords = null;
            }
        }

        return result;
    }

    @Override
    protected void updateXmlData(RPTEvent event, XMLData data) {
        // A root with no children is replaced by a fresh RecordList element before any record is
        // added.
        if (!data.getDocumentRoot().hasChildNodes()) {
            data.setDocumentRoot(data.createNewElement(RECORD_LIST_ELEMENT));
        }

        if (event instanceof RPTRecordEvent) {
            // Each data object gets its own identifier map, created on the first record event for
            // it; non-record events leave currentRecords untouched.
            currentRecords = (HashMap)recordsByData.get(data);
            if (currentRecords == null) {
                currentRecords = new HashMap();
                recordsByData.put(data, currentRecords);
            }
            
            RPTRecordEvent recordEvent = (RPTRecordEvent) event;
            // 0 = add, 1 = remove, 2 = change; other actions are ignored
            switch (recordEvent.getAction()) {
                case RPTRecordEvent.EVENT_RECORD_INSERTED:
                    addRecord(recordEvent, data);
                    break;

                case RPTRecordEvent.EVENT_RECORD_REMOVED:
                    removeRecord(recordEvent, data);
                    break;

                case RPTRecordEvent.EVENT_RECORD_CHANGED:
                    changeRecord(recordEvent, data);
                    break;

                default:
                    break;
            }
        }
    }

    protected void addRecord(RPTRecordEvent recordEvent, XMLData data) {
        // Inserting an identifier already present updates the existing element in place instead of
        // adding a second one, so duplicate inserts do not duplicate Records.
        Element recordElement = (Element) currentRecords.get(recordEvent.getRecordIdentifier());
        if (recordElement != null) {
            updateXmlRecord(recordElement, recordEvent.getNewRecord());
        } else {
            recordElement = data.createNewElement(RECORD_ELEMENT);
            XMLData.setAttributeValueImpl(recordElement, RECORD_ID_ATTR, recordEvent.getRecordIdentifier().toString());
            updateXmlRecord(recordElement, recordEvent.getNewRecord());

            data.getDocumentRoot().appendChild(recordElement);
            currentRecords.put(recordEvent.getRecordIdentifier(), recordElement);
        }
    }

    protected void changeRecord(RPTRecordEvent recordEvent, XMLData data) {
        // A change for an identifier that was never inserted is ignored, and no element is
        // created.
        Element recordElement = (Element) currentRecords.get(recordEvent.getRecordIdentifier());

        if (recordElement != null) {
            updateXmlRecord(recordElement, recordEvent.getNewRecord());
        }
    }

    protected void removeRecord(RPTRecordEvent recordEvent, XMLData data) {
        Element recordElement = (Element) currentRecords.get(recordEvent.getRecordIdentifier());

        if (recordElement != null) {
            // The map entry is dropped only when the element was actually attached; a detached
            // element stays mapped.
            if (recordElement.getParentNode() != null) {
                recordElement.getParentNode().removeChild(recordElement);
                currentRecords.remove(recordEvent.getRecordIdentifier());
            }
        }
    }

    protected void updateXmlRecord(Element recordElement, IRPTRecord record) {
        IRPTRecordContext context = record.getRecordContext();
        int totalFieldCount = context.getNumericFieldCount() + context.getStringFieldCount();

        for (int i = 0; i < totalFieldCount; ++i) {
            Element fieldElement = null;
            Object fieldIdentifier = context.getFieldIdentifierAt(i);
            String fieldIdentifierAsString = fieldIdentifier.toString();

            // Fields are found by a linear scan comparing each child's id attribute with the
            // identifier's toString, so the record element must hold only Element children or the
            // cast fails.
            for (Node child = recordElement.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (fieldIdentifierAsString.equals(((Element) child).getAttribute(ID_ATTR))) {
                    fieldElement = (Element) child;
                    break;
                }
            }

            // New fields are appended at the end, so field order follows the order in which each
            // field first appeared.
            if (fieldElement == null) {
                fieldElement = recordElement.getOwnerDocument().createElement(FIELD_ELEMENT);
                XMLData.setAttributeValueImpl(fieldElement, ID_ATTR, fieldIdentifier.toString());
                recordElement.appendChild(fieldElement);
            }

            if (context.isFieldNumericAt(i)) {
                numericValue.setType(context.getFieldTypeAt(i));
                numericValue.setValue(record.getNumericFieldValueAt(i));
                XMLData.setAttributeValueImpl(fieldElement, VALUE_ATTR, numericValue.stringValue());
            } else {
                XMLData.setAttributeValueImpl(fieldElement, VALUE_ATTR, record.getStringFieldValueAt(i));
            }
        }
    }
}
