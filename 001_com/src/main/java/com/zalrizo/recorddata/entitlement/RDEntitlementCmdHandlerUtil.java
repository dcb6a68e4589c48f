/*
 * Finds or creates the shared entitlements command group in a registry.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.util.CmdGroupHandler;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.ICmdRegistry;

public class RDEntitlementCmdHandlerUtil {
  public static final String COMMAND = "entitlements";
  public static final String[] ALIASES = new String[] {
    "ent"
  };
  public static final String DESCRIPTION = "Entitlements related commands. For help enter command without parameters.";

  /**
   * Synchronized on the class so two concurrent callers cannot each create and register a group;
   * an existing handler of another type under the same name is not reused.
   */
  public static synchronized CmdGroupHandler getCmdGroupHandler( ICmdRegistry cmdRegistry ) {
    ICmdHandler handler = cmdRegistry.getCmdHandler( COMMAND );
    if ( handler instanceof CmdGroupHandler )
      return ( CmdGroupHandler )handler;

    CmdGroupHandler groupHandler = new CmdGroupHandler();
    cmdRegistry.registerCmdHandler( COMMAND, groupHandler, DESCRIPTION, ALIASES );
    return groupHandler;
  }
}
