/*
 * Maps long keys to int values in a tree of fixed-size arrays managed through ArrayMapBase. Each
 * key is turned into a path of indices: inner levels are Object arrays, and the leaf level is an
 * int array in which Integer.MIN_VALUE marks an empty slot. put and remove walk that path,
 * creating levels on demand, and keep size_ and the first and last entry paths current. Iteration
 * moves a single cursor, currentEntryPath_, from the first path to the last and hands back one
 * shared Entry each step. get and containsKey use a separate path array, so they leave that cursor
 * alone.
 */
package com.zalrizo.util.map;

import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.ILongIterator;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;

/**
 * Mapping between long keys and integer values.
 */
public class LongToIntArrayMap extends ArrayMapBase implements ILongToIntMap
{
   /**
    * Creates a map with default dimension size.
    */
   public LongToIntArrayMap()
   {
      this(ArrayMapDimensionSize._512);
   }

   /**
    * Creates a map with given dimension size.
    *
    * @param dimensionSize size settings of the arrays of the map.
    */
   public LongToIntArrayMap(final ArrayMapDimensionSize dimensionSize)
   {
      super(dimensionSize, 64);
   }

   public int size()
   {
      return size_;
   }

   public boolean isEmpty()
   {
      return size_ == 0;
   }

   public int put(
      final long key_,
      final int value_)
   {
      // Integer.MIN_VALUE marks an empty slot, so storing that value removes the key instead,
      // keeping size_ and the first and last paths consistent.
      if (value_ == Integer.MIN_VALUE)
      {
         return remove(key_);
      }
      // modCount_ rises even when an existing key is only overwritten, so any walk in progress
      // throws on its next getNextEntry.
      modCount_++;
      // putValueForKey leaves the key's path in currentEntryPath_, which the comparisons below
      // rely on. A returned Integer.MIN_VALUE means the slot was empty, so the key is new.
      final int oldValue = putValueForKey(this, key_, value_, firstDimension_, currentEntryPath_);
      if (oldValue == Integer.MIN_VALUE)
      {
         size_ += 1;
         // With the first stored key, both paths become its path; whatever they held after clear
         // or after removing the last key is overwritten here.
         if (size_ == 1)
         {
            System.arraycopy(currentEntryPath_, 0, firstEntryPath_, 0, firstEntryPath_.length);
            System.arraycopy(currentEntryPath_, 0, lastEntryPath_, 0, lastEntryPath_.length);
         }
         else
         {
            // The first path is replaced when comparePaths(new, first) gives 0 or less, and the
            // last path when comparePaths(last, new) gives 0 or less.
            if (comparePaths(currentEntryPath_, firstEntryPath_) < 1)
            {
               System.arraycopy(currentEntryPath_, 0, firstEntryPath_, 0, firstEntryPath_.length);
            }
            if (comparePaths(lastEntryPath_, currentEntryPath_) < 1)
            {
               System.arraycopy(currentEntryPath_, 0, lastEntryPath_, 0, lastEntryPath_.length);
            }
         }
      }
      return oldValue;
   }

   public int remove(final long key_)
   {
      // The key's path lands in currentEntryPath_. modCount_ and size_ change only when a value
      // was really there, so removing an absent key leaves an open walk valid.
      final int removed = removeValueForKey(this, key_, firstDimension_, currentEntryPath_);
      if (removed != Integer.MIN_VALUE)
      {
         modCount_++;
         size_ -= 1;
         if (size_ > 0)
         {
            // If the removed key sat at the first path, findNextValue advances firstEntryPath_ in
            // place to the next occupied slot; the last path is likewise stepped back. At size_ 0
            // both paths are left as they are, because getFirstEntry and put check size_ before
            // using them.
            if (comparePaths(currentEntryPath_, firstEntryPath_) == 0)
            {
               findNextValue(this, firstEntryPath_, firstDimension_);
            }
            if (comparePaths(currentEntryPath_, lastEntryPath_) == 0)
            {
               findPreviousValue(this, lastEntryPath_, firstDimension_);
            }
         }
      }
      return removed;
   }

   public void clear()
   {
      // Only the top-level references are dropped; the first and last paths are not reset, and put
      // rebuilds them when size_ reaches 1 again.
      modCount_++;
      size_ = 0;
      Arrays.fill(firstDimension_, null);
   }

   public int get(final long key_)
   {
      // An absent key yields Integer.MIN_VALUE, which cannot be mistaken for a stored value
      // because put never stores it.
      longKeyToPath(this, key_, currentEntryPathForGetting_);
      return getValueAtPath(this, currentEntryPathForGetting_, firstDimension_);
   }

   public boolean containsKey(final long key_)
   {
      longKeyToPath(this, key_, currentEntryPathForGetting_);
      return (getValueAtPath(this, currentEntryPathForGetting_, firstDimension_) != Integer.MIN_VALUE);
   }

   public boolean containsValue(final int value_)
   {
      // Walks through the shared cursor, so it restarts any iteration in progress. Searching for
      // Integer.MIN_VALUE gives false, because the loop stops on the null end marker before
      // comparing.
      for (Entry entry = getFirstEntry(); entry != null; entry = getNextEntry())
      {
         if (entry.value_ == value_)
         {
            return true;
         }
      }
      return false;
   }

   public Entry getEntry(final long key_)
   {
      // Writes the key's path into currentEntryPath_, the iteration cursor, without touching
      // modCount_. The returned object is sharedEntry, overwritten by the next getEntry,
      // getFirstEntry or getNextEntry.
      longKeyToPath(this, key_, currentEntryPath_);
      final int value = getValueAtPath(this, currentEntryPath_, firstDimension_);
      if (value != Integer.MIN_VALUE)
      {
         sharedEntry.key_ = key_;
         sharedEntry.value_ = value;
         return sharedEntry;
      }
      return null;
   }

   /**
    * Not thread safe.
    */
   public Entry getFirstEntry()
   {
      if (size_ < 1)
      {
         return null;
      }
      // Snapshotting modCount_ here lets getNextEntry detect any put, remove or clear made after
      // the walk began.
      currentModCount_ = modCount_;
      System.arraycopy(firstEntryPath_, 0, currentEntryPath_, 0, currentEntryPath_.length);
      sharedEntry.key_ = pathToLongKey(this, currentEntryPath_);
      sharedEntry.value_ = getValueAtPath(this, currentEntryPath_, firstDimension_);
      return sharedEntry;
   }

   /**
    * Not thread safe.
    */
   public Entry getNextEntry()
   {
      if (currentModCount_ != modCount_)
      {
         throw new ConcurrentModificationException();
      }
      // The walk ends when the cursor equals the last path; value_ is set to Integer.MIN_VALUE
      // while null is returned.
      if (comparePaths(currentEntryPath_, lastEntryPath_) == 0)
      {
         sharedEntry.value_ = Integer.MIN_VALUE;
         return null;
      }
      // findNextValue moves the cursor forward to the next occupied slot, and the key is then
      // rebuilt from the moved path.
      sharedEntry.value_ = findNextValue(this, currentEntryPath_, firstDimension_);
      sharedEntry.key_ = pathToLongKey(this, currentEntryPath_);
      return sharedEntry;
   }

   /**
    * Not thread safe.
    */
   public IIntIterator intValueIterator()
   {
      return new IIntIterator()
      {
         // The first entry is fetched when the iterator is created; next returns the held value,
         // then advances. All iterators drive the map's single cursor.
         Entry entry_ = getFirstEntry();

         public int next()
         {
            final int value_ = entry_.value_;
            entry_ = getNextEntry();
            return value_;
         }

         public boolean hasNext()
         {
            return (entry_ != null);
         }
      };
   }

   /**
    * Not thread safe.
    */
   public ILongIterator longKeyIterator()
   {
      return new ILongIterator()
      {
         Entry entry_ = getFirstEntry();

         public boolean hasNext()
         {
            return (entry_ != null);
         }

         public long next()
         {
            final long key_ = entry_.key_;
            entry_ = getNextEntry();
            return key_;
         }
      };
   }

   /**
    * Not thread safe.
    */
   public long[] longKeyArray()
   {
      // Sized from size() up front; the iterator yields exactly size_ keys as long as the map is
      // not modified meanwhile.
      final long[] ret = new long[size()];
      final ILongIterator iterator = longKeyIterator();
      for (int i = 0; iterator.hasNext(); i++)
      {
         ret[i] = iterator.next();
      }
      return ret;
   }

   /**
    * Not thread safe.
    */
   public Set<Entry> entrySet()
   {
      return new AbstractSet<Entry>()
      {
         public Iterator<Entry> iterator()
         {
            return new Iterator<Entry>()
            {

               // Each next copies into this per-iterator object, so getEntry calls do not alter
               // it, but the same object is reused on every next.
               final Entry returnValue_ = new Entry();
               Entry currentEntry_ = getFirstEntry();

               public boolean hasNext()
               {
                  return (currentEntry_ != null);
               }

               public Entry next()
               {
                  returnValue_.key_ = currentEntry_.key_;
                  returnValue_.value_ = currentEntry_.value_;
                  currentEntry_ = getNextEntry();
                  return returnValue_;
               }

               public void remove()
               {
                  throw new UnsupportedOperationException();
               }
            };
         }

         public int size()
         {
            return size_;
         }
      };
   }

   public String toString()
   {
      if (size_ == 0)
      {
         return "{}";
      }
      final StringBuilder builder = new StringBuilder();
      for (final Entry entry : entrySet())
      {
         if (builder.length() > 0)
         {
            builder.append(", ");
         }
         builder.append(entry);
      }
      // Example: keys 1 and 9 holding 5 and 2 print as {1=5, 9=2}, in cursor order.
      return builder.insert(0, "{").append("}").toString();
   }

   private static int getValueAtPath(
      final ArrayMapBase this_,
      final int[] path_,
      final Object[] firstDimension_)
   {
      Object dimension = firstDimension_;
      // Each index before lastDimensionIndex_ selects a child Object array; the final index reads
      // the int leaf. A missing level means no key exists under that prefix.
      for (int i = 0, lastDimension = this_.lastDimensionIndex_; i < lastDimension; i++)
      {
         final Object nextDimension = ((Object[]) dimension)[path_[i]];
         if (nextDimension == null)
         {
            return Integer.MIN_VALUE;
         }
         dimension = nextDimension;
      }
      return ((int[]) dimension)[path_[this_.lastDimensionIndex_]];
   }

   private static int getValueAtPathFilling(
      final ArrayMapBase this_,
      final int[] path_,
      final Object[] firstDimension_)
   {
      final int maxSize = this_.dimensionSize_.size_ - 1;
      Object dimension = firstDimension_;
      for (int i = 0, lastDimension = this_.lastDimensionIndex_; i < lastDimension; i++)
      {
         final Object nextDimension = ((Object[]) dimension)[path_[i]];
         if (nextDimension == null)
         {
            // Setting every later index to size_ - 1 marks the rest of the missing subtree as
            // already at its end, so findNextValue's next increment can leave it instead of
            // stepping through each empty slot.
            Arrays.fill(path_, i + 1, path_.length, maxSize);
            return Integer.MIN_VALUE;
         }
         dimension = nextDimension;
      }
      return ((int[]) dimension)[path_[this_.lastDimensionIndex_]];
   }

   private static int getValueAtPathClearing(
      final ArrayMapBase this_,
      final int[] path_,
      final Object[] firstDimension_)
   {
      Object dimension = firstDimension_;
      for (int i = 0, lastDimension = this_.lastDimensionIndex_; i < lastDimension; i++)
      {
         final Object nextDimension = ((Object[]) dimension)[path_[i]];
         if (nextDimension == null)
         {
            // Mirror of the filling variant: zeroing the later indices puts the path at the start
            // of the missing subtree, so the next decrement in findPreviousValue leaves it.
            Arrays.fill(path_, i + 1, path_.length, 0);
            return Integer.MIN_VALUE;
         }
         dimension = nextDimension;
      }
      return ((int[]) dimension)[path_[this_.lastDimensionIndex_]];
   }

   private static int removeValueForKey(
      final ArrayMapBase this_,
      final long key_,
      final Object[] firstDimension_,
      final int[] path_)
   {
      longKeyToPath(this_, key_, path_);
      Object dimension = firstDimension_;
      for (int i = 0, lastDimension = this_.lastDimensionIndex_; i < lastDimension; i++)
      {
         final int indexInDimension = path_[i];
         final Object nextDimension = ((Object[]) dimension)[indexInDimension];
         if (nextDimension == null)
         {
            return Integer.MIN_VALUE;
         }
         dimension = nextDimension;
      }
      final int indexInDimension = path_[this_.lastDimensionIndex_];
      final int value_ = ((int[]) dimension)[indexInDimension];
      ((int[]) dimension)[indexInDimension] = Integer.MIN_VALUE;
      return value_;
   }

   private static int putValueForKey(
      final ArrayMapBase this_,
      final long key_,
      final int value_,
      final Object[] firstDimension_,
      final int[] path_)
   {
      longKeyToPath(this_, key_, path_);
      final ArrayMapDimensionSize dimensionSize_ = this_.dimensionSize_;
      Object dimension = firstDimension_;
      for (int i = 0, lastDimension = this_.lastDimensionIndex_; i < lastDimension; i++)
      {
         final int indexInDimension = path_[i];
         Object nextDimension = ((Object[]) dimension)[indexInDimension];
         if (nextDimension == null)
         {
            // The level created at lastDimension - 1 is the one the final index reads as int[], so
            // it must be a leaf; earlier levels come from createDimension.
            if (i == lastDimension - 1)
            {
               nextDimension = createLastDimension(dimensionSize_);
            }
            else
            {
               nextDimension = createDimension(dimensionSize_);
            }
            ((Object[]) dimension)[indexInDimension] = nextDimension;
         }
         dimension = nextDimension;
      }
      final int indexInDimension = path_[this_.lastDimensionIndex_];
      final int oldValue_ = ((int[]) dimension)[indexInDimension];
      ((int[]) dimension)[indexInDimension] = value_;
      return oldValue_;
   }

   private static int[] createLastDimension(final ArrayMapDimensionSize dimensionSize_)
   {
      final int[] lastDimension = new int[dimensionSize_.size_];
      // Filling with Integer.MIN_VALUE makes fresh slots read as empty; the default 0 would look
      // like stored zeros.
      Arrays.fill(lastDimension, Integer.MIN_VALUE);
      return lastDimension;
   }

   private static int findNextValue(
      final ArrayMapBase this_,
      final int[] fromPath_,
      final Object[] fromDimension_)
   {
      final ArrayMapDimensionSize dimensionSize_ = this_.dimensionSize_;
      // Steps the path until an occupied slot is found, leaving fromPath_ there. Returns
      // Integer.MIN_VALUE if incrementPath reports no further path.
      while (incrementPath(fromPath_, dimensionSize_.size_))
      {
         final int value_ = getValueAtPathFilling(this_, fromPath_, fromDimension_);
         if (value_ != Integer.MIN_VALUE)
         {
            return value_;
         }
      }
      return Integer.MIN_VALUE;
   }

   private static int findPreviousValue(
      final ArrayMapBase this_,
      final int[] fromPath_,
      final Object[] fromDimension_)
   {
      final ArrayMapDimensionSize dimensionSize_ = this_.dimensionSize_;
      // Backward counterpart: it decrements the path and uses the clearing lookup so that missing
      // subtrees are skipped.
      while (decrementPath(fromPath_, dimensionSize_.size_))
      {
         final int value_ = getValueAtPathClearing(this_, fromPath_, fromDimension_);
         if (value_ != Integer.MIN_VALUE)
         {
            return value_;
         }
      }
      return Integer.MIN_VALUE;
   }

   public static final class Entry implements ILongToIntMap.Entry, Cloneable
   {
      /**
       * Package-private so the map can rewrite the shared instances directly.
       */
      long key_;
      int value_;

      public long getKey()
      {
         return key_;
      }

      public int getValue()
      {
         return value_;
      }

      public String toString()
      {
         return "" + key_ + '=' + value_;
      }
   }

   /**
    * The single object returned by getEntry, getFirstEntry and getNextEntry; callers must copy its
    * fields before the next such call.
    */
   private final Entry sharedEntry = new Entry();
}
