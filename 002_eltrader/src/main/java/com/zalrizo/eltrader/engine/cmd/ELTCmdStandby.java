/*
 * Implements the standby console command: for every connection that matches a name or mask, it
 * optionally sets standby mode on or off through the engine proxy, then prints the mode read back,
 * one line per connection.
 */
package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.util.ELTAbstractConnectionVisitor;
import com.zalrizo.eltrader.engine.util.ELTStopVisitingException;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UtilityFunctions;

import java.io.PrintWriter;
import java.io.Writer;

public class ELTCmdStandby extends ELTCmdSelfRegistrar implements ICmdHandler {
   private static final String ON_VALUE = "on";
   private static final String OFF_VALUE = "off";
   public static final String COMMAND = "standby";
   public static final String[] COMMAND_ALIASES = { "sb" };
   public static final String USAGE = "Usage: " + COMMAND + " <connectionName|connectionMask> [" + ON_VALUE + "|" + OFF_VALUE + "]";
   public static final String DESCRIPTION = "Displays state and controls 'standby' mode for connections.\n" + USAGE;


   public String getCommand() {
      return COMMAND;
   }

   public String getDescription() {
      return DESCRIPTION;
   }

   public String[] getCommandAliases() {
      return COMMAND_ALIASES;
   }

   public int commandEntered(final Writer w, String cmd, String[] args) {
      // More than two arguments produce the same message as none.
      if (null == args || args.length < 1 || args.length > 2) {
         UtilityFunctions.writeln(w, "Argument for connectionName is expected.");
      } else {
         boolean changeMode = false;
         boolean newMode = false;
         if (args.length >= 2) {
            // The mode word is checked once, before any connection is visited, so a bad word
            // changes nothing and returns 1.
            if (!ON_VALUE.equalsIgnoreCase(args[1]) && !OFF_VALUE.equalsIgnoreCase(args[1])) {
               UtilityFunctions.writeln(w, "Wrong parameters." + USAGE);
               return 1;
            }
            changeMode = true;
            newMode = ON_VALUE.equalsIgnoreCase(args[1]);
         }
         // Final copies let the anonymous visitor read the chosen mode.
         final boolean finalChangeMode = changeMode;
         final boolean finalNewMode = newMode;
         new ELTAbstractConnectionVisitor() {
            public void visitConnection(ELTConnectionName currentConn) throws ELTStopVisitingException {
               try {
                  // Without a mode argument this only reports. With one, the printed state comes
                  // from a fresh read after the set, e.g. 'standby tcl ON' prints 'tcl: standby is
                  // on' once the engine reports the mode as on.
                  if (finalChangeMode) {
                     getProxy().setStandbyMode(getUserTicket(), currentConn, finalNewMode);
                  }

                  StringBuffer buff = new StringBuffer(1000);

                  buff.append(currentConn.getName());
                  buff.append(": standby is ");
                  buff.append((getProxy().getStandbyMode(getUserTicket(), currentConn)) ? ON_VALUE : OFF_VALUE);

                  UtilityFunctions.writeln(w, buff.toString());
               } catch (Exception e){
                  e.printStackTrace(new PrintWriter(w, true));
               }
            }
         }.walkThroughConnectionsByMask(args[0]);
      }
      return 0;
   }
}
