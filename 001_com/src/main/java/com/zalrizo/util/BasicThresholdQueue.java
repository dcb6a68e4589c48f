package com.zalrizo.util;

import java.util.List;

/**
 * A thread-safe bounded queue that delegates to an {@link ArrayQueue} instance.
 * Threshold checking is implemented as a layer above the {@link ArrayQueue}
 * instance.
 * 
 */
public class BasicThresholdQueue extends ThresholdQueue {

  /**
   * The underlying protected {@link ArrayQueue} instance.
   */
  protected ArrayQueue protectedQueue_;

  /**
   * The check blocking flag.
   */
  protected boolean checkWithoutBlocking_;

  public BasicThresholdQueue() {
    // A threshold of 0 means unbounded: add never blocks and pop never notifies.
    this(0, new ArrayQueue());
  }

  public BasicThresholdQueue(int threshold) {
    this(threshold, new ArrayQueue());
  }

  public BasicThresholdQueue(List list) {
    this(0, new ArrayQueue(list));
  }

  public BasicThresholdQueue(ArrayQueue queue) {
    // Threshold and blocking mode are left at their field defaults here.
    protectedQueue_ = queue;
  }

  public BasicThresholdQueue(int threshold, ArrayQueue queue) {
    setThreshold(threshold);
    setCheckWithoutBlocking(false);
    protectedQueue_ = queue;
  }

  public BasicThresholdQueue(int threshold, List list) {
    this(threshold, new ArrayQueue(list));
  }

  public int size() {
    return protectedQueue_.size();
  }

  public int weight() {
    return protectedQueue_.weight();
  }

  /**
   * Concatenation calls toString on the wrapped queue while this monitor is held.
   */
  public synchronized String toString() {
    return "ThesholdQueue : protectedQueue = " + protectedQueue_.toString() + " )";
  }

  public void setCheckWithoutBlocking(boolean flag) {
    checkWithoutBlocking_ = flag;
  }

  public synchronized void clear() {
    if (threshold_ > 0) {
      // Waiters block only while size is at or above the threshold, so waking them is needed only
      // when the queue is at or above the threshold.
      if (size() >= threshold_) {
        this.notifyAll();
      }
    }
    protectedQueue_.clear();
  }

  public boolean equals(Object second) {
    return protectedQueue_.equals(second);
  }

  public synchronized boolean equals(ArrayQueue second) {
    return protectedQueue_.equals(second);
  }

  public synchronized Object front() {
    return protectedQueue_.front();
  }

  public boolean isEmpty() {
    return protectedQueue_.isEmpty();
  }

  public boolean add(Object object) {
    return add(object, checkWithoutBlocking_, false);
  }

  public void push(Object object) {
    add(object, checkWithoutBlocking_, false);
  }

  public void pushFront(Object object) {
    add(object, checkWithoutBlocking_, true);
  }

  public synchronized boolean add(Object object, boolean checkWithoutBlocking) {
    return add(object, checkWithoutBlocking, false);
  }

  public synchronized boolean add(Object object, boolean checkWithoutBlocking, boolean atFront) {
    if (threshold_ > 0) {
      // A loop rather than an if, because after notifyAll another adder may fill the queue first.
      while (size() >= threshold_) {
        if (checkWithoutBlocking) {
          return false;
        }
        try {
          // The interrupt is swallowed and the wait resumes, so an interrupt cannot make add
          // return early.
          this.wait();
        } catch (InterruptedException e) {
        }
      }
    }
    if (atFront) {
      protectedQueue_.pushFront(object);
      return true;
    }
    return protectedQueue_.add(object);
  }

  public synchronized Object back() {
    return protectedQueue_.back();
  }

  public synchronized Object pop() {
    if (threshold_ > 0) {
      // The queue is checked before popping, while it is still full; the notified adders only run
      // once this method releases the monitor.
      if (size() == threshold_) {
        this.notifyAll();
      }
    }
    return protectedQueue_.pop();
  }

}
