/*
 * Adds console commands to the shared entitlements group: refresh forces an entitlement refresh,
 * and godmode reads or changes the override state of a god-mode checker. register installs refresh
 * for any checker, but installs godmode only when the checker is an RDGodModeEntitlementChecker.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.util.CmdGroupHandler;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.ICmdRegistry;
import com.zalrizo.util.IHiddenCmdHandler;
import com.zalrizo.util.UtilityFunctions;

import java.io.Writer;
import java.util.Arrays;

public class RDEntitlementCheckerCmdHandlerUtil {
  public static class RefreshCommand implements ICmdHandler {
    public static final String COMMAND = "refresh";
    public static final String[] ALIASES = new String[] {
        "r"
    };
    public static final String DESCRIPTION = "Refreshes entitlement information";

    RefreshCommand( IRDEntitlementChecker checker ) {
      this.checker = checker;
    }

    private final IRDEntitlementChecker checker;

    /**
     * Forces the refresh and then reports ok; the return value is 0 in every case.
     */
    public int commandEntered( Writer session, String commandName, String[] parameters ) {
      checker.refresh( true );
      UtilityFunctions.writeln( session, "ok" );
      return 0;
    }
  }

  public static class GodModeCommand implements IHiddenCmdHandler {
    public static final String COMMAND = "godmode";
    public static final String[] ALIASES = new String[] {
        "iddqd"
    };
    public static final String DESCRIPTION = "Overrides entitlement checks";

    GodModeCommand( RDGodModeEntitlementChecker checker ) {
      this.checker = checker;
    }

    private final RDGodModeEntitlementChecker checker;

    /**
     * Accepts enabled=, entitled= and opaque= arguments in any order; a key that is not given
     * stays null in vals and is passed on as null. Values go through Boolean.parseBoolean, so only
     * a case-insensitive true gives true: enabled=true opaque=yes yields {TRUE, null, FALSE}.
     */
    public int commandEntered( Writer session, String commandName, String[] parameters ) {
      final String ppEnabled = "enabled=";
      final String ppEntitled = "entitled=";
      final String ppOpaque = "opaque=";
      final String[] pps = {
          ppEnabled, ppEntitled, ppOpaque
      };
      final Boolean[] vals = new Boolean[pps.length];
      boolean errors = false;
      for ( String param : parameters ) {
        boolean unknown = true;
        for ( int i = 0; i < pps.length; ++i ) {
          // Matching is by prefix including the equals sign, so enabledX=true matches no key and
          // is reported as unknown.
          if ( param.startsWith( pps[i] ) ) {
            // A key given twice keeps its first value and marks the whole command as erroneous.
            if ( vals[i] == null )
              vals[i] = Boolean.parseBoolean( param.substring( pps[i].length() ) );
            else {
              UtilityFunctions.writeln( session, "duplicate: " + param );
              errors = true;
            }
            unknown = false;
            break;
          }
        }
        if ( unknown ) {
          UtilityFunctions.writeln( session, "unknown: " + param );
          errors = true;
        }
      }
      // on any parse error only the current state is reported, nothing is changed
      if ( errors )
        Arrays.fill( vals, null );

      // Each returned state is printed on its own tab-separated line, whether or not anything
      // changed.
      for ( RDGodModeEntitlementChecker.State s : checker.getOrChangeState( vals[0], vals[1], vals[2] ) )
        UtilityFunctions.writeln( session, "\tenabled=" + s.isEnabled() + "\t" + "entitled=" + s.isEntitled() + "\t" + "opaque=" + s.isOpaque() );
      return 0;
    }
  }

  /**
   * Both commands go into the group returned by RDEntitlementCmdHandlerUtil, so they are reached
   * as subcommands of entitlements.
   */
  public static void register( ICmdRegistry cmdRegistry, IRDEntitlementChecker checker ) {
    CmdGroupHandler groupHandler = RDEntitlementCmdHandlerUtil.getCmdGroupHandler( cmdRegistry );
    groupHandler.registerCmdHandler( RefreshCommand.COMMAND, new RefreshCommand( checker ), RefreshCommand.DESCRIPTION, RefreshCommand.ALIASES );
    if ( checker instanceof RDGodModeEntitlementChecker )
      groupHandler.registerCmdHandler( GodModeCommand.COMMAND, new GodModeCommand( ( RDGodModeEntitlementChecker )checker ), GodModeCommand.DESCRIPTION, GodModeCommand.ALIASES );
  }
}
