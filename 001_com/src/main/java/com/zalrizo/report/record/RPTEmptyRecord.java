/*
 * Stands in for a record that has an identifier but no fields. Every value read gives null or NaN,
 * and the record context is the shared empty context. Externalization writes and reads only the
 * identifier.
 */
package com.zalrizo.report.record;

import com.zalrizo.util.IExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * Empty record. All accesses to value fields result in nulls or NaNs, no error are generated.
 */
public class RPTEmptyRecord extends RPTRecordAdapter implements IRPTRecord, IExternalizable, Serializable, Cloneable 
{
    private static final long serialVersionUID = 3118419077244436592L;
    
    protected static final RPTEmptyRecordContext EmptyRecordContext_ = RPTEmptyRecordContext.INSTANCE;
    protected Object identifier_;
    
    /**
     * The flag is ignored; this constructor leaves identifier_ null for subclasses or readExternal
     * to fill.
     */
    protected RPTEmptyRecord(boolean dummy)
    {
    	// empty protected ctor - identifier is set later 
    }
    
    public RPTEmptyRecord(Object identifier)
    {
        if( identifier == null )
        {
            throw new IllegalArgumentException("Identifier cannot be null");
        }
        
        identifier_ = identifier;
    }
    
    public Object getIdentifier()
    {
        return identifier_;
    }

    public String getStringFieldValueAt(int fieldIndex)
    {
        return null;
    }    

    public double getNumericFieldValueAt(int fieldIndex)
    {
        return Double.NaN;
    }    

    public long getNanosSinceEpochAt(int fieldIndex)
    {
        // Delegates to RPTRecordDefaultMethodUtil, which receives this record and its NaN numeric
        // values.
        return RPTRecordDefaultMethodUtil.getNanosSinceEpochAt(this, fieldIndex);
    }

    public IRPTRecordContext getRecordContext()
    {
        // Every empty record returns the same shared context instance.
        return EmptyRecordContext_;
    }

    public Object clone()
    {
        return super.clone();
    }

    /**
     * Only the identifier is stored, which is all readExternal restores.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeObject(identifier_);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
       readExternal(in, new StringBuilder()); 
    }
    
    public void readExternal(ObjectInput in, StringBuilder externalizationBuffer) throws IOException, ClassNotFoundException
    {
       // The buffer argument is ignored; only the identifier object is read back.
       identifier_ = in.readObject();
    }
}
