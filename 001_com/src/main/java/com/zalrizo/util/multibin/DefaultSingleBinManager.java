package com.zalrizo.util.multibin;

import java.util.Iterator;

/**
 * DefaultSingleBinManager.
 * Implementation of BinManager interface.
 *
 */
public class DefaultSingleBinManager<T>
        implements ISingleBinManager<T> {

    /**
     * Sets the bin managed by this instance.
     */
    public void initialize( IBin<T> bin ) {
        // Must be called before any other method; until then bin_ is null and every delegating
        // call throws NullPointerException.
        bin_ = bin;
    }

    public IBin<T> getBin() {
        return bin_;
    }

    /**
     * Store bin in the manager.
     */
    protected IBin<T> bin_;
    /**
     * Once the manager is closed, queue operations return null or false, but size, weight, clear
     * and iterator still reach the closed bin.
     */
    protected boolean isClosed_;
    protected int size_;

    //
    // Methods.
    //

    /**
     * Destructor of the instance.
     */
    public void close() {
        // A second close does nothing, so the bin is closed only once.
        if ( isClosed_ ) return;
        isClosed_ = true;
        bin_.close();
    }

    /**
     * Implementation of toString method.
     *
     * @return string description of object.
     * @see Object#toString()
     */
    public String toString() {
        return "DefaultSingleBinManager ( " +
                "; " +
                "size - " + size() +
                ")";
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
        if ( ob instanceof DefaultSingleBinManager ) {
            return equals( (DefaultSingleBinManager)ob );
        }
        return false;
    }

    /**
     * Compares the bin of this manager with the bin of the given other one.
     *
     * @param other Object to compare.
     * @return boolean result of comparison.
     */
    public boolean equals( DefaultSingleBinManager other ) {
        // Delegates to the bin's equals; a manager whose bin is null throws NullPointerException
        // here.
        return bin_.equals( other.bin_ );
    }

    /**
     * Removes all elements from the container.
     */
    public void clear() {
        bin_.clear();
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
        // Sizes come straight from the bin, so there are no counters to keep in step, unlike the
        // multi-bin manager.
        return bin_.size();
    }

    /**
     * Returns total weight of elements in the container.
     *
     * @return weight of elements in the container.
     */
    public int weight() {
        return bin_.weight();
    }

    /**
     * Obtains a value from the front of the container
     * without removing that object from the collection.
     *
     * @return an object obtained from the front of the container.
     */
    public T front() {
        if ( isClosed_ ) {
            return null;
        }
        return bin_.front();
    }

    /**
     * Obtains a value from the back of the container
     * without removing that object from the collection.
     *
     * @return an object obtained from the back of the container.
     */
    public T back() {
        if ( isClosed_ ) {
            return null;
        }
        return bin_.back();
    }

    /**
     * Adds an 'ob' to the back of the bin.
     *
     * @param ob push data object to the container.
     * @return false if the manager is closed, true otherwise.
     */
    public boolean add( T ob ) {
        if ( isClosed_ ) {
            return false;
        }
        bin_.push( ob );
        // Always true unless closed; whether the bin accepted the object is not checked.
        return true;
    }

    /**
     * Adds an 'ob' to the back of the bin.
     *
     * @param ob push data object to the container.
     */
    public void push( T ob ) {
        add( ob );
    }

    /**
     * Adds an 'ob' to the front of the bin.
     *
     * @param ob push data object to the container.
     */
    public void pushFront( T ob ) {
        if ( isClosed_ ) {
            return;
        }
        bin_.pushFront( ob );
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
        return bin_.pop();
    }

    /**
     * Iterator method implementation.
     * Returns the iterator of the bin.
     */
    public Iterator<T> iterator() {
        // The bin's own iterator is returned even after close.
        return bin_.iterator();
    }

}
