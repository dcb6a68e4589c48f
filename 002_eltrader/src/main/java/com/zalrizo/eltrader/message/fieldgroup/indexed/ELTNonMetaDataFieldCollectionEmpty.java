package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.util.iterator.IteratorUtils;

import java.util.Iterator;

import javax.annotation.concurrent.ThreadSafe;

/**
 * A singleton instance of this class is used to store the non-metadata fields in the owner message when there are no such fields.
 * The class provides reasonable implementations of its methods and is thread safe. Putting values into the empty collection
 * is silently ignored.
 */
@ThreadSafe
final class ELTNonMetaDataFieldCollectionEmpty implements IELTNonMetaDataFieldCollection
{
   
    /**
     * One shared instance serves every field group with no non-metadata fields; it holds no state,
     * so sharing is harmless.
     */
    static final ELTNonMetaDataFieldCollectionEmpty Instance_ = new ELTNonMetaDataFieldCollectionEmpty();

    
    /** The thread safe singleton instance of this class doesn't need a reference to an owning field group. */
    @Override
    public void setOwner(ELTIndexedFieldGroup owner) {}

    /** Override clone so the thread safe singleton instance is not actually cloned. */
    @Override
    public ELTNonMetaDataFieldCollectionEmpty clone() { return this; }


    /** Returns the thread safe [common] empty iterator. */
    @Override
    public Iterator<ELTField> iterator() { return IteratorUtils.emptyIterator(); } 

    /**
     * Puts are dropped and null is returned, as if no field were replaced; callers needing storage
     * must get a real collection from the factory.
     */
    @Override
    public ELTField put(ELTField f) { return null; }  

    @Override
    public void putAll(IELTNonMetaDataFieldCollection src) {}
    
    @Override
    public ELTField get(int fTag){ return null; }

    @Override
    public ELTField remove(int fTag){ return null; }

    @Override
    public boolean containsKey(int fTag){ return false; }

    @Override
    public int size(){ return 0; }

    @Override
    public void clear(){}

    @Override
    public void clearFieldValues(){}
    
 
}
