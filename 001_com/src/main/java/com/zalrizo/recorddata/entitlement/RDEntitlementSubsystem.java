/*
 * Sets up entitlement checking from XML configuration: an optional database loader, any number of
 * named loaders, one checker, their console commands and an optional periodic refresh. initialize
 * runs the steps in the order database, loaders, loader commands, checker. Until a checker section
 * succeeds, getEntitlementChecker returns a dummy checker with the same wrapping, so callers never
 * get null. Every checker passes through wrapWithAuxiliary, which gives the one multicasting
 * listener to each wrapper.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.recorddata.entitlement.db.IRDEntitlementDBHelper;
import com.zalrizo.recorddata.entitlement.db.RDEntitlementDBCmdHandler;
import com.zalrizo.recorddata.entitlement.rmi.RMIInwardEntitlementLoaderAdapter;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.TimeUnitUtil;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.reflect.ConstructionUtilities;
import com.zalrizo.util.reflect.proxy.Multicaster;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class RDEntitlementSubsystem {
  public static final String ATTR_REFRESH_PERIOD = "refreshPeriod";

  public IRDEntitlementLoader getEntitlementLoader( String name ) {
    IRDEntitlementLoader loader = loaders.get( name );
    if ( loader == null )
      throw new IllegalArgumentException( "EntitlementLoader with name <" + name + "> does not exist, valid names are " + loaders.keySet() );
    return loader;
  }

  public IRDEntitlementBulkChecker getEntitlementChecker() {
    return checker;
  }

  public void addEntitlementCheckListener( IRDEntitlementCheckListener listener ) {
    if ( listener == null )
      throw new NullPointerException( "listener" );
    listeners.add( listener );
  }

  public void removeEntitlementCheckListener( IRDEntitlementCheckListener listener ) {
    listeners.remove( listener );
  }

  public IRDEntitlementCheckListener getMulticastingEntitlementCheckListener() {
    return multicastingListener;
  }

  /**
   * The resulting chain is god mode outside, the notifying checker inside it and the given checker
   * innermost; both wrappers get the same multicasting listener.
   */
  RDGodModeEntitlementChecker wrapWithAuxiliary( IRDEntitlementBulkChecker hardWrapping ) {
    return new RDGodModeEntitlementChecker( new RDNotifyingEntitlementChecker( hardWrapping, multicastingListener ), multicastingListener );
  }

  public void initialize( XMLData xmlData, ILogFacility logFacility ) {
    // The database and the loaders are registered first, so the loaders map is filled when the
    // loader command group is created over it.
    initializeDatabase( xmlData, logFacility );
    initializeLoaders( xmlData, logFacility );
    RDEntitlementLoaderCmdHandler.register( GlobalSystem.getCmdInterpreter(), loaders );
    initializeChecker( xmlData, logFacility );
  }

  public void initializeDatabase( XMLData xmlData, ILogFacility logFacility ) {
    XMLData databaseData = getSection( xmlData, logFacility, "EntitlementDatabase" );
    if ( databaseData != null ) {
      // Any exception from construction or registration is logged and this section is skipped, and
      // the other sections still initialize.
      try {
        logFacility.debug().write( "RDEntitlementSubsystem.initialize()\n" + databaseData + "\n" );

        IRDEntitlementLoader loader = ConstructionUtilities.newInstance( IRDEntitlementLoader.class, databaseData );
        RMIInwardEntitlementLoaderAdapter.attachAdapters( loader, databaseData );
        // Without a name attribute, this loader is stored under db.
        registerEntitlementLoader( databaseData, "db", loader, logFacility );

        if ( loader instanceof IRDEntitlementDBHelper )
          RDEntitlementDBCmdHandler.register( GlobalSystem.getCmdInterpreter(), ( IRDEntitlementDBHelper )loader );
      } catch ( Exception exc ) {
        logFacility.error().write( "Cannot initialize EntitlementDatabase\n" + databaseData );
        logFacility.error().write( exc );
      }
    }
  }

  public void initializeLoaders( XMLData xmlData, ILogFacility logFacility ) {
    // Unlike getSection, this uses every EntitlementLoader section; each failure is logged and the
    // loop moves on to the next section.
    for ( Iterator<XMLData> itor = xmlData.getDocumentPartsByTagNameWithIncludes( "EntitlementLoader", false ); itor.hasNext(); ) {
      XMLData loaderData = itor.next();
      try {
        logFacility.debug().write( "RDEntitlementSubsystem.initialize()\n" + loaderData + "\n" );

        IRDEntitlementLoader loader = ConstructionUtilities.newInstance( IRDEntitlementLoader.class, loaderData );
        RMIInwardEntitlementLoaderAdapter.attachAdapters( loader, loaderData );
        // There is no default name here, so a section without a name attribute builds its loader
        // but does not register it.
        registerEntitlementLoader( loaderData, null, loader, logFacility );

      } catch ( Exception exc ) {
        logFacility.error().write( "Cannot initialize EntitlementLoader\n" + loaderData );
        logFacility.error().write( exc );
      }
    }
  }

  /**
   * The first loader registered under a name wins: a duplicate put returns the earlier loader,
   * which is put back, and a warning is logged.
   */
  void registerEntitlementLoader( XMLData loaderData, String defaultName, IRDEntitlementLoader loader, ILogFacility logFacility ) {
    String name = loaderData.getAttributeStringValue( "name", defaultName );
    if ( name != null ) {
      IRDEntitlementLoader dup = loaders.put( name, loader );
      if ( dup != null ) {
        logFacility.warning().write( "Entitlement Loader with name <" + name + "> is already registered, subsequent one ignored" );
        loaders.put( name, dup );
      }
    }
  }

  public void initializeChecker( XMLData xmlData, ILogFacility logFacility ) {
    XMLData entCheckerData = getSection( xmlData, logFacility, "EntitlementChecker" );
    if ( entCheckerData != null ) {
      try {
        logFacility.debug().write( "RDEntitlementSubsystem.initialize()\n" + entCheckerData + "\n" );
        // The checker field is replaced before the refresh period is parsed, so a bad period is
        // logged but leaves the new checker in place with no timer and no console commands.
        checker = wrapWithAuxiliary( newCheckerByConfig( entCheckerData ) );

        // A period without a unit is taken as milliseconds; the default 0 means no scheduled
        // refresh.
        long refreshPeriodMillis = TimeUnitUtil.valueWithDefaultUnit( entCheckerData.getAttributeStringValue( ATTR_REFRESH_PERIOD, "0" ), TimeUnit.MILLISECONDS );

        if ( refreshPeriodMillis > 0 ) {
          this.refreshTimer = new Timer( "Entitlement Refresher" );
          // The first run happens at once (delay 0) and then every refreshPeriodMillis; each run
          // does a non-forced refresh of whatever checker the field holds at that time.
          this.refreshTimer.schedule( new TimerTask() {
            @Override
            public void run() {
              checker.refresh( false );
            }
          }, 0, refreshPeriodMillis );
        }

        // Because checker is always an RDGodModeEntitlementChecker here, both the refresh and the
        // godmode commands are registered.
        RDEntitlementCheckerCmdHandlerUtil.register( GlobalSystem.getCmdInterpreter(), checker );
      } catch ( Exception exc ) {
        logFacility.error().write( "Cannot initialize EntitlementChecker\n" + entCheckerData );
        logFacility.error().write( exc );
      }
    }
  }

  /**
   * Returns the first section with the tag, or null when there is none, and warns when more
   * follow.
   */
  XMLData getSection( XMLData rootData, ILogFacility logFacility, String tagName ) {
    XMLData result = null;
    Iterator<XMLData> itor = rootData.getDocumentPartsByTagNameWithIncludes( tagName );
    if ( itor.hasNext() )
      result = itor.next();
    if ( itor.hasNext() )
      logFacility.warning().write( "Only the first one " + tagName + " section is taken into account, others are ignored" );
    return result;
  }

  public static IRDEntitlementBulkChecker newCheckerByConfig( XMLData checkerData ) throws BadConfigFileException {
    return RDEntitlementBulkCheckerUtil.toBulkChecker( ConstructionUtilities.newInstance( IRDEntitlementChecker.class, checkerData, "class", null, RDEntitlementSubsystem.class ) );
  }

  public static IRDEntitlementBulkChecker Reconfigurable( XMLData data ) {
    return new RDReconfigurableEntitlementChecker( data );
  }

  private final Collection<IRDEntitlementCheckListener> listeners = Collections.synchronizedCollection( new ArrayList<IRDEntitlementCheckListener>() );
  /**
   * Field initializers run in textual order, and checker's initializer passes this listener to
   * wrapWithAuxiliary, so declaring it after checker would hand the wrappers null.
   */
  private final IRDEntitlementCheckListener multicastingListener = Multicaster.newInstance( IRDEntitlementCheckListener.class, listeners );

  private final Map<String, IRDEntitlementLoader> loaders = new LinkedHashMap<String, IRDEntitlementLoader>();
  private RDGodModeEntitlementChecker checker = wrapWithAuxiliary( new RDDummyEntitlementChecker() );
  private Timer refreshTimer;
}
