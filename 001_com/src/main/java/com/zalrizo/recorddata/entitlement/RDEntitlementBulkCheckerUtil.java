/*
 * Computes and applies entitlement results for whole collections at once, recording the answer for
 * the i-th object in iteration order as bit i of a BitSet. checkEntitled builds that mask from a
 * per-object checker, and distributeEntitled splits the same collection by it, so both must walk
 * the collection in the same order. BulkCheckerAdapter and toBulkChecker let a plain per-object
 * checker be used wherever the bulk interface is required.
 */
package com.zalrizo.recorddata.entitlement;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;

public class RDEntitlementBulkCheckerUtil {
  /**
   * Bit i is set only when the i-th object is entitled; for objects a, b, c with a and c entitled,
   * the result is {0, 2}.
   */
  public static <T> BitSet checkEntitled( IRDEntitlementChecker checker, String userID, String serviceName, RDEntitledObjectType<T> objectType, Collection<? extends T> objects ) {
    BitSet result = new BitSet( objects.size() );
    int index = 0;
    for ( T object : objects ) {
      result.set( index++, checker.isEntitled( userID, serviceName, object, objectType ) );
    }
    return result;
  }

  /**
   * Expects bitSet to be built from this same collection in the same order; a null target
   * collection silently drops the objects that would go there, because add returns false for it.
   */
  public static <T> void distributeEntitled( BitSet bitSet, Collection<? extends T> objects, Collection<? super T> entitled, Collection<? super T> nonEntitled ) {
    int index = 0;
    for ( T object : objects ) {
      Collection<? super T> c = bitSet.get( index++ ) ? entitled : nonEntitled;
      add( c, object );
    }
  }

  public static <T> boolean add( Collection<? super T> collection, T object ) {
    return collection != null && collection.add( object );
  }

  public static <T> boolean addAll( Collection<? super T> collection, Collection<? extends T> from ) {
    return collection != null && collection.addAll( from );
  }

  /**
   * Runs a one-element bulk check and reads its only bit, bit 0.
   */
  public static <T> boolean isEntitled( IRDEntitlementBulkChecker bulkChecker, String userID, String serviceName, T object, RDEntitledObjectType<T> objectType ) {
    return bulkChecker.checkEntitled( userID, serviceName, objectType, Collections.<T> singleton( object ) ).get( 0 );
  }

  /**
   * With true, bits 0 to size-1 are set, so size 3 gives {0, 1, 2}; with false the set is empty,
   * so every index reads as not entitled.
   */
  public static BitSet newBitSet( int size, boolean defaultEntitled ) {
    if ( !defaultEntitled ) {
      return new BitSet();
    }
    BitSet result = new BitSet( size );
    result.set( 0, size );
    return result;
  }

  public static class BulkCheckerAdapter implements IRDEntitlementBulkChecker {
    public BulkCheckerAdapter( IRDEntitlementChecker checker ) {
      if ( checker == null )
        throw new NullPointerException( "checker" );
      this.checker = checker;
    }

    private final IRDEntitlementChecker checker;

    public <T> BitSet checkEntitled( String userID, String serviceName, RDEntitledObjectType<T> objectType, Collection<? extends T> objects ) {
      return RDEntitlementBulkCheckerUtil.checkEntitled( checker, userID, serviceName, objectType, objects );
    }

    public <T> BitSet checkPrepared( String userID, String serviceName, RDEntitledObjectType<T> objectType, Collection<? extends T> objects ) {
      return newBitSet( objects.size(), false );
    }

    public int getSubscriptionNumberLimit( String userID, String serviceName ) {
      return checker.getSubscriptionNumberLimit( userID, serviceName );
    }

    public <T> boolean isEntitled( String userID, String serviceName, T object, RDEntitledObjectType<T> objectType ) {
      return checker.isEntitled( userID, serviceName, object, objectType );
    }

    public long refresh( boolean forceRefresh ) {
      return checker.refresh( forceRefresh );
    }

    public void addChangeListener( IRDEntitlementCheckerChangeListener listener ) {
    }

    public void removeChangeListener( IRDEntitlementCheckerChangeListener listener ) {
    }

    public void cleanup() {
      checker.cleanup();
    }
  }

  /**
   * A null checker fails the instanceof test and reaches the adapter constructor, which throws
   * NullPointerException.
   */
  public static IRDEntitlementBulkChecker toBulkChecker( IRDEntitlementChecker checker ) {
    if ( checker instanceof IRDEntitlementBulkChecker ) {
      return ( IRDEntitlementBulkChecker )checker;
    } else {
      return new BulkCheckerAdapter( checker );
    }
  }

}
