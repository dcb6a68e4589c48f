/*
 * Provides the loader command group inside entitlements, with subcommands list, imprint and
 * entities that inspect the named entitlement loaders. The constructor keeps the caller's
 * name-to-loader map and registers one instance of each subcommand on itself. The subcommands are
 * inner classes that read that same map, so loaders added to it later are visible to them. imprint
 * and entities share BasicPerLoaderCommand, which resolves the loader from the first argument
 * before handing over the rest.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.util.CmdGroupHandler;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.ICmdRegistry;
import com.zalrizo.util.UtilityFunctions;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class RDEntitlementLoaderCmdHandler extends CmdGroupHandler {
  public static final String COMMAND = "loader";
  public static final String[] ALIASES = new String[] {
    "ldr"
  };
  public static final String DESCRIPTION = "Entitlement loader commands. For help enter command without parameters.";

  public class ListLoadersCommand implements ICmdHandler {
    public static final String COMMAND = "list";
    public final String[] ALIASES = new String[] {
      "ll"
    };
    public static final String DESCRIPTION = "Outputs all loaders";

    /**
     * Writes each loader name in map order, then the count after a tab.
     */
    public int commandEntered( Writer session, String commandName, String[] parameters ) {
      for ( String name : loaders.keySet() )
        UtilityFunctions.writeln( session, name );
      UtilityFunctions.writeln( session, "\t" + loaders.size() );
      return 0;
    }

    public void registerIn( CmdGroupHandler cmdGroupHandler ) {
      cmdGroupHandler.registerCmdHandler( COMMAND, this, DESCRIPTION, ALIASES );
    }
  }

  abstract class BasicPerLoaderCommand implements ICmdHandler {
    protected abstract void commandEntered( Writer session, String commandName, String loaderName, IRDEntitlementLoader loader, String[] pars );

    /**
     * The first parameter names the loader and the rest are copied into a shorter array, so
     * parameters {db, x} give loaderName db and pars {x}. A missing name or an unknown loader only
     * prints a message; in every case a final blank line is written and 0 is returned.
     */
    public int commandEntered( Writer session, String commandName, String[] parameters ) {
      int l = parameters.length;
      if ( l > 0 ) {
        String loaderName = parameters[0];
        IRDEntitlementLoader loader = loaders.get( loaderName );
        if ( loader != null ) {
          String[] newParameters = new String[l - 1];
          System.arraycopy( parameters, 1, newParameters, 0, l - 1 );
          commandEntered( session, commandName, loaderName, loader, newParameters );
        } else
          UtilityFunctions.writeln( session, "there is no loader \t<" + loaderName + ">" );
      } else
        UtilityFunctions.writeln( session, "loader name is required" );
      UtilityFunctions.writeln( session, "\n" );
      return 0;
    }
  }

  public class ImprintCommand extends BasicPerLoaderCommand {
    public static final String COMMAND = "imprint";
    public final String[] ALIASES = new String[] {
      "i"
    };
    public static final String DESCRIPTION = "Outputs entitlement db imprint.\n" + "Every entitlement information modification changes imprint as well.";

    protected void commandEntered( Writer session, String commandName, String loaderName, IRDEntitlementLoader loader, String[] pars ) {
      long imprint = loader.getImprint();
      UtilityFunctions.writeln( session, "imprint: \t<" + loaderName + ">\t-> " + imprint );
    }

    public void registerIn( CmdGroupHandler cmdGroupHandler ) {
      cmdGroupHandler.registerCmdHandler( COMMAND, this, DESCRIPTION, ALIASES );
    }
  }

  public class EntitiesCommand extends BasicPerLoaderCommand {
    public static final String COMMAND = "entities";
    public final String[] ALIASES = new String[] {
      "e"
    };
    public static final String DESCRIPTION = "Outputs entitlement entities for specified ids.";

    protected void commandEntered( Writer session, String commandName, String loaderName, IRDEntitlementLoader loader, String[] pars ) {
      UtilityFunctions.writeln( session, loaderName );

      // Each id becomes a key with an empty list, in argument order; a repeated id collapses into
      // one key, and no ids gives an empty request.
      Map<String, Collection<String>> request = new LinkedHashMap<String, Collection<String>>( pars.length );

      for ( String id : pars )
        request.put( id, new ArrayList<String>() );

      // Facility is passed as null, and what is printed is the map the loader returns.
      Map<String, Collection<String>> permissions = loader.loadEntities( request, null );

      for ( Map.Entry<String, Collection<String>> entry : permissions.entrySet() ) {
        UtilityFunctions.writeln( session, entry.getKey() + ":" + entry.getValue() );
      }
    }

    public void registerIn( CmdGroupHandler cmdGroupHandler ) {
      cmdGroupHandler.registerCmdHandler( COMMAND, this, DESCRIPTION, ALIASES );
    }
  }

  /**
   * Registration happens in the constructor, so a handler can be used as soon as it is built.
   */
  public RDEntitlementLoaderCmdHandler( Map<String, IRDEntitlementLoader> loaders ) {
    this.loaders = loaders;
    new ListLoadersCommand().registerIn( this );
    new ImprintCommand().registerIn( this );
    new EntitiesCommand().registerIn( this );
  }

  private final Map<String, IRDEntitlementLoader> loaders;

  /**
   * Registers only if the entitlements group has no loader command yet, so a later call with a
   * different map leaves the first handler and its map in place.
   */
  public static void register( ICmdRegistry cmdRegistry, Map<String, IRDEntitlementLoader> loaders ) {
    CmdGroupHandler cmdGroupHandler = RDEntitlementCmdHandlerUtil.getCmdGroupHandler( cmdRegistry );
    if ( cmdGroupHandler.getCmdHandler( COMMAND ) == null )
      cmdGroupHandler.registerCmdHandler( COMMAND, new RDEntitlementLoaderCmdHandler( loaders ), DESCRIPTION, ALIASES );
  }
}
