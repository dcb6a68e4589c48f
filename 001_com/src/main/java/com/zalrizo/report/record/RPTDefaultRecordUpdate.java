/*
 * Holds one record's change set as two parallel pairs of arrays: numeric record-field indices with
 * their double values, and string record-field indices with their string values. Readers address
 * the change set by a combined position in which all numeric entries come first and all string
 * entries follow, so position p is numeric exactly when p is below the numeric count. merge folds
 * another update into this one. Values for fields already present are overwritten in place, and
 * new fields are prepended through reusable pending buffers. The record context and source record
 * are transient references kept alongside and used for field names and for reaching the updated
 * record.
 */
package com.zalrizo.report.record;

import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.DoubleArrayList;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IDebugStringProvider;
import com.zalrizo.util.IRecordUpdate;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.ValueBits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Several typed getters delegate to RPTUtilityFunctions with this as argument, so they rely on the
 * combined-position methods defined here.
 */
public class RPTDefaultRecordUpdate implements IRPTRecordUpdate, 
              IDebugStringProvider, IRecordUpdate, Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;
    
    protected Object identifier_;
    /**
     * Transient, so after Java deserialization it is null until setRecordContext is called;
     * toString prints a placeholder in that case.
     */
    protected transient IRPTRecordContext context_;
    
    /**
     * Entry i of each index array pairs with entry i of the matching value array, and the
     * constructor rejects arrays whose lengths differ.
     */
    protected int[] indicesOfChangedNumericFields_;
    protected int[] indicesOfChangedStringFields_;
    protected double[] numericValues_;
    protected String[] stringValues_;
    
    protected transient IRPTRecord sourceRecord_;
    
    public RPTDefaultRecordUpdate(Object identifier, 
                int[] indicesOfChangedNumericFields, 
                int[] indicesOfChangedStringFields, 
                double[] numericValues, String[] stringValues,
                IRPTRecordContext recordContext)
    {
        this(identifier, indicesOfChangedNumericFields, indicesOfChangedStringFields, numericValues, stringValues, null, recordContext);
    }
    
    /**
     * The given arrays are stored without copying, so a caller that keeps and mutates them changes
     * this update, and merge writes into the value arrays in place.
     */
    public RPTDefaultRecordUpdate(Object identifier, 
            int[] indicesOfChangedNumericFields, 
            int[] indicesOfChangedStringFields,
            double[] numericValues,     
            String[] stringValues,
            IRPTRecord sourceRecord, 
            IRPTRecordContext recordContext)
    {
        if( numericValues.length != indicesOfChangedNumericFields.length || 
            stringValues.length != indicesOfChangedStringFields.length )
        {
            throw new IllegalArgumentException("Length of values arrays should be equal to lenght of changed field indices arrays");
        }

        setIdentifier(identifier);
        indicesOfChangedStringFields_ = indicesOfChangedStringFields;
        indicesOfChangedNumericFields_ = indicesOfChangedNumericFields;
        numericValues_ = numericValues;
        stringValues_ = stringValues;
        
        sourceRecord_ = sourceRecord;
        
        context_ = recordContext;
    }
    
    /**
     * Walks every combined position of the source update and sorts each entry into the numeric or
     * string arrays by asking the source whether it is numeric. This keeps the source's relative
     * order within each kind even if the source interleaves them.
     */
    @Deprecated
    public RPTDefaultRecordUpdate(IRPTRecordUpdate recordUpdate)
    {
        setIdentifier(recordUpdate.getIdentifier());
        
        int nNum = recordUpdate.getUpdatedNumericFieldCount();
        int nStr = recordUpdate.getUpdatedStringFieldCount();
        // Total number of entries to copy; the two counters below end exactly at nNum and nStr
        // when the source's isUpdatedFieldNumericAt agrees with its counts.
        int N = nNum + nStr;
        
        indicesOfChangedStringFields_ = new int[nStr];
        indicesOfChangedNumericFields_ = new int[nNum];
        numericValues_ = new double[nNum];
        stringValues_ = new String[nStr];
        
        int iNum = 0;
        int iStr = 0;
        
        for( int updateIndex = 0; updateIndex < N ; ++updateIndex )
        {
            if( recordUpdate.isUpdatedFieldNumericAt(updateIndex) )
            {
                indicesOfChangedNumericFields_[iNum] = recordUpdate.getUpdatedFieldIndexInRecord(updateIndex);
                numericValues_[iNum] = recordUpdate.getUpdatedNumericFieldValueAt(updateIndex);
                ++iNum;
            }
            else
            {
                indicesOfChangedStringFields_[iStr] = recordUpdate.getUpdatedFieldIndexInRecord(updateIndex);
                stringValues_[iStr] = recordUpdate.getUpdatedStringFieldValueAt(updateIndex);
                ++iStr;
            }
        }
        
        context_ = recordUpdate.getRecordContext();
        sourceRecord_ = recordUpdate.getUpdatedRecord();
    }
    
    /**
     * Protected so subclasses can reuse the null check; every constructor routes the identifier
     * through here, so identifier_ is never null after construction.
     */
    protected void setIdentifier(Object id)
    {
        if( id == null )
        {
            throw new IllegalArgumentException("Identifier cannot be null");
        }
        
        identifier_ = id;
    }
    
    public Object getIdentifier()
    {
        return identifier_;
    }
    
    public int getUpdatedNumericFieldCount()
    {
        return numericValues_.length;
    }

    public int getUpdatedStringFieldCount()
    {
        return stringValues_.length;
    }

    /**
     * The position is in the combined numbering; numeric positions map straight onto
     * numericValues_. A string position throws, and the message names the field through the
     * context.
     */
    public double getUpdatedNumericFieldValueAt(int updatedFieldIndex)
    {
        if( !isUpdatedFieldNumericAt(updatedFieldIndex) )
        {
            throw new IllegalArgumentException("Cannot get updated numeric value for the string field '" + getUpdatedFieldIdentifierAt(updatedFieldIndex) + "' at index " + updatedFieldIndex);
        }
        
        return numericValues_[updatedFieldIndex];
    }

    /**
     * Reads the numeric value, type-checked as above, and turns it into nanoseconds with
     * ValueBits.doubleToNanos.
     */
    public long getUpdatedNanosSinceEpochAt(int updatedFieldIndex)
    {
        double time = getUpdatedNumericFieldValueAt(updatedFieldIndex);
        
        return ValueBits.doubleToNanos(time);
    }
    
    public String getUpdatedStringFieldValueAt(int updatedFieldIndex)
    {
        if( isUpdatedFieldNumericAt(updatedFieldIndex) )
        {
            throw new IllegalArgumentException("Cannot get updated string value for the numeric field '" + getUpdatedFieldIdentifierAt(updatedFieldIndex) + "' at index " + updatedFieldIndex);
        }
        
        // String entries sit after the numeric ones, so the position is shifted down by the
        // numeric count. For example, with 2 numeric and 1 string entry, position 2 reads
        // stringValues_[0].
        return stringValues_[updatedFieldIndex - numericValues_.length];
    }
    
    public boolean isUpdatedFieldNumericAt(int updatedFieldIndex)
    {
        return updatedFieldIndex < numericValues_.length;
    }

    /**
     * Translates a combined position into the field index within the record, using the same
     * numeric-first split as the value getters.
     */
    public int getUpdatedFieldIndexInRecord(int updatedFieldIndex)
    {
        return updatedFieldIndex < numericValues_.length ? 
                    indicesOfChangedNumericFields_[updatedFieldIndex] : 
                    indicesOfChangedStringFields_[updatedFieldIndex - numericValues_.length];
    }

    public int getUpdatedFieldCount()
    {
        return getUpdatedNumericFieldCount() + getUpdatedStringFieldCount();
    }
    
    public int getUpdatedFieldTypeAt(int updatedFieldIndex)
    {
        return RPTUtilityFunctions.getUpdatedFieldTypeAt(this, updatedFieldIndex);
    }
    
    public int getUpdatedFieldIndex(Object fieldId)
    {
        return RPTUtilityFunctions.getUpdatedFieldIndex(this, fieldId);
    }
    
    public int getUpdatedFieldIndexAt(int updateFieldIndex)
    {
        return RPTUtilityFunctions.getUpdatedFieldIndexAt(this, updateFieldIndex);
    }
    
    public Object getUpdatedFieldIdentifierAt(int updatedFieldIndex)
    {
        return RPTUtilityFunctions.getUpdatedFieldIdentifierAt(this, updatedFieldIndex);
    }

    public boolean getUpdatedBooleanFieldValueAt(int updatedFieldIndex)
    {
        return RPTUtilityFunctions.getUpdatedBooleanFieldValueAt(this, updatedFieldIndex);
    }
    
    public char getUpdatedCharFieldValueAt(int updatedFieldIndex)
    {
        return RPTUtilityFunctions.getUpdatedCharFieldValueAt(this, updatedFieldIndex);
    }
    
    public long getUpdatedTimeFieldValueAt(int updatedFieldIndex)
    {
        return RPTUtilityFunctions.getUpdatedTimeFieldValueAt(this, updatedFieldIndex);
    }
    
    public IRPTRecordContext getRecordContext()
    {
        return context_;
    }

    public void setRecordContext(IRPTRecordContext recordContext)
    {
        context_ = recordContext;
    }
    
    /**
     * Linear search over the changed numeric indices; the argument is a record field index, not a
     * combined position.
     */
    public boolean isNumericFieldPresentInUpdate(int numericFieldIndex)
    {
        return UtilityFunctions.indexOfInArray(numericFieldIndex, indicesOfChangedNumericFields_) >= 0; 
    }

    public boolean isStringFieldPresentInUpdate(int stringFieldIndex)
    {
        return UtilityFunctions.indexOfInArray(stringFieldIndex, indicesOfChangedStringFields_) >= 0; 
    }

    // Fields new to this update collected during merge; they are prepended to the value arrays afterwards
    private IntArrayList pendingNumericIndices = null;
    /**
     * These buffers stay null until a merge first finds a new field. After that they are kept and
     * cleared at the end of each merge so later merges reuse them.
     */
    private DoubleArrayList pendingNumericValues = null;
    
    private IntArrayList pendingStringIndices = null;
    private ArrayList pendingStringValues = null;
    
    /**
     * n is only the initial capacity, taken from the incoming update's numeric count; once
     * created, the buffers are not resized here.
     */
    private void ensureNumericBuffers( int n )
    {
    	if( pendingNumericIndices == null )
    	{
    		pendingNumericIndices = new IntArrayList(n, true);
    		pendingNumericValues = new DoubleArrayList(n, true);
    	}
    }
    
    private void ensureStringBuffers( int n )
    {
    	if( pendingStringIndices == null )
    	{
    		pendingStringIndices = new IntArrayList(n, true);
    		pendingStringValues = new ArrayList(n);
    	}
    }
    
    /**
     * Overwrites values of fields this update already holds and gathers fields it lacks, then
     * rebuilds the arrays with the new entries in front. Example: this holds numeric
     * {2,5}={1.1,2.2} and string {1}="str1"; the argument holds numeric {2,3}={12,13} and string
     * {4}="str4". Field 2 becomes 12, and field 3 and field 4 go to pending. The result is numeric
     * indices [3,2,5] with values [13,12,2.2], and string indices [4,1] with values
     * ["str4","str1"].
     */
    public void merge(IRPTRecordUpdate arg)
    {
        int nNum = arg.getUpdatedNumericFieldCount();
        int nStr = arg.getUpdatedStringFieldCount();
        int N = nNum + nStr;
        
        boolean hasNum = nNum > 0;
        boolean hasStr = nStr > 0;

        // An empty argument leaves everything unchanged, including sourceRecord_.
        if( !hasNum && !hasStr )
            return;
        
        for( int iUpd = 0; iUpd < N; ++iUpd )
        {
            int updatedFieldIndexInRecord = arg.getUpdatedFieldIndexInRecord(iUpd);

            // If the argument has no string entries every position is numeric, and if it has no
            // numeric entries every position is a string, so the per-position query is only made
            // when both kinds are present.
            if( hasNum && (!hasStr || arg.isUpdatedFieldNumericAt(iUpd)) )
            {
                int idx = UtilityFunctions.indexOfInArray(updatedFieldIndexInRecord, indicesOfChangedNumericFields_);
                if( idx < 0 )
                {
                	ensureNumericBuffers(nNum);
                    
                	pendingNumericIndices.add(updatedFieldIndexInRecord);
                	pendingNumericValues.add(arg.getUpdatedNumericFieldValueAt(iUpd));
                }
                else
                {
                    // An existing entry is overwritten in place, so anyone sharing this array sees
                    // the new value.
                    numericValues_[idx] = arg.getUpdatedNumericFieldValueAt(iUpd);
                }
            }
            else
            {
                int idx = UtilityFunctions.indexOfInArray(updatedFieldIndexInRecord, indicesOfChangedStringFields_);
                if( idx < 0 )
                {
                	ensureStringBuffers(nStr);
                    
                    pendingStringIndices.add(updatedFieldIndexInRecord);
                    pendingStringValues.add(arg.getUpdatedStringFieldValueAt(iUpd));
                }
                else
                {
                    stringValues_[idx] = arg.getUpdatedStringFieldValueAt(iUpd);
                }
            }
        }
        
        if( hasNum )
        {
        	int n1 = pendingNumericIndices != null ? pendingNumericIndices.size() : 0;
        	
        	if( n1 != 0 )
        	{        		 
        		// The pending values fill the front of the new array, and the existing values are
        		// copied in after them starting at position n1.
        		double[] tmp1 = new double[n1 + numericValues_.length];
        		pendingNumericValues.toArray(tmp1);
        		System.arraycopy(numericValues_, 0, tmp1, n1, numericValues_.length);
        		numericValues_ = tmp1;
        		
        		// numericValues_ already holds the grown array here, so its length is n1 plus the
        		// old count, which keeps the index and value arrays the same length.
        		int[] tmp0 = new int[numericValues_.length];
        		pendingNumericIndices.toArray(tmp0);
        		System.arraycopy(indicesOfChangedNumericFields_, 0, tmp0, n1, indicesOfChangedNumericFields_.length);
        		indicesOfChangedNumericFields_ = tmp0;
        		
        		// The pending buffers must be emptied here, because the next merge appends to them
        		// again.
        		pendingNumericIndices.clear();
        		pendingNumericValues.clear();
        	}
        }
        
        if( hasStr )
        {
        	int n1 = pendingStringIndices != null ? pendingStringIndices.size() : 0;

        	if( n1 != 0 )
        	{        		        		
        		String[] tmp1 = new String[n1 + stringValues_.length];
        		pendingStringValues.toArray(tmp1);
        		System.arraycopy(stringValues_, 0, tmp1, n1, stringValues_.length);
        		stringValues_ = tmp1;
        		
        		int[] tmp0 = new int[stringValues_.length];
        		pendingStringIndices.toArray(tmp0);
        		System.arraycopy(indicesOfChangedStringFields_, 0, tmp0, n1, indicesOfChangedStringFields_.length);        		
        		indicesOfChangedStringFields_ = tmp0;            		
        		
        		pendingStringIndices.clear();
        		pendingStringValues.clear();            		        		        	
        	}
        }
        
        // A source record already set is kept; one is only taken from the argument when none is
        // known yet.
        if( sourceRecord_ == null )
        {
            sourceRecord_ = arg.getUpdatedRecord();
        }
    }
    
    /**
     * Object.clone copies fields shallowly, so the clone shares every array with this update, and
     * a later in-place merge write through either one is visible to both. Returns null only after
     * logging if cloning is refused.
     */
    public RPTDefaultRecordUpdate clone()
    {
        try
        {
            return (RPTDefaultRecordUpdate)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            GlobalSystem.getLogFacility().error().write(e);
            
            return null;
        }
    }
    
    public String toString()
    {
        return toString(1);
    }

    /**
     * Depth 0 prints only the class name; any other depth also lists each changed field's
     * identifier, looked up through the context, with its value.
     */
    public String toString(int depth)
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append(UtilityFunctions.getObjectClassName(this));

        if( depth != 0 )
        {
            if( context_ != null )
            {
                sb.append("[");
        
                if( indicesOfChangedNumericFields_.length > 0 )
                {
                    sb.append(" numeric fields: ").append("[");
                    
                    for( int i = 0; i < indicesOfChangedNumericFields_.length ; ++i)
                    {
                        sb.append(context_.getFieldIdentifierAt( indicesOfChangedNumericFields_[i] ));
                        sb.append("=").append(numericValues_[i]).append("; ");
                    }
                    
                    sb.append("]");
                }
                
                if( indicesOfChangedStringFields_.length > 0 )
                {
                    sb.append(" string fields: ").append("[");
                    
                    for( int i = 0; i < indicesOfChangedStringFields_.length ; ++i)
                    {
                        sb.append(context_.getFieldIdentifierAt( indicesOfChangedStringFields_[i] ));
                        sb.append("=").append(stringValues_[i]).append("; ");
                    }
                    
                    sb.append("]");
                }

                sb.append("]");
            }
            else
            {
                sb.append("[ context is null ]");
            }
        }
        
        return sb.toString();
    }

    public IRPTRecord getUpdatedRecord()
    {
        return sourceRecord_;
    }
      
    /**
     * The value arrays are cloned, but the index arrays, context and source record are shared. The
     * copy can therefore take in-place value writes from merge without affecting this update.
     */
    public RPTDefaultRecordUpdate createDefaultUpdate()
    {
        return new RPTDefaultRecordUpdate(identifier_, indicesOfChangedNumericFields_, indicesOfChangedStringFields_, 
                        numericValues_.clone(), stringValues_.clone(), sourceRecord_, context_);
    }

    /**
     * Equal only for the same concrete class, equal identifiers, the very same context object, and
     * element-wise equal index and value arrays in the same order; sourceRecord_ is not compared.
     */
    public boolean equals(Object arg)
    {
        if( this == arg )
        {
            return true;
        }

        if( arg == null )
        {
            return false;
        }
        
        if( getClass() != arg.getClass() )
            return false;
        
        RPTDefaultRecordUpdate that = RPTDefaultRecordUpdate.class.cast(arg);
        
        return identifier_.equals(that.identifier_) && context_ == that.context_ && 
               Arrays.equals(indicesOfChangedNumericFields_, that.indicesOfChangedNumericFields_) && 
               Arrays.equals(indicesOfChangedStringFields_, that.indicesOfChangedStringFields_) &&
               Arrays.equals(numericValues_, that.numericValues_) &&
               Arrays.equals(stringValues_, that.stringValues_);
    }

    /**
     * Applies two updates one after the other to r1 and their merged form to r, then prints both
     * records.
     */
    public static void main(String[] args)
    {
        Object[] fieldIds = new Object[]{"f1", "f2" , "f3", "f4", "f5", "f6", "f7", "f8"};
        int[] types = new int[] {1, 3, 2, 1, 3, 2, 2, 11};
        
        RPTRecordContext context = new RPTRecordContext(fieldIds, types);
        
        RPTDefaultRecord r = new RPTDefaultRecord("id", context);
        RPTDefaultRecord r1 = new RPTDefaultRecord("id", context);
        
        RPTDefaultRecordUpdate update = new RPTDefaultRecordUpdate("id", new int[] { 2, 5 }, new int[] { 1 }, new double[] { 1.1 , 2.2} , new String[] { "str1" }, context);
        
        RPTDefaultRecordUpdate update1 = new RPTDefaultRecordUpdate("id", new int[] { 2, 3 }, new int[] { 4 }, new double[] { 12, 13} , new String[] { "str4" }, context);

        r1.updateFieldValues((IRPTRecordUpdate) update);
        r1.updateFieldValues((IRPTRecordUpdate) update1);
        
        update.merge(update1);
        
        r.updateFieldValues((IRPTRecordUpdate) update);
        
        System.out.println("r: " + r);
        System.out.println("r1: " + r1);
    }
}
