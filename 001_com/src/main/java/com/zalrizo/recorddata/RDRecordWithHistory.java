/*
 * Keeps an ordered history of records and presents the most recently added one as the record
 * itself. putRecord appends to the list and makes its argument current, and clearHistory empties
 * both. Nearly every IRDRecord method forwards to that current record, so reads and writes through
 * this object touch only the latest entry, while getRecordCount and getRecordAt reach the earlier
 * ones. Before the first putRecord, or after clearHistory, the forwarding methods call through a
 * null reference and throw NullPointerException; only the two readExternal methods first create an
 * RDRecord.
 */
package com.zalrizo.recorddata;

import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class RDRecordWithHistory implements IRDRecordWithHistory
{
    /**
     * History in insertion order, oldest at index 0; putting the same instance twice keeps two
     * entries.
     */
    private List<IRDRecord> records = new ArrayList<IRDRecord>();
    /**
     * Current record for every forwarded call; putRecord and clearHistory keep it equal to the
     * last list element, or null when the list is empty.
     */
    private IRDRecord lastRecord;

    @Override
    public int getRecordCount()
    {
        return records.size();
    }

    /**
     * The index is 0-based, so 0 is the oldest record and getRecordCount()-1 is the current one;
     * an out-of-range index throws IndexOutOfBoundsException from the list.
     */
    @Override
    public IRDRecord getRecordAt(int index)
    {
        return records.get(index);
    }

    /**
     * Appending both grows the history and redirects every later forwarded call to this record;
     * records put earlier stay reachable only through getRecordAt.
     */
    public void putRecord(IRDRecord record)
    {
        records.add(record);
        lastRecord = record;
    }

    /**
     * Afterwards getRecordCount returns 0, and forwarding methods fail until putRecord is called
     * again.
     */
    public void clearHistory()
    {
        records.clear();
        lastRecord = null;
    }

    /**
     * May return null; only the readExternal methods check for that before using the result.
     */
    private final IRDRecord getLastRecord()
    {
        return lastRecord;
    }

    /**
     * Returns string representation of this object.
     *
     * @return the string representation.
     */
    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer(getClass().getName());
        buf.append("{");
        // For two records the text is the class name, then "{", then "\nrecord[0] = " and
        // "\nrecord[1] = ", each followed by that record's own toString, then "\n}"; an empty
        // history gives the name followed by "{\n}".
        for (int i = 0; i < getRecordCount(); i++)
        {
            buf.append("\nrecord[");
            buf.append(i);
            buf.append("] = ");
            buf.append(getRecordAt(i));
        }
        buf.append("\n}");
        return buf.toString();
    }

    /**
     * Name and parent name come from the current record only; earlier records in the history may
     * hold different values.
     */
    @Override
    public String getName()
    {
        return getLastRecord().getName();
    }

    @Override
    public void setName(String name)
    {
        getLastRecord().setName(name);
    }

    @Override
    public String getParentRecordName()
    {
        return getLastRecord().getParentRecordName();
    }

    @Override
    public void setParentRecordName(String name)
    {
        getLastRecord().setParentRecordName(name);
    }

    @Override
    public int[] getTags()
    {
        return getLastRecord().getTags();
    }

    @Override
    public IIntIterator getTagIterator()
    {
        return getLastRecord().getTagIterator();
    }

    @Override
    public boolean isFieldValueSet(int tag)
    {
        return getLastRecord().isFieldValueSet(tag);
    }

    @Override
    public boolean isFieldInContext(int tag)
    {
        return getLastRecord().isFieldInContext(tag);
    }

    @Override
    public void setCharFieldValue(int tag, char value)
    {
        getLastRecord().setCharFieldValue(tag, value);
    }

    /**
     * Copies into the current record; the source may be any record, including an earlier one
     * fetched with getRecordAt.
     */
    @Override
    public void copyFieldsFromRecord(IRDRecord record)
    {
        getLastRecord().copyFieldsFromRecord(record);
    }

    @Override
    public IntArrayList copyFieldsFromRecord(IRDRecord record, boolean collectTags, boolean copyAll)
    {
        return getLastRecord().copyFieldsFromRecord(record, collectTags, copyAll);
    }

    @Override
    public void copyFieldFromRecord(int tag, IRDRecord record)
    {
        getLastRecord().copyFieldFromRecord(tag, record);
    }

    @Override
    public void setIntFieldValue(int tag, int i)
    {
        getLastRecord().setIntFieldValue(tag, i);
    }

    @Override
    public void setLongFieldValue(int tag, long l)
    {
        getLastRecord().setLongFieldValue(tag, l);
    }

    @Override
    public void setLongBitFieldValue(int tag, long l)
    {
        getLastRecord().setLongBitFieldValue(tag, l);
    }

    @Override
    public void setFloatFieldValue(int tag, float f)
    {
        getLastRecord().setFloatFieldValue(tag, f);
    }

    @Override
    public void setDoubleFieldValue(int tag, double d)
    {
        getLastRecord().setDoubleFieldValue(tag, d);
    }

    @Override
    public void setNanosSinceEpoch(int tag, long nano)
    {
        getLastRecord().setNanosSinceEpoch(tag, nano);
    }

    @Override
    public void setStringFieldValue(int tag, String s)
    {
        getLastRecord().setStringFieldValue(tag, s);
    }

    @Override
    public void setXMLDataFieldValue(int tag, XMLData value)
    {
        getLastRecord().setXMLDataFieldValue(tag, value);
    }

    @Override
    public void setObjectFieldValue(int tag, Object value)
    {
        getLastRecord().setObjectFieldValue(tag, value);
    }

    @Override
    public void setTimestamp(long timestamp)
    {
        getLastRecord().setTimestamp(timestamp);
    }

    @Override
    public char getCharFieldValue(int tag)
    {
        return getLastRecord().getCharFieldValue(tag);
    }

    @Override
    public int getIntFieldValue(int tag)
    {
        return getLastRecord().getIntFieldValue(tag);
    }

    @Override
    public long getLongFieldValue(int tag)
    {
        return getLastRecord().getLongFieldValue(tag);
    }

    @Override
    public long getLongBitFieldValue(int tag)
    {
        return getLastRecord().getLongBitFieldValue(tag);
    }

    @Override
    public float getFloatFieldValue(int tag)
    {
        return getLastRecord().getFloatFieldValue(tag);
    }

    @Override
    public double getDoubleFieldValue(int tag)
    {
        return getLastRecord().getDoubleFieldValue(tag);
    }

    @Override
    public long getNanosSinceEpoch(int tag)
    {
        return getLastRecord().getNanosSinceEpoch(tag);
    }

    @Override
    public String getStringFieldValue(int tag)
    {
        return getLastRecord().getStringFieldValue(tag);
    }

    @Override
    public XMLData getXMLDataFieldValue(int tag)
    {
        return getLastRecord().getXMLDataFieldValue(tag);
    }

    @Override
    public Object getObjectFieldValue(int tag)
    {
        return getLastRecord().getObjectFieldValue(tag);
    }

    @Override
    public long getTimestamp()
    {
        return getLastRecord().getTimestamp();
    }

    /**
     * The context is applied only to the current record, and earlier entries keep whatever context
     * they already had.
     */
    @Override
    public void initialize(int contextIndex, IRDRecordContext context)
    {
        getLastRecord().initialize(contextIndex, context);
    }

    @Override
    public void setContext(int contextIndex, IRDRecordContext context)
    {
        getLastRecord().setContext(contextIndex, context);
    }

    @Override
    public int getContextIndex()
    {
        return getLastRecord().getContextIndex();
    }

    @Override
    public IRDRecordContext getContext()
    {
        return getLastRecord().getContext();
    }

    @Override
    public boolean isContextSet()
    {
        return getLastRecord().isContextSet();
    }

    @Override
    public void setStringFieldValueAt(int fieldIndex, String s)
    {
        getLastRecord().setStringFieldValueAt(fieldIndex, s);
    }

    @Override
    public void setNumericFieldValueAt(int fieldIndex, double newValue)
    {
        getLastRecord().setNumericFieldValueAt(fieldIndex, newValue);
    }

    @Override
    public void setNanosSinceEpochAt(int fieldIndex, long fieldValue)
    {
        getLastRecord().setNanosSinceEpochAt(fieldIndex, fieldValue);
    }

    @Override
    public String toString(int[] tags)
    {
        return getLastRecord().toString(tags);
    }

    @Override
    public String toString(int[] tags, int precision)
    {
        return getLastRecord().toString(tags, precision);
    }

    @Override
    public String toString(int detailLevel)
    {
        return getLastRecord().toString(detailLevel);
    }

    @Override
    public Object getIdentifier()
    {
        return getLastRecord().getIdentifier();
    }

    /**
     * Function returns the value of the specified field as String.
     *
     * @param fieldIndex the 0-based field index in context
     * @return the value of the specified field
     */
    @Override
    public String getStringFieldValueAt(int fieldIndex)
    {
        return getLastRecord().getStringFieldValueAt(fieldIndex);
    }

    /**
     * Function returns the value of the specified field as double.
     *
     * @param fieldIndex the 0-based field index in context
     * @return the value of the specified field
     */
    @Override
    public double getNumericFieldValueAt(int fieldIndex)
    {
        return getLastRecord().getNumericFieldValueAt(fieldIndex);
    }

    @Override
    public long getNanosSinceEpochAt(int fieldIndex)
    {
        return getLastRecord().getNanosSinceEpochAt(fieldIndex);
    }

    @Override
    public IRPTRecordContext getRecordContext()
    {
        return getLastRecord().getRecordContext();
    }

    /**
     * Returns a copy of the current record alone, so the result carries none of the earlier
     * history.
     */
    @Override
    public Object clone()
    {
        try
        {
            return getLastRecord().clone();
        }
        catch (Throwable t)
        {
            // Any throwable from the delegate, including a checked CloneNotSupportedException,
            // escapes unchanged; the throw keyword is there only for the compiler, since
            // rethrowUnchecked never returns normally.
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public int getImplId()
    {
        return getLastRecord().getImplId();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Only the current record is written, so a later readExternal restores a single record and
        // the earlier history is lost.
        getLastRecord().writeExternal(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // On an empty history a new RDRecord is appended to read into; otherwise the stream
        // overwrites the current record in place and the count does not change.
        if (null == getLastRecord())
            putRecord(new RDRecord());
        getLastRecord().readExternal(in);
    }

    @Override
    public void clearFields(double deletedValue, String deletedTextValue)
    {
        getLastRecord().clearFields(deletedValue, deletedTextValue);
    }

    @Override
    public void readExternal(ObjectInput in, StringBuilder sb) throws IOException, ClassNotFoundException
    {
        // Same lazy creation as the other readExternal overload; the StringBuilder is passed on to
        // the current record without being touched here.
        if (null == getLastRecord())
            putRecord(new RDRecord());
        getLastRecord().readExternal(in, sb);
    }

    @Override
    public boolean isFieldUpdated(int tag)
    {
        // This wrapper keeps no per-field update state, so the query is rejected instead of
        // forwarded, consistent with isMaintainUpdateFlags returning false.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isMaintainUpdateFlags()
    {
        return false;
    }

    /**
     * Fixed at 0 whatever the current record holds, and final so subclasses cannot change it; the
     * matching setter throws instead of storing a value.
     */
    @Override
    public final long getSocketWriteTimestamp()
    {
        return 0;
    }

    @Override
    public void setSocketWriteTimestamp(long socketWriteTimestamp)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Rethrows the given throwable unchanged, without declaring checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // At the call site T is inferred as RuntimeException, so no throws clause is needed, and
        // because the cast is erased, the original checked or unchecked throwable propagates as it
        // is; the RuntimeException return type exists only so callers can write throw in front of
        // the call.
        throw (T) thrown;
    }
}
