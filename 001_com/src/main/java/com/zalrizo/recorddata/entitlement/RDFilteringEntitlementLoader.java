/*
 * Wraps another entitlement loader and removes from each loaded permission collection any eid that
 * is not in the valid set for the requested facility. Both loadEntities overloads delegate first
 * and then filter the result in place.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.complset.ComplementableSet;
import com.zalrizo.util.xml.XMLData;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class RDFilteringEntitlementLoader extends RDDelegatingEntitlementLoader {
  public RDFilteringEntitlementLoader( XMLData config ) throws BadConfigFileException {
    this( newTargetEntitlementLoader( config ), new RDDefaultValidEidsByFacilitySupport( config, null ) );
  }

  public RDFilteringEntitlementLoader( IRDEntitlementLoader targetLoader, IRDValidEidsByFacilitySupport support ) {
    super( targetLoader );
    this.validEidsByFacilitySupport = support;
  }

  /**
   * A null collection is left alone; the valid set is looked up once per call, and removal goes
   * through the iterator so the collection is changed in place.
   */
  public void filter( String facility, Collection<String> permissions ) {
    if ( permissions != null ) {
      ComplementableSet validEids = validEidsByFacilitySupport.getValidEidsByFacility( facility );
      for ( Iterator<String> itor = permissions.iterator(); itor.hasNext(); ) {
        final String eid = itor.next();
        if ( !validEids.contains( eid ) )
          itor.remove();
      }
    }
  }

  @Override
  public <T extends Collection<String>> T loadEntities( String entityID, String facility, T destination ) {
    T ret = super.loadEntities( entityID, facility, destination );
    filter( facility, ret );
    return ret;
  }

  @Override
  public <T extends Collection<String>, M extends Map<String, T>> M loadEntities( M permissions, String facility ) {
    M ret = super.loadEntities( permissions, facility );
    if ( ret != null ) {
      for ( Collection<String> col : ret.values() )
        filter( facility, col );
    }
    return ret;
  }

  private final IRDValidEidsByFacilitySupport validEidsByFacilitySupport;
}
