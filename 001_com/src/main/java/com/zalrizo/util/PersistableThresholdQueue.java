package com.zalrizo.util;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/** This class represents a queue such that if the number of elements in a
 *  particular queue goes over a given threshold, the queue stops adding
 *  elements to an internal storage/"delegate". Upon consumption of all
 *  objects in this "delegate", this class can be
 *  configured to load older elements from some type of persistent
 *  storage. Objects can also be
 *  persisted  beyond the 'threshold' onto slower storage if so wanted.
 *
 * <p>    Service: This service is synchronized, and can be shared with multiple
 *         producers.
 * </p>
 *
 */

public class PersistableThresholdQueue extends ThresholdQueue {

    public PersistableThresholdQueue() {
        this(null, 0, new ArrayQueueList());
    }

    public PersistableThresholdQueue(IQueuePersister persister) {
        this(persister, 0, new ArrayQueueList());
    }

    public PersistableThresholdQueue(int threshold) {
        this(null, threshold, new ArrayQueueList());
    }

    public PersistableThresholdQueue(List list) {
        this(null, 0, list);
    }

    public PersistableThresholdQueue(IQueuePersister persister, int threshold) {
        this(persister, threshold, new ArrayQueueList());
    }

    public PersistableThresholdQueue(IQueuePersister persister, List list){
        this(persister, 0, list);
    }

    public PersistableThresholdQueue(int threshold, List list){
        this(null, threshold, list);
    }


    /**
     * Starts out persisting on every add and accepting adds into the in-memory list; a threshold
     * of zero or less disables the cutoff.
     */
    public PersistableThresholdQueue(IQueuePersister persister,
                                     int threshold,
                                     List list){
        super(threshold, list);
        persister_ = persister;
        queuePersistsObject_ = true;
        clearToAddToList_ = true;
    }



    public void setPersistOnAdd(boolean toggle){
        queuePersistsObject_ = toggle;
    }

    /** Stops adding to the list once the current size reaches the new threshold.
     */
    public synchronized void setThreshold(int threshold){
        threshold_ = threshold;
        // Once the stored count reaches a positive threshold, further persisted adds stay out of
        // the in-memory list until it is reloaded or cleared.
        if ((threshold_ > 0) && (size() >= threshold_)){
            clearToAddToList_ = false;
        }

    }

    /** This method loads up until size elements from persistent storage
     *  based on the passed in sync object.
     *
     *  uses this class's threshold.
     *
     */
    public synchronized int loadQueue( Object sync){
        return loadQueue(sync, threshold_);
    }

    /** This method loads up until size elements from persistent storage
     *  based on the passed in sync object.
     */
    public synchronized int loadQueue( Object sync, int size ){

        if ((null == persister_) || (size <= 0) ){
            return 0;
        }

        int previousSize = super.size();

        // Now that we are thread-safe, clear the main list and
        // re-load...

        LinkedList list = new LinkedList( Arrays.asList( toArray() ));
        int savedSize = size_;

        // First Clear the list...
        clear();

        try{
            // A return of 0 from retrieve lets adds go to the list again; on failure adds are also
            // allowed, so elements are not silently kept only in storage.
            clearToAddToList_ = (0 == persister_.retrieve( sync, list, size));
        } catch(PersistentStorageException ex){
            GlobalSystem.getLogFacility().error().write(ex );
            clearToAddToList_ = true;
        }
        addAll(list);
        size_ = savedSize;

        return (super.size() - previousSize);
    }

    public synchronized String toString(){
        return super.toString();
    }

    public synchronized void clear(){
        size_ = 0;
        super.clear();
        clearToAddToList_ = true;
    }

    /**
     * size_ counts every added element, including those kept only in persistent storage, so it can
     * exceed the in-memory list size.
     */
    public boolean isEmpty(){
        return (size_ == 0 );
    }

    public int size(){
        return size_;
    }

    public synchronized Object back(){
        return this.lastObjectAdded_;
    }

    /** This add method is the regular add to the queue,
     *  whether it is a LinkedList, ArrayList,
     *  Vector or some other generic class which wants to
     *  implement a queue's add behavior.
     *
     *
     */
    public boolean add(Object o){
        return add(o, queuePersistsObject_, false);
    }

    /** This add method is the regular push/'offer 'to the queue,
     *  whether it is a LinkedList, ArrayList,
     *  Vector or some other generic class which wants to
     *  implement a queue's add behavior.
     *
     *
     */
    public void push(Object o) {
        add(o, queuePersistsObject_, false);
        return;
    }

    /** This 'pushFront' method is the behavior when a queue wants to
     *  put an event into the next spot to be executed in a queue, or equivalent the
     *  head of the queue.
     *
     *
     */
    public void pushFront(Object o) {
        add(o, queuePersistsObject_, true);
        return;
    }


    /** Default method for persisting this object...
     *
     */
    public synchronized boolean add(Object o, boolean persist){
        return add(o, persist, false);
    }

    /** This method will add the specific object passed in to busy
     *  storage after successfully persisting it and incrementing size.
     *
     * @param push_front whether the object is to be added to the front of the queue.
     *
     */
    public synchronized boolean add(Object o, boolean persist, boolean push_front) {

        boolean isSuccess = true;

        if (persist && (null != persister_)){
            try{
               persister_.persistObject(o);
            }catch(PersistentStorageException ex){
                GlobalSystem.getLogFacility().error().write(ex );
                isSuccess = false;
            }
        }
        lastObjectAdded_ = o;

        size_ += 1;
        // Past the threshold, a successfully persisted object
        // is kept only in persistent storage.
        if (isSuccess && (null != persister_) && (threshold_ > 0) && (false == clearToAddToList_ )){
            return false;
        }

        // Add to the front or the back of the in-memory list
        if (push_front == true) {
          // Front pushes skip the threshold check, so the list can grow past the threshold this
          // way.
          super.pushFront(o);
          isSuccess = true;

        } else {
          isSuccess =  super.add(o);
          if(isSuccess){
              // With threshold 0 this is true after any add, but the cutoff check above ignores it
              // while the threshold is not positive.
              if (super.size() >= threshold_){
                  clearToAddToList_ = false;
              }

          }
        }

        return isSuccess;
    }

    public synchronized Object pop(){
        Object o = super.pop();

        // When the last in-memory element is taken while adds were being held back, older elements
        // are reloaded using the popped object as the sync key.
        if ((super.isEmpty()) &&(false == clearToAddToList_ )){
            loadQueue(o );
        }
        size_ -= 1;

        return o;
    }

    protected IQueuePersister persister_;
    protected boolean queuePersistsObject_;
    protected boolean clearToAddToList_;

    protected Object lastObjectAdded_;

    protected int size_;


}
