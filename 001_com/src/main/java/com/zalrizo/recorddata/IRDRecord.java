/*
 * Contract for a named record whose fields are addressed by integer tags. It has typed getters and
 * setters for char, int, long, float, double, nanosecond, string, XML and object values. A record
 * is bound to an IRDRecordContext and a context index through initialize or setContext. The
 * at-index setters take positions that the context maps to and from tags. It also carries a
 * timestamp, a socket write timestamp, a parent record name and per-field set and update flags. It
 * is cloneable, externalizable and reportable.
 */
package com.zalrizo.recorddata;

import com.zalrizo.jms.eventsrvc.message.IESExternalizable;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.util.IDebugStringProvider;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.xml.XMLData;

public interface IRDRecord extends IESExternalizable, IRPTRecord, IDebugStringProvider, Cloneable {

    String getName();

    void setName(String pName);

    String getParentRecordName();

    void setParentRecordName(String pName);

    int[] getTags();

    IIntIterator getTagIterator();

    boolean isFieldValueSet(int pTag);

    boolean isFieldInContext(int pTag);

    void setCharFieldValue(int pTag, char pValue);

    /**
     * Copies every field of the source; the overload below adds tag collection and copying of
     * clear instructions.
     */
    void copyFieldsFromRecord(IRDRecord pSourceRecord);

    void copyFieldFromRecord(int pTag, IRDRecord pSourceRecord);

    /**
     * Copies the numeric and string fields of the source record; with pCollectTags, returns the tags
     * of the changed fields in an IntArrayList; with pCopyAll, clear instructions are copied as values.
     */
    IntArrayList copyFieldsFromRecord(IRDRecord pSourceRecord, boolean pCollectTags, boolean pCopyAll);

    void setIntFieldValue(int pTag, int pValue);

    void setLongFieldValue(int pTag, long pValue);

    void setLongBitFieldValue(int pTag, long pValue);

    void setFloatFieldValue(int pTag, float pValue);

    void setDoubleFieldValue(int pTag, double pValue);

    void setNanosSinceEpoch(int pTag, long pValue);

    void setStringFieldValue(int pTag, String pValue);

    void setXMLDataFieldValue(int pTag, XMLData pValue);

    void setObjectFieldValue(int pTag, Object pValue);

    void setTimestamp(long pTimestamp);

    char getCharFieldValue(int pTag);

    int getIntFieldValue(int pTag);

    long getLongFieldValue(int pTag);

    long getLongBitFieldValue(int pTag);

    float getFloatFieldValue(int pTag);

    double getDoubleFieldValue(int pTag);

    long getNanosSinceEpoch(int pTag);

    String getStringFieldValue(int pTag);

    XMLData getXMLDataFieldValue(int pTag);

    Object getObjectFieldValue(int pTag);

    long getTimestamp();

    /**
     * Binds the context and its index; getContextIndex, getContext and isContextSet read this
     * binding back.
     */
    void initialize(int pContextIndex, IRDRecordContext pContext);

    void setContext(int pContextIndex, IRDRecordContext pContext);

    int getContextIndex();

    IRDRecordContext getContext();

    boolean isContextSet();

    void setStringFieldValueAt(int pIndex, String pValue);

    /**
     * Index setters write straight into the numeric, string or nanosecond slot instead of
     * resolving a tag.
     */
    void setNumericFieldValueAt(int pIndex, double pValue);

    void setNanosSinceEpochAt(int pIndex, long pValue);

    /**
     * Takes the default numeric and string values to clear fields with.
     */
    void clearFields(double pDefaultNumericValue, String pDefaultStringValue);

    /**
     * Prints only the listed tags; the overload adds a numeric precision.
     */
    String toString(int[] pTagsToPrint);

    String toString(int[] pTagsToPrint, int pPrecision);

    /**
     * Per-field update state; isMaintainUpdateFlags tells whether the record keeps these flags.
     */
    boolean isFieldUpdated(int pTag);

    boolean isMaintainUpdateFlags();

    long getSocketWriteTimestamp();

    void setSocketWriteTimestamp(long pTimestamp);
}
