package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.message.ELTField;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Efficient implementation of an iterable collection used to implement a non-metadata portion of an indexed message. 
 * The non-metadata portion of an indexed message consists of the subset of fields that are not declared as metadata fields by the message's
 * meta definitions. Depending on the nature of the message, the non-metadata portion may represent the majority of the message.
 * <p>
 * This implementation is suitable only for pass-through and maintains the fields in the order in which they were inserted into the collection.
 */
@NotThreadSafe
final class ELTNonMetaDataFieldCollectionOrdered extends ELTNonMetaDataFieldCollectionBase
{
    /**
     * LinkedHashMap keeps fields in insertion order; replacing an existing tag keeps its original
     * position.
     */
    private LinkedHashMap<Integer,ELTField> mFieldsByTag = new LinkedHashMap<Integer,ELTField>();

    ELTNonMetaDataFieldCollectionOrdered(ELTIndexedFieldGroup owner){ super(owner); }

    
    
    @SuppressWarnings("unchecked")
    @Override
    public ELTNonMetaDataFieldCollectionOrdered clone() 
    {
        ELTNonMetaDataFieldCollectionOrdered result = (ELTNonMetaDataFieldCollectionOrdered)super.clone();
        // The map copy still holds the source's field objects; the loop below replaces each value
        // with a clone so the copy shares no fields. Overwriting existing keys keeps their order.
        result.mFieldsByTag = (LinkedHashMap)this.mFieldsByTag.clone();
        for(Map.Entry<Integer, ELTField> entry : this.mFieldsByTag.entrySet() ) 
        {
            result.mFieldsByTag.put(entry.getKey(), (ELTField) entry.getValue().clone());
        }

        return result;
    }



    /**
     * Replaces the corresponding field in the collection if already present (otherwise adds the field) and returns 
     * a reference to any field that was replaced. 
     * <b/>
     * It is the responsibility of the caller to properly manage the memory for any replaced field returned by this method. 
     * @param f The ELTField to add/replace.
     * @return The replaced ELTField, null if none.
     */
    @Override
    public ELTField put(ELTField f)
    {
        // With CME_CHECK on, every access checks with the owner first, including reads.
        if (ELTIndexedFieldGroup.CME_CHECK) owner_.doCMECheck();
        // Fields are keyed by their own tag, so a second field with the same tag replaces the
        // first.
        return mFieldsByTag.put(f.tag(), f);
    }


    /**
     * Retrieves a reference to the ELTField value in the collection having the corresponding tag value. 
     * @param fieldTag the tag/id of the field to retrieve.
     * @return A reference to the ELTField, or null if not present.
     */
    @Override
    public ELTField get(int fieldTag)
    {
        if (ELTIndexedFieldGroup.CME_CHECK) owner_.doCMECheck();
        return mFieldsByTag.get(fieldTag);
    }

    /**
     * Removes the field from the collection, returning a reference to the field. 
     * <b/>
     * It is the responsibility of the caller to properly manage the memory for any 
     * field returned by this method. 
     * @param fieldTag the tag/id of the field to remove.
     * @return The ELTField if it existed, otherwise null.
     */
    @Override
    public ELTField remove(int fieldTag)
    {
        if (ELTIndexedFieldGroup.CME_CHECK) owner_.doCMECheck();
        return mFieldsByTag.remove(fieldTag);
    }

    /**
     * Returns true if the field is present in the collection, otherwise returns false.
     */
    @Override
    public boolean containsKey(int fieldTag)
    {
        if (ELTIndexedFieldGroup.CME_CHECK) owner_.doCMECheck();
        return mFieldsByTag.containsKey(fieldTag);
    }


    /**
     * Returns the number of fields in the collection.
     */
    @Override
    public int size()
    {
        if (ELTIndexedFieldGroup.CME_CHECK) owner_.doCMECheck();
        return mFieldsByTag.size();
    }

    
    
    /**
     * Clears the collection. Does not return references to any fields. 
     */
    @Override
    public void clear()
    {
        if (ELTIndexedFieldGroup.CME_CHECK) owner_.doCMECheck();
        mFieldsByTag.clear();
    }
   
    
    /**
     * Removes all fields from the collection, just like the clear() method.
     */
    @Override
    public void clearFieldValues()
    {
        if (ELTIndexedFieldGroup.CME_CHECK) owner_.doCMECheck();
        mFieldsByTag.clear();
    }
    
    
    @Override
    protected Iterator<ELTField> iteratorImpl()
    {
        // No check is done here; the base class iterator adds the owner checks around this
        // iterator.
        return mFieldsByTag.values().iterator();
    }
}
