/*
 * Tracks which fields of a record have changed, using a bit set sized to the record context's
 * field count and separate counts of changed numeric and string fields. Callers mark fields, test
 * them, set or clear all marks, and read the n-th changed field either through
 * getChangedFieldIndexInRecord or by iterating. The lookup caches the last position asked for and
 * its field index, so stepping forward or back one at a time avoids a rescan. Every call that
 * changes the bits drops that cache.
 */
package com.zalrizo.report.util.fields;

import com.zalrizo.collections.set.BitSet;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.RunningProfile;
import com.zalrizo.util.iterator.BitSetIntIterator;

public class RPTFieldChangesBitSet implements IRPTFieldChanges
{
    private final IRPTRecordContext recordContext;
    private BitSet changedBits;
    private BitSetIntIterator changedIterator;
    private short numericChangedCount = 0;
    private short stringChangedCount = 0;
    /**
     * Short.MIN_VALUE means nothing is cached, since no non-negative request equals it or lies
     * next to it.
     */
    private short lastRequestedIndex  = Short.MIN_VALUE; // last iteration index in changed field collection  
    private short lastRequestedRecordIndex = -1; // record index found for the last requested index  
    
    public RPTFieldChangesBitSet(IRPTRecordContext recordContext)
    {
        this.recordContext = recordContext;
        changedBits = new BitSet(recordContext.getFieldCount());
        changedIterator = new BitSetIntIterator(changedBits);
    }
    
    public boolean setFieldChangedAt(int index)
    {
        boolean changesAdded = false;
        // getAndSet returns the earlier bit, so the counts grow only the first time a field is
        // marked.
        if (!changedBits.getAndSet(index)) // not already changed
        {
            changesAdded = true;
            lastRequestedIndex = Short.MIN_VALUE; // cached position no longer valid
            if (recordContext.isFieldNumericAt(index))
                numericChangedCount++;
            else
                stringChangedCount++;
        }
        return changesAdded;
    }
    
    public boolean isFieldChangedAt(int index)
    {
        return changedBits.get(index);
    }
    
    public boolean wereFieldsChanged()
    {
        return (numericChangedCount > 0 || stringChangedCount > 0);
    }

    public void markAllFieldsChanged()
    {
        changedBits.set(0, changedBits.size());
        // The counts are taken from the record context rather than counted from the bits.
        numericChangedCount = (short)recordContext.getNumericFieldCount();
        stringChangedCount = (short)recordContext.getStringFieldCount();
        lastRequestedIndex = Short.MIN_VALUE; // reset in any case
    }

    public void markAllFieldsNonChanged()
    {
        changedBits.clear();
        numericChangedCount = 0;
        stringChangedCount = 0;
        lastRequestedIndex = Short.MIN_VALUE; // reset in any case
    }
    
    public int getChangedNumericFieldCount()
    {
        return numericChangedCount;
    }

    public int getChangedStringFieldCount()
    {
        return stringChangedCount;
    }
    
    public int getChangedFieldIndexInRecord(int numIndex)
    {
        // Uses the last requested position to search neighbouring indices quickly.
    	int changedIndex;
    	// With bits {2, 5, 9}, request 0 gives 2, then 1 gives nextSetBit(3) = 5, then 2 gives 9;
    	// going back to 1 gives previousSetBit(8) = 5.
    	if (numIndex == 0) {
            changedIndex = changedBits.nextSetBit(0);    		
    	} else if (numIndex == lastRequestedIndex) {
    		// do nothing - the previous changed index is in lastRequestedRecordIndex
    		changedIndex = lastRequestedRecordIndex;
    	}
    	else if (numIndex == lastRequestedIndex + 1) 
    		changedIndex = changedBits.nextSetBit(lastRequestedRecordIndex + 1);
    	else if (numIndex == lastRequestedIndex - 1) 
    		changedIndex = changedBits.previousSetBit(lastRequestedRecordIndex - 1);
    	else if (numIndex == (numericChangedCount + stringChangedCount) - 1) 
    		changedIndex = changedBits.previousSetBit(changedBits.size() -1);
        else {
        	// Random access: scan from the beginning.
	        if (RunningProfile.isCodeChecked())
	            GlobalSystem.getLogFacility().error().write(new Exception("Requested index " + numIndex 
	                + " while previous one was " + lastRequestedIndex));
	        changedIndex = -1;
        	 // The loop starts from -1 and takes numIndex + 1 steps, so it lands on the set bit at
        	 // position numIndex, counting from zero.
        	 for(int i = 0; i <= numIndex; i++)
        		 changedIndex = changedBits.nextSetBit(changedIndex + 1);
        }
        int recordIndex = changedIndex;
        // The result and its position are stored here so that the next neighbouring request can
        // start from them.
        lastRequestedIndex = (short)numIndex;
        lastRequestedRecordIndex = (short)recordIndex;
        return recordIndex;
    }

    //
    // IIntResettableSizedIterator implementation
    //
    public void reset()
    {
        // The iterator was built over this same bit set object, which the marks are written to.
        changedIterator.reset();
    }

    public boolean hasNext()
    {
        return changedIterator.hasNext();
    }

    public int next()
    {
        return changedIterator.next();
    }

    public Object clone()
    {
        throw new UnsupportedOperationException();
    }

    public int size()
    {
        // The size comes from the two counters, not from counting the bits.
        return numericChangedCount + stringChangedCount;
    }
}
