package com.zalrizo.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Similar to {@link java.util.concurrent.FutureTask} but it allows a client to explicitly set the
 * result or exception associated with this future.
 */
public class SettableFuture<V> implements Future<V>
{
   public SettableFuture()
   {
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.util.concurrent.Future#get()
    */
   public V get() throws InterruptedException, ExecutionException
   {
      latch.await();
      if (failure != null)
      {
         throw new ExecutionException(failure);
      }
      return value;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.util.concurrent.Future#get(long, java.util.concurrent.TimeUnit)
    */
   public V get(long timeout, TimeUnit unit) throws InterruptedException,
         ExecutionException, TimeoutException
   {
      if (!latch.await(timeout, unit))
      {
         throw new TimeoutException();
      }
      if (failure != null)
      {
         throw new ExecutionException(failure);
      }
      return value;
   }

   /**
    * Sets the value of this future and finishes it. If an exception or a
    * result has already been set, this method does nothing.
    */
   public void set(V value)
   {
      // compareAndSet allows only the first set or setException to take effect, and later calls
      // are ignored.
      if (!settled.get() && settled.compareAndSet(false, true))
      {
         this.value = value;
         // The count-down comes after the field is written, so readers released by await see the
         // value.
         latch.countDown();
      }
   }

   /**
    * Sets the exception thrown during production of the result and finishes it.
    * If an exception or a result has already been set, this method does
    * nothing.
    */
   public void setException(Throwable throwable)
   {
      if (!settled.get() && settled.compareAndSet(false, true))
      {
         this.failure = throwable;
         latch.countDown();
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.util.concurrent.Future#isDone()
    */
   public boolean isDone()
   {
      // This turns true as soon as the flag is claimed, slightly before the value is stored and
      // waiting readers are released.
      return settled.get();
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.util.concurrent.Future#cancel(boolean)
    */
   public boolean cancel(boolean mayInterruptIfRunning)
   {
      // This future cannot be cancelled, and callers get an exception instead of false.
      throw new UnsupportedOperationException();
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.util.concurrent.Future#isCancelled()
    */
   public boolean isCancelled()
   {
      throw new UnsupportedOperationException();
   }

   private final CountDownLatch latch = new CountDownLatch(1);

   private final AtomicBoolean settled = new AtomicBoolean();

   private V value;

   private Throwable failure;
}
