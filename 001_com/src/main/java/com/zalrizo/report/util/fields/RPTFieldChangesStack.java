/*
 * Records the changed fields of a record twice: as a flag for each field and as a stack of field
 * indices in the order each field was first marked, with separate numeric and string counts. The
 * flags answer membership directly, while the stack gives the n-th changed field and feeds the
 * built-in iterator. Both arrays are sized from the record context's field count at construction.
 * Clearing resets only the flags and counts, which leaves old stack entries unreachable because
 * every read is bounded by the count sum.
 */
package com.zalrizo.report.util.fields;

import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.GlobalSystem;

import java.util.ArrayList;
import java.util.Arrays;

public class RPTFieldChangesStack implements IRPTFieldChanges, Cloneable
{
    private boolean[] changedFlags;
    private boolean anyChanged; // optimization if changed any or not
    private int[] changedIndices;
    private int numericChangedCount;
    private int stringChangedCount;
    private IRPTRecordContext recordContext;
    
    public RPTFieldChangesStack(IRPTRecordContext recordContext_)
    {
        recordContext = recordContext_;
        changedFlags = new boolean[recordContext.getFieldCount()];
        Arrays.fill(changedFlags, false);
        anyChanged = false;
        changedIndices = new int[recordContext_.getFieldCount()];
        numericChangedCount = 0;
        stringChangedCount = 0;
    }

    public boolean setFieldChangedAt(int fieldIndex)
    {
        boolean firstChange = false;
        if (!changedFlags[fieldIndex]) // not already changed
        {
            // changes are stored in the order they occur
            changedFlags[fieldIndex] = true;
            // The next free slot in the stack is the current total count; for example, marking
            // field 7 and then field 3 gives the stack [7, 3], and position 1 returns 3.
            int cindex = numericChangedCount + stringChangedCount;
            changedIndices[cindex] = fieldIndex;
            if (recordContext.isFieldNumericAt(fieldIndex))
                numericChangedCount++;
            else
                stringChangedCount++;
            anyChanged = true; // register changes
            firstChange = true;
        }
        return firstChange;
    }

    public boolean isFieldChangedAt(int fieldIndex)
    {
        return changedFlags[fieldIndex];
    }

    public final boolean wereFieldsChanged()
    {
        return anyChanged;
    }

    public void markAllFieldsChanged()
    {
        // Nothing is done when every slot is already filled. Otherwise the stack is rewritten in
        // field order, which loses the order of earlier marks.
        if (numericChangedCount + stringChangedCount != changedIndices.length)
        {
            Arrays.fill(changedFlags, true);
            anyChanged = true;
            numericChangedCount = recordContext.getNumericFieldCount();
            stringChangedCount = recordContext.getStringFieldCount();
            for(int i = 0; i < changedIndices.length; i++)
                changedIndices[i] = i;
        }
    }

    public void markAllFieldsNonChanged()
    {
        // anyChanged avoids filling the array when nothing was marked.
        if (anyChanged)
        {
            Arrays.fill(changedFlags, false);
            anyChanged = false;
            numericChangedCount = 0;
            stringChangedCount = 0;
        }
    }

    public int getChangedNumericFieldCount()
    {
        return numericChangedCount;
    }

    public int getChangedStringFieldCount()
    {
        return stringChangedCount;
    }

    public int getChangedFieldIndexInRecord(int number)
    {
        // There is no check against the count, so callers must pass a number below size().
        return changedIndices[number];
    }

    public RPTFieldChangesStack clone()
    {
        try
        {
            RPTFieldChangesStack cloned = (RPTFieldChangesStack)super.clone();
            // The arrays are copied so the clone's marks are independent of this object's, while
            // the record context stays shared.
            cloned.changedIndices = changedIndices.clone();
            cloned.changedFlags = changedFlags.clone();
            return cloned;
        }
        catch(CloneNotSupportedException err) // not possible
        {
            GlobalSystem.getLogFacility().error().write(err);
            return null;
        }
    }
    
    public String toString()
    {
        StringBuilder content = new StringBuilder();
        // Produces text such as "current changes stack: count=2n/1s; changed=[a, b, c]", with the
        // identifiers listed in the order they were marked.
        content.append("current changes stack: count=")
            .append(numericChangedCount).append("n/").append(stringChangedCount).append("s; changed=");
        ArrayList flds = new ArrayList();
        int cnt = numericChangedCount + stringChangedCount;
        for(int i = 0; i < cnt; i++)
            flds.add(recordContext.getFieldIdentifierAt(changedIndices[i]));
        content.append(flds);
        return content.toString();
    }
    
    //
    // IIntResettableSizedIterator implementation
    //
    // For now it is not cursor, so the iteration index.
    private volatile int recordIteratorIndex_;
    /**
     * The cursor walks the stack in mark order; call reset before iterating again.
     */
    public void reset() { recordIteratorIndex_ = 0; }
    public boolean hasNext() { return recordIteratorIndex_ < numericChangedCount + stringChangedCount; }
    public int next() { return changedIndices[recordIteratorIndex_++]; }
    public int size() { return numericChangedCount + stringChangedCount; }
}
