/*
 * Maps primitive long keys to int values in a chained hash table whose bucket array table_ and
 * modification counter modCount_ come from AbstractHashMap, while this class supplies the entry
 * type, the key hash, lookups, inserts and removals, the resize and serialization hooks, and the
 * key, value and entry views. Every lookup hashes the key to its low 32 bits, picks a bucket with
 * indexFor and walks that bucket's next_ chain, matching on stored hash and then key. Lookups and
 * removals of an absent key return Integer.MIN_VALUE rather than throwing. Iterators and views are
 * inner classes, so they read and change this map's live table, and their remove checks modCount_
 * against the count they recorded.
 */
package com.zalrizo.util.map;

import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.ILongIterator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;

/**
 * An implementation of ILongToIntMap backed by a chained hash table.
 * This provides a mapping that can be used instead of
 * the standard java.util.Map to map longs to ints.
 * Lookups of absent keys return Integer.MIN_VALUE.
 * <p>
 * <em>Note:</em>  This implementation is NOT thread safe.
 */
public class LongToIntHashMap
extends AbstractHashMap
implements ILongToIntMap
{
	  /**
	   * Fixes the serialized form's identity; the stream body is the key/value pairs written by
	   * writeEntry and read back by readEntry.
	   */
	  private static final long      serialVersionUID = -9123478782398765432L;

	  public LongToIntHashMap(final int iInitialCapacity_, //{{{
	                        final float fLoadFactor_)
	  {
		super(iInitialCapacity_,
	         fLoadFactor_);
	  }
	                         //}}}
	  public LongToIntHashMap(final int iInitialCapacity_) //{{{
	  {
	    this(iInitialCapacity_,
	         DEFAULT_LOAD_FACTOR);
	  }
	                         //}}}
	  public LongToIntHashMap() //{{{
	  {
	    this(DEFAULT_INITIAL_CAPACITY,
	         DEFAULT_LOAD_FACTOR);
	  }
	                         //}}}
	  public LongToIntHashMap(final LongToIntHashMap map_) //{{{
	  {
	    // Copying is left to AbstractHashMap, which can call back into putAllForCreate and
	    // createEntryTable below.
	    super(map_);
	  }
	                         //}}}
	  /*
	   * Association operations.
	   */
	  //////////////////////////////////////////////////////////////////////////////
	  public int put(final long key_, //{{{
	                 final int  value_)
	  {
	    // if the key already exists, then replace
	    // the value in the entry and return the old.
	    Entry[] entryTable_;
	    Entry   entry_;
	    int     hash_;
	    int     index_;
	    int     result_;
	    

	    // The stored hash is kept in the entry so later comparisons and transfer never need to
	    // rehash the key.
	    hash_       = hashKey(key_);
	    index_      = indexFor(hash_,
	                           table_.length);
	    entryTable_ = (Entry[])table_;

	    // Keys are compared by hash first, then exactly, because distinct keys sharing their low
	    // 32 bits get the same hash and so land in the same chain.
	    for (entry_ = entryTable_[index_] ; entry_ != null ; entry_ = entry_.next_)
	    {
	      if ((entry_.hash_ == hash_)  &&
	          (entry_.key_  == key_))
	      {
	        // Replacing a value keeps the chain's structure, so modCount_ is left alone and open
	        // iterators stay valid.
	        result_      = entry_.value_;
	        entry_.value_ = value_;
	        return result_;
	      }
	    }
	    
	    // Only a structural insert bumps modCount_; the new entry is created with the current
	    // bucket head as its next, so it is prepended to the chain.
	    modCount_++;
	    addEntry(createLongToIntEntry(hash_,
	                              key_,
	                              value_,
	                              entryTable_[index_]),
	             index_);
	    // Integer.MIN_VALUE means the key was new; a caller that stores MIN_VALUE itself cannot
	    // tell the two cases apart from this return and should use containsKey.
	    return Integer.MIN_VALUE;
	  }
	                         //}}}
	  public int remove(final long key_) //{{{
	  {
	    final Entry entry_;
	    
	    entry_ = removeKey(key_);
	    // Returns the removed value, or Integer.MIN_VALUE when no entry had this key.
	    return (entry_ == null)  ?  Integer.MIN_VALUE  :  entry_.value_;
	  }
	                         //}}}
	  public long getAnyKey() //{{{
	  {
		  LongToIntHashMap.Entry entry_ = (LongToIntHashMap.Entry)getAnyEntry();
	    // Unlike get, an empty map is an error here, since no long value can stand for a missing
	    // key.
	    if (entry_ == null)  throw  new IllegalStateException("LongToIntHashMap is empty.");
	    return entry_.getKey();
	  }
	                         //}}}
	  public int getAnyValue() //{{{
	  {
		  LongToIntHashMap.Entry entry_ = (LongToIntHashMap.Entry)getAnyEntry();
	    if (entry_ == null)  throw  new IllegalStateException("LongToIntHashMap is empty.");
	    return entry_.getValue();
	  }
	                         //}}}
	  /*
	   * Query operations.
	   */
	  //////////////////////////////////////////////////////////////////////////////
	  public int get(final long key_)  //{{{
	  {
	    int   hash_;
	    int   index_;
	    LongToIntHashMap.Entry entry_;
    
	    hash_ = hashKey(key_);
	    index_ = indexFor(hash_,
	                     table_.length);

	    for (entry_ = (LongToIntHashMap.Entry)table_[index_] ; entry_ != null ; entry_ = entry_.next_)  if ((entry_.hash_ == hash_) &&
	                                                                                                   (entry_.key_  == key_)  )
	                                                                              return entry_.value_;
	    // A value of MIN_VALUE also comes back for a key that is present and stores MIN_VALUE, so
	    // containsKey is the only reliable presence test.
	    return Integer.MIN_VALUE;
	  }
	                                   //}}}
	  public boolean containsKey(final long key_)  //{{{
	  {
	    int   hash_;
	    int   index_;
	    LongToIntHashMap.Entry entry_;
    
	    hash_ = hashKey(key_);
	    index_ = indexFor(hash_,
	                     table_.length);

	    for (entry_ = (LongToIntHashMap.Entry)table_[index_] ; entry_ != null ; entry_ = entry_.next_)  if ((entry_.hash_ == hash_) &&
	                                                                                                   (entry_.key_  == key_)  )
	                                                                              return true;
	    return false;
	  }
	                                   //}}}
	  public boolean containsValue(final int value_)  //{{{
	  {
	    // No hash can be used for a value, so every bucket and every chain is scanned, making this
	    // linear in table length plus size.
	    Entry[] tab = (Entry[])table_;  
	    for (int i = 0 ; i < tab.length ; i++)
	    {
	      for (Entry e = tab[i] ; e != null ; e = e.next_)
	      {
	        if (value_ == e.value_)
		      return true;
	      }
	    }
	    return false;
	  }
	                                   //}}}
	  public LongToIntHashMap.Entry getEntry(final long key_)  //{{{
	  {
	    int   hash_;
	    int   index_;
	    LongToIntHashMap.Entry entry_;
    
	    hash_ = hashKey(key_);
	    index_ = indexFor(hash_,
	                     table_.length);

	    // The loop either breaks at the match or runs off the end of the chain, so entry_ is the
	    // matching entry or null.
	    for (entry_ = (LongToIntHashMap.Entry)table_[index_] ; entry_ != null ; entry_ = entry_.next_)  if ((entry_.hash_ == hash_) &&
	                                                                                                   (entry_.key_  == key_)  )
	                                                                              break;
	    return entry_;
	  }
	                                   //}}}
	  public ILongIterator longKeyIterator() //{{{
	  {
	    return createLongKeyIterator();
	  }
	                                         //}}}
	  public long[] longKeyArray() //{{{
	  {
	    final long[]     array_;
	    final ILongIterator it_;
	    int              index_;
	    
	    index_ = 0;
	    // The array is sized from size() before iterating, so the iterator must yield exactly
	    // size() keys; a change during the loop would trip the iterator's modCount_ check.
	    array_ = new long [size()];
	    for (it_ = longKeyIterator() ; it_.hasNext() ; index_++)  array_[index_] = it_.next();
	    return array_;
	  }
	                                //}}}
	  public IIntIterator intValueIterator() //{{{
	  {
	    return createIntValueIterator();
	  }
	                                        //}}}
	  /*
	   * Comparison and hashing.
	   */
	  //////////////////////////////////////////////////////////////////////////////
	  public boolean equals(final Object that_) //{{{
	  {
		final LongToIntHashMap thatMap_;
	    Iterator               it_;
	    Entry                  entry_;
	    
	    if (that_ == this)  return  true;
	    // Only another LongToIntHashMap can be equal, so a general java.util.Map holding the same
	    // pairs compares as unequal.
	    if (!(that_ instanceof LongToIntHashMap))  return  false;

	    thatMap_ = (LongToIntHashMap)that_;
	    // With equal sizes, checking that each of this map's pairs appears in the other is enough
	    // for the two to hold the same pairs.
	    if (thatMap_.size() != size())  return  false;
	    try
	    {
	      for (it_ = entrySet().iterator() ; it_.hasNext() ; )
	      {
	        entry_ = (Entry)it_.next();
	        // get returns MIN_VALUE for a missing key, so a mismatch shows up as unequal values
	        // rather than as a separate absence check.
	        if (entry_.value_ != thatMap_.get(entry_.key_))  return  false;
	      }
	    }
	    catch (final ClassCastException exception_)
	    {
	      return  false;
	    }
	    catch (final NullPointerException exception_)
	    {
	      return  false;
	    }
	    return  true;
	  }
	                                         //}}}
	  LongToIntHashMap.Entry putAndReturnNewEntry(final long key_, //{{{
	                                       final int value_)
	  {
	    // if the key already exists, then replace
	    // the value in the entry and return null; otherwise return the new entry.
	    Entry entryTable_ [];
	    Entry entry_;
	    int   hash_;
	    int   index_;
    

	    hash_       = hashKey(key_);
	    index_      = indexFor(hash_,
	                           table_.length);
	    entryTable_ = (Entry[])table_;

	    for (entry_ = entryTable_[index_] ; entry_ != null ; entry_ = entry_.next_)
	    {
	      if ((entry_.hash_ == hash_)  &&
	          (entry_.key_  == key_))
	      {
	        // An update returns null so the caller can tell it apart from an insert, which returns
	        // the newly linked entry.
	        entry_.value_ = value_;
	        return  null;
	      }
	    }
	    
	    modCount_++;
	    entry_ = createLongToIntEntry(hash_,
	                               key_,
	                               value_,
	                               entryTable_[index_]);
	    addEntry(entry_,
	             index_);
	    return  entry_;
	  }
	                                         //}}}
	  protected void put(final AbstractHashMap.Entry entry_) //{{{
	  {
		// Entries of any other subclass are ignored rather than converted.
		if(entry_ instanceof Entry)
			put(((Entry)entry_).key_, ((Entry)entry_).value_);
	  }
	                         //}}}
	  protected void putAllForCreate(final AbstractHashMap map_) //{{{
	  {
		// Used while filling a map that is being built, so it goes through putOrUpdate, which
		// links entries with createEntry and leaves modCount_ unchanged; a source of another map
		// type adds nothing.
		if(map_ instanceof LongToIntHashMap){
		for (final Entry entry_ : (Set<Entry>)((LongToIntHashMap)map_).entrySet()){
	    	putOrUpdate(entry_.key_, entry_.value_);
		}
		}
	  }
	                         //}}}
	  protected Entry[] createEntryTable(final int size_) //{{{
	  {
	    // Lets AbstractHashMap allocate buckets of this class's Entry type so the casts to Entry[]
	    // elsewhere succeed.
	    return  new Entry [size_];
	  }
	                         //}}}
	  protected void transfer(final com.zalrizo.util.map.AbstractHashMap.Entry[] destEntryTable_) //{{{
	  {
		final Entry[] srcEntryTable_;
	    Entry         entry_;
	    Entry         next_;
	    int           destLength_;
	    int           index_;
	    int           srcLength_;

	    srcEntryTable_ = (Entry[])table_;
	    destLength_ = destEntryTable_.length;
	    srcLength_ = table_.length;
	    for (int j = 0; j < srcLength_; ++j)
	    {
	      entry_             = srcEntryTable_[j];
	      if(entry_ != null)
	      {
	        // The source slot is cleared before its chain is relinked, so no entry is reachable
	        // from both tables.
	        srcEntryTable_[j]  = null;
	        for (;;)
	        {
	          next_       = entry_.next_;
	          index_      = indexFor(entry_.hash_,
	                                 destLength_);
	          // Each moved entry is pushed onto the head of its destination chain, so entries that
	          // share a destination bucket come out in reverse of their source order.
	          entry_.next_ = (Entry)destEntryTable_[index_];
	          destEntryTable_[index_] = entry_;
	          entry_      = next_;
	          if (entry_ == null)  break;
	        }
	      }
	    }
	  }
	                         //}}}
	  protected void writeEntry(final AbstractHashMap.Entry entry_, //{{{
	                            final ObjectOutputStream out_)
	    throws IOException
	  {
	    // Writes the key as a long followed by the value as an int; readEntry must read them back
	    // in the same order and widths.
	    out_.writeLong(((Entry)entry_).key_);
	    out_.writeInt(((Entry)entry_).value_);
	  }
	                            //}}}
	  protected void readEntry(final ObjectInputStream in_) //{{{
	    throws IOException, ClassNotFoundException
	  {
	    // Reading goes through putOrUpdate, so a repeated key in the stream overwrites the earlier
	    // value instead of adding a second entry.
	    putOrUpdate(in_.readLong(), in_.readInt());
	  }
	                           //}}}
	  protected Set createKeySet() //{{{
	  {
	    return  new LongKeySet();
	  }
	                              //}}}
	  protected Iterator createKeyIterator() //{{{
	  {
	    return  new LongKeyIterator();
	  }
	                                  //}}}
	  protected Collection createValueCollection() //{{{
	  {
	    return  new IntValues();
	  }
	                                     //}}}
	  protected Iterator createValueIterator() //{{{
	  {
	    return  new IntValueIterator();
	  }
	                                           //}}}
	  protected Set createEntrySet() //{{{
	  {
	    return  new LongEntrySet();
	  }
	                                  //}}}
	  protected Iterator createEntryIterator() //{{{
	  {
	    return  new LongEntryIterator();
	  }
	                                           //}}}
	  protected ILongIterator createLongKeyIterator() //{{{
	  {
	    // Yields primitive longs, so keys are not boxed, unlike createKeyIterator's Long objects.
	    return  new LongLongKeyIterator();
	  }
	                                              //}}}
	  protected IIntIterator createIntValueIterator() //{{{
	  {
	    return  new IntIntValueIterator();
	  }
	                                               //}}}
	  /*
	   * Helpers.
	   */
	  //////////////////////////////////////////////////////////////////////////////
	  private void putOrUpdate(final long key_, //{{{
	                           final int  value_)
	  {
	    Entry entryTable_[];
	    Entry entry_;
	    int   hash_;
	    int   index_;
    


	    hash_       = hashKey(key_);
	    index_      = indexFor(hash_,
	                           table_.length);
	    entryTable_ = (Entry[])table_;
	    for (entry_ = entryTable_[index_] ; entry_ != null ; entry_ = entry_.next_)  if ((entry_.hash_ == hash_)  &&
	                                                                                  (entry_.key_  == key_)     )
	                                                                             {
	                                                                               // The entry already exists so just update the value.
	                                                                               entry_.value_ = value_;

                                                                                 return;
	                                                                             }
                                                                               
	    createEntry(createLongToIntEntry(hash_,
	                                  key_,
	                                  value_,
	                                  entryTable_[index_]),
	                index_);
	  }
	                         //}}}
	  private Entry removeKey(final long key_) //{{{
	  {
	    int     hash_;
	    int     index_;
	    Entry entry_;
	    Entry next_;
	    Entry firstEntry_;
	    Entry result_;
    
    
	    // A null result means no entry had the key and nothing was unlinked.
	    result_     = null;
	    hash_       = hashKey(key_);
	    index_      = indexFor(hash_,
	                           table_.length);
	    // firstEntry_ trails one step behind entry_ as its predecessor; on the first pass both
	    // point at the bucket head, which tells removeEntry the match is the head itself.
	    firstEntry_ = (Entry)table_[index_];
	    for (entry_ = firstEntry_,
	         next_  = entry_  !=  null  ?  entry_.next_  :  null ;

	         entry_ != null ;

	         firstEntry_ = entry_,
	         entry_      = next_,
	         next_       = entry_  == null  ?  null  :  entry_.next_ )
	    {
	      if ((entry_.hash_ == hash_)  &&
	          (entry_.key_  == key_)     )
	      {
	        // we have a match
	        result_ = (Entry)removeEntry(entry_,
	                                     index_,
	                                     firstEntry_,
	                                     next_);
	        break;
	      }
	    }
	    return  result_;
	  }
	                         //}}}
	  private Entry removeMatchingEntry(final Object object_) //{{{
	  {
	    Entry result_ = null;
	    // Anything that is not this class's Entry cannot match, so the method returns null.
	    if (!(object_ instanceof Entry))  {}
	    else                         //{{{
	    {
	      final Entry argEntry_;
	      Entry                 entry_;
	      Entry                 next_;
	      int                   hash_;
	      int                   index_;
	      Entry                 firstEntry_;

	      argEntry_   = (Entry)object_;
	      hash_       = hashKey(argEntry_.key_);
	      index_      = indexFor(hash_,
	                             table_.length);
	      firstEntry_ = (Entry)table_[index_];
	      for (entry_ = firstEntry_,
	           next_  = entry_  !=  null  ?  entry_.next_  :  null ;

	           entry_ != null ;

	           firstEntry_ = entry_,
	           entry_      = next_,
	           next_       = entry_  == null  ?  null  :  entry_.next_ )
	      {
	        // Uses Entry.equals, so the map entry is removed only when both its key and its value
	        // equal the argument's; a key match with a different value leaves the map untouched.
	        if ((entry_.hash_ == hash_)  &&
	            entry_.equals(argEntry_)   )
	        {
	          result_ = (Entry)removeEntry(entry_,
	                                       index_,
	                                       firstEntry_,
	                                       next_);
	          break;
	        }
	      }
	    }
	                         //}}}
	    return  result_;
	  }
	  /**
	   * Single factory for new entries; put, putAndReturnNewEntry and putOrUpdate all build
	   * entries through it, so the constructor stays private.
	   */
	  protected Entry createLongToIntEntry(final int hashCode, final long key, final int value, final Entry next){return new Entry(hashCode, key, value, next);};
	  private static int hashKey(long key_)
	  {
	    // Masking with all ones leaves the key unchanged and the cast keeps only its low 32 bits,
	    // so 0x100000005L and 5L both hash to 5 and are told apart by the key comparison.
	    return  (int)(key_ & ~0L);
	  }
	
	/**
	 * Adds amount to the key's value in place and returns the new value; an absent key starts at
	 * amount, so inc(9, 4) on an empty map stores and returns 4, and a second call returns 8. The
	 * sum wraps on int overflow.
	 */
	public int inc(long key, int amount) {
		Entry entry = getEntry(key);
		if (entry == null) {
			put(key, amount);
			return amount;
		}
		// Changing an existing entry's value is not structural, so modCount_ is left unchanged and
		// open iterators keep working.
		entry.value_ += amount;
		return entry.value_;
	}

	/**
	 * Mirror of inc: an absent key is stored as -amount, so dec(7, 3) on an empty map stores and
	 * returns -3; an existing value 10 becomes 7.
	 */
	public int dec(long key, int amount) {
		Entry entry = getEntry(key);
		if (entry == null) {
			put(key, -amount);
			return -amount;
		}
		entry.value_ -= amount;
		return entry.value_;
	}


	  ////////////////////////////////////////////////////////////////////////////////
	  ////////////////////////////////////////////////////////////////////////////////
	  ////////////////////////////////////////////////////////////////////////////////
	  public static class Entry extends AbstractHashMap.Entry implements ILongToIntMap.Entry 
	  {
		    long    key_;
		    int   value_;
		    LongToIntHashMap.Entry next_;
	    private //{{{
	    Entry(final int       hash_,
	          final long      key_,
	          final int     value_,
	          final LongToIntHashMap.Entry next_)
	    {
	      super(hash_);
	      this.value_ = value_;
	      this.key_ = key_;
	      this.next_ = next_;
	    }
	                                  //}}}
		    protected Object clone(){
		        // Clones the whole rest of the chain recursively, so the copy shares no nodes with
		        // the original; very long chains deepen the call stack accordingly.
		        return new Entry( hash_, key_, value_, (next_ ==  null ? null : (Entry)next_.clone()));
		      }
	    public long getKey()  //{{{
	    {
	      return key_;
	    }
	                                  //}}}
	    public int getValue() //{{{
	    {
	      return this.value_;
	    }
	                                  //}}}
	    public int setValue(final int value_) //{{{
	    {
	      final int oldValue_;
	      
	      oldValue_ = this.value_;
	      this.value_ = value_;
	      return oldValue_;
	    }
	                                  //}}}
	    public boolean equals(final Object that_) //{{{
	    {
	      final Entry thatEntry_;

	      if (!(that_ instanceof Entry))  return  false;
      
	      thatEntry_ = (Entry)that_;
	      // Equality needs both key and value to match, which is what LongEntrySet.contains and
	      // removeMatchingEntry depend on; the cached hash is not compared.
	      if ((key_ == thatEntry_.key_)   &&
	          (value_ == thatEntry_.value_)  )
	        return  true;
	      else
	        return  false;
	    }
	                                  //}}}
	    public String toString() //{{{
	    {
	      return  key_ + "=" + value_;
	    }
	                                  //}}}
	    public int hashCode() //{{{
	    {
	      // Mixes the key's low 32 bits with the value; for key 6 and value 3 this gives 6 ^ 3 =
	      // 5.
	      return  (int)key_ ^ value_;
	    }
	                                  //}}}
	    protected AbstractHashMap.Entry next()
	    {
	      return  next_;
	    }
	    /**
	     * The cast means only this class's Entry may be linked into a chain.
	     */
	    protected void setNext(final AbstractHashMap.Entry entry_)
	    {
	      next_ = (Entry)entry_;
	    }
	  }

	  /**
	   * Shared removal for every iterator over this map; traversal itself is inherited from
	   * AbstractHashMap.HashIterator.
	   */
	  class IntHashIterator //{{{
	    extends AbstractHashMap.HashIterator
	  {
	    IntHashIterator() {super();}
	    public void remove()
	    {
	      long key_;
      
	      // remove is allowed once per next(): the current entry is cleared below, so a second
	      // call without an intervening next() throws.
	      if (getCurrentEntry() == null)  throw  new IllegalStateException();
	      // A mismatched count means the map changed through another path since this iterator last
	      // synced, so the removal is refused.
	      if (modCount_ != expectedModCount_)  throw  new ConcurrentModificationException();

	      key_ = ((Entry)getCurrentEntry()).key_;
	      setCurrentEntry(null);
	      removeKey(key_);
	      // Resyncs the expected count after the iterator's own removal, so any modCount_ change
	      // made by removeKey does not make the next step throw.
	      expectedModCount_ = modCount_;
	    }
	  }
	                                   //}}}

	  class IntValueIterator //{{{
	    extends IntHashIterator
	    implements Iterator
	  {
	    IntValueIterator() {super();}
	    /**
	     * Boxes each value into a new Integer for the generic Iterator interface;
	     * IntIntValueIterator avoids this.
	     */
	    public Object next() {return  new Integer(((Entry)nextEntry()).value_);}
	  }
	                                   //}}}
	  class IntIntValueIterator //{{{
	    extends IntHashIterator
	    implements IIntIterator
	  {
	    IntIntValueIterator() {super();}
	    public int next() {return  ((Entry)nextEntry()).value_;}
	  }
	                                   //}}}
	  class LongKeyIterator //{{{
	    extends IntHashIterator
	    implements Iterator
	  {
	    LongKeyIterator() {super();}
	    /**
	     * Boxes each key into a new Long for the generic Iterator interface; LongLongKeyIterator
	     * returns the primitive.
	     */
	    public Object next() {return  new Long(((Entry)nextEntry()).key_);}
	  }
	                                   //}}}
	  class LongLongKeyIterator //{{{
	    extends IntHashIterator
	    implements ILongIterator
	  {
	    LongLongKeyIterator() {super();}
	    public long next() {return  ((Entry)nextEntry()).key_;}
	  }
	                                   //}}}
	  class LongEntryIterator //{{{
	    extends IntHashIterator
	    implements Iterator
	  {
	    LongEntryIterator() {super();}
	    /**
	     * Returns the live Entry, so setValue on it writes straight into the map.
	     */
	    public Object next() {return  nextEntry();}
	  }
	                                  //}}}
	  class LongKeySet //{{{
	    extends AbstractHashMap.KeySet
	  {
	    LongKeySet() {super();}
	    /**
	     * Any Number is accepted and narrowed with longValue, so a Double 5.7 looks up key 5;
	     * other object types are never contained.
	     */
	    public boolean contains(final Object o) {return  (o instanceof Number)  ?  containsKey(((Number)o).longValue())  :  false;}
	    public boolean remove(final Object o)
	    {
      
	      if (!(o instanceof Number))  return  false;
	      // Returns true only when an entry was actually unlinked.
	      return  removeKey(((Number)o).longValue()) != null;
	    }
	  }
	                                       //}}}
	  class IntValues //{{{
	    extends AbstractHashMap.Values
	  {
	    IntValues() {super();}
	    /**
	     * Narrows with intValue before the linear value scan, so a Long of 0x100000005L searches
	     * for the value 5.
	     */
	    public boolean contains(final Object o) {return  (o instanceof Number)  ?  containsValue(((Number)o).intValue())  :  false;}
	  }
	                                         //}}}
	  class LongEntrySet //{{{
	    extends AbstractHashMap.EntrySet
	  {
	    LongEntrySet() {super();}
	    public boolean contains(final Object that_)
	    {
	      final Entry thatEntry_;
      
	      if (!(that_ instanceof Entry))      return  false;

	      thatEntry_ = (Entry)that_;
	      // Looks up by key first, then requires the stored value to match as well, so a pair with
	      // the right key but another value is not contained.
	      Entry foundEntry_ = getEntry(thatEntry_.key_);
	      return (foundEntry_ != null  &&  foundEntry_.equals(thatEntry_));
	    }

	    /**
	     * Removes only an exact key-and-value match, reusing removeMatchingEntry's chain walk.
	     */
	    public boolean remove(final Object that_) {return  removeMatchingEntry(that_) != null;}
	  }
	                                       //}}}
	  public Entry getFirstEntry() {return (Entry)super.getFirstEntry();}
	  /**
	   * Narrows AbstractHashMap's entry walk to this class's Entry, which holds since every entry
	   * is made by createLongToIntEntry.
	   */
	  public Entry getNextEntry() {return (Entry)super.getNextEntry();}

	}
