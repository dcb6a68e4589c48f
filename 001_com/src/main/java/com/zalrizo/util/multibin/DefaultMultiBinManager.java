package com.zalrizo.util.multibin;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.map.ObjectToLongHashMap;
import com.zalrizo.util.map.OrderedMap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * DefaultMultiBinManager.
 * Implementation of IMultiBinManager interface.
 * Pops objects from the bins in round-robin order,
 * taking as many objects from a bin as its weight allows.
 *
 */
@NotThreadSafe
public class DefaultMultiBinManager<Key, T>
        implements IMultiBinManager<Key, T> {

    /**
     * Counters size_ and weight_ must always equal the sums over all bins. They are updated by the
     * change a bin reports around each operation, not by assuming plus or minus one.
     */
    private static final boolean debugEnabled = false;

    /**
     * since we use OrderedMap<Key, IBin<T>>, we can access
     * bins by index.
     */
    protected OrderedMap<Key, IBin<T>> bins_;

    protected IBinAssigner<Key, T> binAssigner_;

    protected IBinFactory<Key, T> binFactory_;

    /**
     * Last accessed (processed) bin_.
     */
    protected int lastAccessedBin_;

    /**
     * Last access bin_ hits.
     */
    protected int lastAccessedHits_;

    protected boolean isClosed_;

    /**
     * Number of entries in the manager.
     */
    protected int size_;

    /**
     * Total weight of entries in the manager.
     */
    protected int weight_;

    //
    // Methods.
    //

    /**
     * Destructor of the instance.
     */
    public void close() {
        // A second close does nothing. Afterwards push and pushFront are ignored and pop, front
        // and back return null.
        if ( isClosed_ ) return;
        isClosed_ = true;
        size_ = weight_ = 0;
        lastAccessedBin_ = 0;
        // initialize must have run, otherwise bins_ and the assigner are null here.
        for ( Iterator<IBin<T>> iter = bins_.valueIterator(); iter.hasNext(); ) {
            iter.next().close();
        }
        bins_.clear();
        binAssigner_.close();
        binFactory_.close();
    }

    public void initialize( IBinAssigner<Key, T> binAssigner, IBinFactory<Key, T> binFactory ) {
        // A null argument keeps the current assigner or factory. The default is created only when
        // none exists yet.
        boolean isLoadPropEnabled = false;

        // Load properties related to bin assigner.
        if ( null != binAssigner ) {
            // Close the old bin assigner if any.
            if ( null != binAssigner_ ) {
                binAssigner_.close();
            }
            binAssigner_ = binAssigner;
            isLoadPropEnabled = true;
        } else if ( null == binAssigner_ ) {
            // no bin assigner - create the default one.
            binAssigner_ = new DefaultBinAssigner<Key, T>();
            isLoadPropEnabled = true;
        }

        // A new assigner can group objects differently, so all bins are dropped and the counters
        // reset. The old bins are cleared without being closed.
        if ( isLoadPropEnabled ) {
            binAssigner_.setMultiBinManager( this );
            // reset all the counters and bins
            lastAccessedHits_ = lastAccessedBin_ = 0;
            size_ = weight_ = 0;
            if ( null != bins_ ) {
                bins_.clear();
            }
            // The initial bin count is passed as the map's starting capacity; no bins are created
            // here.
            bins_ = new OrderedMap<Key, IBin<T>>( binAssigner_.getInitialNumberOfBins() );
        }

        // Load properties related to bin factory.
        if ( null != binFactory ) {
            // Close the old bin factory if any.
            if ( null != binFactory_ ) {
                binFactory_.close();
            }
            binFactory_ = binFactory;
            binFactory_.setMultiBinManager( this );
        } else if ( null == binFactory_ ) {
            // no bin factory - create the default one.
            binFactory_ = new DefaultBinFactory<Key, T>();
            binFactory_.setMultiBinManager( this );
        }
    }


    /**
     * Implementation of toString method.
     *
     * @return string description of object.
     * @see Object#toString()
     */
    public String toString() {
        return "DefaultMultiBinManager ( " +
                "number of bins - " + bins_.size() + "; " +
                "size - " + size() + "; " +
                "last accessed bin - " + lastAccessedBin_ + "; " +
                "last accessed hits - " + lastAccessedHits_ + "; " +
                "keys - " + bins_.keySet().toString() + " " +
                ")";
    }

    /**
     * Returns implementation specific statistics string.
     *
     * @param detailed the option to add per-class counts of the objects in each bin.
     * @return statistics string.
     */
    public String getStatistics( boolean detailed ) {
        // In detailed mode each bin also lists how many of its items there are per class simple
        // name, with null items counted under "null".
        StringBuilder sb = new StringBuilder( detailed ? 300 : 100 );
        if ( null != bins_ && !bins_.isEmpty() ) {
            ObjectToLongHashMap hashMap = new ObjectToLongHashMap();
            for ( Map.Entry<Key, IBin<T>> entry : bins_.entrySet() ) {
                IBin<T> bin = entry.getValue();
                sb.append( "\n\t\t" );
                sb.append( "size = " );
                sb.append( bin.size() );
                sb.append( ", posted = " );
                sb.append( bin.getCountPosted() );
                sb.append( ", size weight = " );
                sb.append( bin.weight() );
                sb.append( ", popped = " );
                sb.append( bin.getCountPopped() );
                sb.append( ", priority weight = " );
                sb.append( binAssigner_.getBinWeight( entry.getKey() ) );
                sb.append( ", bin = " );
                sb.append( entry.getKey() );
                sb.append( ", desc = " ).append( bin.getDescription() );
                T ob;
                if ( detailed ) {
                    hashMap.clear();
                    for ( Iterator<T> iterator = bin.iterator(); iterator.hasNext(); ) {
                        ob = iterator.next();
                        hashMap.incOrCreate( ( null == ob ) ? "null" : ob.getClass().getSimpleName(), 1 );
                    }
                    String classSimpleName;
                    for ( Iterator iterator = hashMap.entrySet().iterator(); iterator.hasNext(); ) {
                        ObjectToLongHashMap.Entry classHmEntry = (ObjectToLongHashMap.Entry)iterator.next();
                        classSimpleName = (String)classHmEntry.getKey();
                        sb.append( "\n\t\t\t" ).append( classSimpleName ).append( " count = " ).append( classHmEntry.getValue() );
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Implementation equals method of Object.
     *
     * @param ob Object to compare.
     * @return boolean result of comparison.
     * @see Object#equals(Object)
     */
    public boolean equals( final Object ob ) {
        if ( this == ob ) {
            return true;
        }
        if ( ob instanceof DefaultMultiBinManager ) {
            return equals( (DefaultMultiBinManager)ob );
        }
        return false;
    }

    /**
     * Compares the bins of this manager with the bins of the given other one.
     *
     * @param other Object to compare.
     * @return boolean result of comparison.
     */
    public boolean equals( DefaultMultiBinManager other ) {
        // Only the bin maps are compared; assigner, factory and round-robin position are ignored.
        return bins_.equals( other.bins_ );
    }

    /**
     * Removes all elements from the container.
     */
    public void clear() {
        // The counters are recounted from the bins rather than set to zero, in case a bin keeps
        // items after clear. The bins themselves stay registered.
        size_ = weight_ = 0;
        lastAccessedBin_ = 0;
        // clear every bin and recount what is left.
        for ( IBin<T> bin : bins_.values() ) {
            bin.clear();
            size_ += bin.size();
            weight_ += bin.weight();
        }
    }

    /**
     * Returns the truth value whether container is empty.
     *
     * @return the truth value whether container is empty.
     */
    public boolean isEmpty() {
        return ( 0 == size() );
    }

    /**
     * Returns total quantity of elements in the container.
     *
     * @return quantity of elements in the container.
     */
    public int size() {
        return size_;
    }

    /**
     * Returns total weight of elements in the container.
     *
     * @return weight of elements in the container.
     */
    public int weight() {
        return weight_;
    }

    /**
     * Obtains a value from the front of the container
     * without removing that object from the collection.
     *
     * @return an object obtained from the front of the container.
     */
    public T front() {
        if ( isClosed_ || bins_.isEmpty() ) {
            return null;
        }
        // Peeks only at the current round-robin bin, which may be empty while other bins hold
        // items.
        return bins_.getByIndex( lastAccessedBin_ ).front();
    }

    /**
     * Obtains a value from the back of the container
     * without removing that object from the collection.
     *
     * @return an object obtained from the back of the container.
     */
    public T back() {
        if ( isClosed_ || bins_.isEmpty() ) {
            return null;
        }
        return bins_.getByIndex( lastAccessedBin_ ).back();
    }

    /**
     * Makes attempt to insert an 'ob' based on the key received from the bin assigner.
     */
    private boolean addToBin( T ob ) {
        if ( isClosed_ ) {
            return false;
        }

        // Get the key for the input object.
        Key key = binAssigner_.getBinKey( ob );
        // Locate bin by key. Create a new one if needed.
        IBin<T> bin = getBin( key );
        if ( null != bin ) {
            final int binSize = bin.size();
            final int binWeight = bin.weight();
            // A bin may change its size or weight by more than one per push, so the difference is
            // added.
            bin.push( ob );
            size_ += bin.size() - binSize;
            weight_ += bin.weight() - binWeight;
            return true;
        }

        GlobalSystem.getLogFacility().warning().write( "failed to add object to queue; " +
                    "no bin for - " + key + "; " +
                    "number of bins - " + bins_.size() + "; " +
                    "max number of bins - " + binAssigner_.getMaxNumberOfBins()
        );
        return false;
    }

    /**
     * Adds an 'ob' to the bin assigned to it by the bin assigner.
     * A warning is logged if no bin is available for it.
     *
     * @param ob push data object to the container.
     */
    public void push( T ob ) {
        // The result of addToBin is discarded, so a caller cannot tell whether the object was
        // dropped.
        addToBin( ob );
    }

    /**
     * This is a copy of addToBin that will call the
     * pushFront method instead of just push.
     *
     * @param ob push data object to the container.
     */
    public void pushFront( T ob ) {
        if ( isClosed_ ) {
            return;
        }

        // Get the key for the input object.
        Key key = binAssigner_.getBinKey( ob );
        // Locate bin by key. Create a new one if needed.
        IBin<T> bin = getBin( key );
        if ( null != bin ) {
            final int binSize = bin.size();
            final int binWeight = bin.weight();
            bin.pushFront( ob );
            size_ += bin.size() - binSize;
            weight_ += bin.weight() - binWeight;
        } else {
            GlobalSystem.getLogFacility().
                    warning().
                    write( "failed to push object to queue's front; " +
                            "no bin for - " + key + "; " +
                            "number of bins - " + bins_.size() + "; " +
                            "max number of bins - " + binAssigner_.getMaxNumberOfBins()
                    );
        }
    }

    /**
     * Removes the top entry from the fifo queue and returns it if more data is available.
     *
     * @return An object removed from the top of queue.
     */
    public T pop() {
        if ( isClosed_ ) {
            return null;
        }

        // size_ is the only emptiness check, so it must be kept in step with the bins.
        if ( 0 == size_ ) {
            return null;

        } else if ( 0 > size_ ) {
            throw new IndexOutOfBoundsException( "No entries in the DefaultMultiBinManager; size = " + size_ );
        }

        // Weighted round robin: a bin serves as many pops as its weight before the next bin's
        // turn. With weights 2 and 1 the order is A, A, B, A, A, B.
        if ( lastAccessedHits_ >= binAssigner_.getBinWeight( bins_.getKey( lastAccessedBin_ ) ) ) {
            switchToNextBin();
        }
        IBin<T> bin = bins_.getByIndex( lastAccessedBin_ );
        if ( !bin.isEmpty() ) {
            lastAccessedHits_++;
            final int binSize = bin.size();
            final int binWeight = bin.weight();

            T e = bin.pop();
            size_ += bin.size() - binSize;
            weight_ += bin.weight() - binWeight;

            return e;
        } else {
            // The current bin is empty, so the other bins are scanned in circular order starting
            // after it.
            int idx;
            if ( lastAccessedBin_ == bins_.size() - 1 ) {
                idx = 0;
            } else {
                idx = lastAccessedBin_ + 1;
            }
            // walk the other bins in circular order until a non-empty one is found.
            for ( ; idx != lastAccessedBin_;
                    idx = ( idx == bins_.size() - 1 ) ? 0 : idx + 1 ) {
                bin = bins_.getByIndex( idx );
                if ( !bin.isEmpty() ) {
                    // The bin found does not become current; the pop counts as a hit for the
                    // current bin, which therefore keeps its turn position.
                    lastAccessedHits_++;
                    final int binSize = bin.size();
                    final int binWeight = bin.weight();
                    T e = bin.pop();
                    size_ += bin.size() - binSize;
                    weight_ += bin.weight() - binWeight;
                    return e;
                }
            }
        }
        // Reached only when size_ is positive but every bin is empty, meaning the counters have
        // fallen out of step with the bins.
        throw new IndexOutOfBoundsException( "No entries in the DefaultMultiBinManager " +
                "but size=" + size() );
    }

    /**
     * Iterator method implementation.
     * Not supported.
     */
    public Iterator<T> iterator() {
        throw new UnsupportedOperationException();
    }

    /**
     * Removes requested bin regardless if it is empty or not.
     * Post-condition from the method is that the bin by given 'key'
     * will be no longer available in the manager.
     *
     * @param key Bin key.
     * @return removed bin or null.
     */
    public IBin<T> removeBin( Key key ) {
        if ( !isClosed_ ) {
            IBin<T> bin;
            int idx = bins_.indexOfKey( key );
            if ( idx < 0 ) {
                return null;
            }
            // The index is taken before removal because later bins shift down by one afterwards.
            bin = bins_.remove( key );
            if ( null != bin ) {
                size_ -= bin.size();
                weight_ -= bin.weight();
                bin.close();
                // adjust the last accessed bin.
                if ( idx < lastAccessedBin_ ) {
                    lastAccessedBin_--;
                } else if ( idx == lastAccessedBin_ ) {
                    // Removing the current bin starts a new turn, and the hit count resets to
                    // zero.
                    switchToNextBin();
                }

            } else {
                // adjust the last accessed bin.
                if ( idx == lastAccessedBin_ ) {
                    switchToNextBin();
                }
                GlobalSystem.getLogFacility().
                        warning().
                        write( this, new Object[]{"remove bin:  key - ", key,
                        "; bin idx - ", new Integer( idx )} );
            }
            return bin;
        }
        return null;
    }

    /**
     * Returns number of bins.
     *
     * @return number of bins.
     */
    public int getBinCount() {
        return bins_.size();
    }

    /**
     * Method locates bin by key.
     * If there is no such bin and the maximum number of bins is not reached,
     * a new bin is created by the bin factory.
     *
     * @param key Bin key.
     * @return IBin<T> the found bin or null.
     */
    protected IBin<T> getBin( Key key ) {
        // Try to locate the bin by the key; create one if there is room.
        IBin<T> bin = bins_.get( key );
        // A new bin is created only while below the assigner's limit; when the limit is reached
        // the result is null.
        if ( null == bin && bins_.size() < binAssigner_.getMaxNumberOfBins() ) {
            bin = binFactory_.createBin( key );
            bins_.add( key, bin );
        }
        return bin;
    }

    /**
     * Method switches to the following bin by updating
     * lastAccessedBin_ and lastAccessedHits_.
     */
    protected void switchToNextBin() {
        // Wraps back to bin 0 after the last bin, and also when there are no bins.
        if ( lastAccessedBin_ >= bins_.size() - 1 ) {
            lastAccessedBin_ = 0;
        } else {
            lastAccessedBin_++;
        }
        lastAccessedHits_ = 0;
    }
}
