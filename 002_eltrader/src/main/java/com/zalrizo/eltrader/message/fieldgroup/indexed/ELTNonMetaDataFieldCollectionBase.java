package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.message.ELTField;

import java.util.Iterator;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Provides common methods for collections used to implement a non-metadata portion of an indexed message.
 * The non-metadata portion of an indexed message consists of the subset of fields that are not declared as metadata
 * fields by the message's meta definitions. Depending on the nature of the message, the non-metadata portion
 * may represent the majority of the message.
 */
@NotThreadSafe
abstract class ELTNonMetaDataFieldCollectionBase implements IELTNonMetaDataFieldCollection
{
    protected ELTIndexedFieldGroup owner_;

    ELTNonMetaDataFieldCollectionBase(ELTIndexedFieldGroup owner) { owner_ = owner; }


    @Override
    public ELTNonMetaDataFieldCollectionBase clone()
    {
        try 
        {
            // The copy is shallow: it still points at the same owner_ until setOwner is called,
            // and subclasses must copy their own storage.
            return (ELTNonMetaDataFieldCollectionBase)super.clone();
        } 
        catch (CloneNotSupportedException ex) {throw new RuntimeException(ex);}
    }

    /** Sets the owning field group. */
    @Override
    public final void setOwner(ELTIndexedFieldGroup owner) { owner_ = owner; }

    
    @Override
    public final void putAll(IELTNonMetaDataFieldCollection src) 
    {                               
        for(ELTField f : src)
        {
            // Each source field is cloned so the two groups never share one mutable field object.
            put((ELTField) f.clone());                          // without cloning, we would alias and share between field groups
        }                                                       
    }



    /**
     * If CME_CHECK is turned on then returns a wrapper iterator that performs
     * a Concurrent Modification Exception check.
     */
    @Override
    public final Iterator<ELTField> iterator()
    {
        final Iterator<ELTField> it = iteratorImpl();
        if (ELTIndexedFieldGroup.CME_CHECK == false) return it;
        
        // Iteration is registered with the owner; it is released only when hasNext reports the
        // end, so abandoning a loop early leaves the owner marked as iterating.
        owner_.startIterating();

        return new Iterator<ELTField>(){

            @Override
            public boolean hasNext()
            {
                boolean hasNext = it.hasNext();
                if (hasNext) return hasNext;
                owner_.stopIterating();
                return hasNext;
            }

            @Override
            public ELTField next(){return it.next();}

            @Override
            public void remove()
            {
                // Removal through the iterator is still checked against the owner before the
                // underlying iterator is changed.
                owner_.doCMECheck();
                it.remove();
            }

        };
    }

    /** Creates the iterator used by the iterator method. */
    protected abstract Iterator<ELTField> iteratorImpl();
}
