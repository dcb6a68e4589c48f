package com.zalrizo.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is a classical priority queue.  It keeps a list for
 * each of the priorities used.
 */

public class PriorityQueue implements IQueue {

    /**
     * Queue created with a default assigner; only priority is zero.
     */
    public PriorityQueue(){
        bins_ = new HashMap(1);
        bins_.put(new Integer(0), new LinkedList());
        priorityAssigner_ = new DefaultPriorityAssigner();
        yieldFactors_ = new int[]{1};
    }

    public PriorityQueue(List list) {
        bins_ = new HashMap(1);
        bins_.put(new Integer(0), list);
        priorityAssigner_ = new DefaultPriorityAssigner();
        yieldFactors_ = new int[]{1};
    }

    /**
     * Bins are numbered 0 to priorities-1, and the assigner must return a priority in that range.
     */
    public PriorityQueue(int priorities, IQueuePriorityAssigner assigner){
        this(priorities, assigner, 1);
    }

    /**
     * @param priorities the number of priorities to be generated.
     * @param assigner an IQueuePriorityAssigner to assign priorities at runtime.
     * @param yield_factor Yield Factor for individual implemented priorities.
     */
    public PriorityQueue(int priorities, IQueuePriorityAssigner assigner, int yield_factor){
        // A yield factor below 1 is raised to 1, so every bin gets at least one pop per turn.
        int yield_factor_ = (yield_factor > 0 ? yield_factor : 1) ;
        bins_ = new HashMap(priorities);
        yieldFactors_ = new int[priorities];
        for(int i = 0; i < priorities; i++){
            bins_.put(new Integer(i), new ArrayList());
            yieldFactors_[i] = yield_factor_;
        }
        this.priorityAssigner_ = assigner;
    }

    /**
     * @param assigner a IQueuePriorityAssigner used to assign priorities at runtime to the (generic) objects added and removed from the queue.
     */
    public PriorityQueue(IQueuePriorityAssigner assigner){
        this(assigner.getWeightFactors(), assigner);
    }

    /**
     * @param yield_factors integers for individual implemented priorities.
     * @param assigner a IQueuePriorityAssigner used to assign priorities at runtime to the (generic) objects added and removed from the queue.
     */

    public PriorityQueue(int[] yield_factors, IQueuePriorityAssigner assigner){
        int yield_factor_ = 1;
        int n = yield_factors.length;
        yieldFactors_ = new int[n];
        bins_ = new HashMap(n);
        for(int i = 0; i < n ; i++){
            bins_.put(new Integer(i), new ArrayList());
            // Factors below 1 are replaced by 1 for the same reason.
            if (yield_factors[i] < 1 ){
                yieldFactors_[i] = yield_factor_;
            }else {
                yieldFactors_[i] = yield_factors[i];
            }
        }
        this.priorityAssigner_ = assigner;
    }



    public synchronized String toString(){
        return "Queue ( " + bins_.toString() + " )";
    }

    public boolean equals(Object obj) {
        return (obj instanceof PriorityQueue) && equals((PriorityQueue)obj );
    }

    public synchronized boolean equals(PriorityQueue rhs) {
        return this.bins_.equals(rhs.bins_);
    }

    public synchronized void clear(){
        Iterator itr = bins_.values().iterator();
        while(itr.hasNext()){
            List l = (List)itr.next();
            l.clear();
        }
    }

    public synchronized boolean isEmpty() {
        Iterator itr = bins_.values().iterator();
        while(itr.hasNext()){
            List l = (List)itr.next();
            if (!l.isEmpty()){
                return false;
            }
        }
        return true;
    }

    public synchronized int size() {
        Iterator itr = bins_.values().iterator();
        int size = 0;
        while(itr.hasNext()){
            List l = (List)itr.next();
            size += l.size();
        }
        return size;
    }

    public int weight()
    {
        Iterator itr = bins_.values().iterator();
        int weight = 0;
        while(itr.hasNext())
        {
            weight += getWeight((List)itr.next());
        }
        return weight;
    }

    protected int getWeight(List list)
    {
        int weight = 0;
        if (null != list)
        {
            for(int ndx = list.size() - 1; 0 <= ndx; --ndx)
            {
                Object obj = list.get(ndx);
                // Events that are not weighted count as 1.
                weight += obj instanceof WeightedEvent ? ((WeightedEvent)obj).getWeight() : 1;
            }
        }
        return weight;
    }

    /**
     * Reads the bin last served by pop, not necessarily the next element to be popped; an empty
     * bin throws.
     */
    public synchronized Object front() {
        List l = (List)bins_.get(new Integer(lastAccessed_));
        return l.get(0);
    }

    public synchronized Object back() {
        List l = (List)bins_.get(new Integer(lastAccessed_));
        return l.get(l.size()-1);
    }

    public synchronized boolean add(Object o) {
        boolean is_success = true;
        int priority = priorityAssigner_.getPriority(o);
        List l = (List)bins_.get(new Integer(priority));
        if(null != l){
            is_success = l.add(o);
        }else {
            is_success  = false;
        }
        return is_success;
    }

    public void push(Object o) {
      add(o);
      return;
    }

    public synchronized void pushFront(Object o) {
      int priority = priorityAssigner_.getPriority(o);
      List l = (List)bins_.get(new Integer(priority));
      if(null != l){
        l.add(0, o);
      }
      return;
    }

    /** This default implementation provides 'semi-roundrobin' taking
     *  the yieldFactor_
     */
    public synchronized Object pop(){

        // If we have been accessing this queue for long enough, yield to the next...
        if ( lastAccessedHits_ >= yieldFactors_[lastAccessed_] ){
            if ( lastAccessed_ == ( yieldFactors_.length - 1) ){
                lastAccessed_ = 0;
            } else {
                lastAccessed_++;
            }
            lastAccessedHits_ = 0;
        }

        // First try the current priority
        List l = (List)bins_.get(new Integer(lastAccessed_));
        if (!l.isEmpty()){
            lastAccessedHits_ += 1;
            return l.remove(0);
        }

        // If the current bin is empty, the other bins are scanned once in round-robin order. A hit
        // counts toward the current bin's yield total even though it came from another bin, and
        // lastAccessed_ is not moved.
        int i_start;
        // start with next priority
        if ( lastAccessed_ == ( yieldFactors_.length -1 )){
            i_start = 0;
        }else {
            i_start = lastAccessed_ + 1;
        }


        // otherwise, iterate through yieldfactors
        for (int i = i_start; i != lastAccessed_; ){
            l = (List)bins_.get(new Integer(i));
            if (!l.isEmpty()){
                lastAccessedHits_ += 1;
                return l.remove(0);
            } else {
                if (i == (yieldFactors_.length - 1)){
                    i = 0;
                }else {
                    i++;
                }
            }
        }

        throw new IndexOutOfBoundsException("No entries in the queue");
    }

    /** Removes and returns all entries of the current priority.
    */
    public synchronized Iterator<Object> popAll(){

        // If we have been accessing this queue for long enough, yield to the next...
        if ( lastAccessedHits_ >= yieldFactors_[lastAccessed_] ){
            if ( lastAccessed_ == ( yieldFactors_.length - 1) ){
                lastAccessed_ = 0;
            } else {
                lastAccessed_++;
            }
            lastAccessedHits_ = 0;
        }

        // The bin is replaced by a fresh list rather than cleared, so the returned iterator still
        // walks the removed entries. Every entry counts as a hit, which forces a yield on the next
        // call.
        try {
            // First try the current priority
            List l = (List) bins_.get(new Integer(lastAccessed_));
            // Empty list of this priority
            bins_.put(new Integer(lastAccessed_), new ArrayList());
            lastAccessedHits_ += l.isEmpty() ? yieldFactors_[lastAccessed_] : l.size();
            return l.iterator();
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }




    /**
     * Iterates over the bin lists, not the individual elements.
     */
    public synchronized Iterator iterator(){
        return bins_.values().iterator();
    }



    protected HashMap bins_;
    protected int[] yieldFactors_;
    protected IQueuePriorityAssigner priorityAssigner_;

    /** A marker to persist a 'priority-level'. */
    protected int lastAccessed_ = 0;


    /** A marker to persist the number of times the lastAccessed_
     *  level has been called.
     */
    protected int lastAccessedHits_ = 0;



}
