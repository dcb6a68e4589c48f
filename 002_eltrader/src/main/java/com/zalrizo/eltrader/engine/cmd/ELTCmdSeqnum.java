/*
 * Implements the connectionSeqNumbers console command. Given a connection name, it reads the
 * incoming and outgoing sequence numbers from the engine proxy and prints them; given two more
 * numbers, it first sets them and then prints the values read back.
 */
package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.io.Writer;

public class ELTCmdSeqnum extends ELTCmdSelfRegistrar implements ICmdHandler {

    public static final String COMMAND = "connectionSeqNumbers";
    public static final String COMMAND_ALIASES[] = {"seqnum"};
    public static final String USAGE = "Usage: " + COMMAND + " <connectionName> [<newInSeqNum> <newOutSeqNum>]";
    public static final String DESCRIPTION = "Lookup and set message sequence numbers for specified engine connection.\n"
            + USAGE;

    public String getCommand() {
        return COMMAND;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public String[] getCommandAliases() {
        return COMMAND_ALIASES;
    }

    /**
     * Printed in place of any number equal to ELTEngineDefs.SEQNUM_UNDEFINED.
     */
    private String undefinedLabel = "UNDEFINED";

    public int commandEntered(Writer w, String cmd, String[] args) {
        if (args != null && args.length != 0) {
            ELTConnectionName conn = new ELTConnectionName(args[0]);
            try {
                // Setting needs both numbers, e.g. 'seqnum tcl 10 20' sets incoming to 10 and
                // outgoing to 20; with exactly two arguments nothing is set and the second is
                // ignored.
                if (args.length >= 3) {
                    // A non-numeric argument throws NumberFormatException, which is handled below
                    // before anything is set.
                    int newInSeqNum = Integer.valueOf(args[1]);
                    int newOutSeqNum = Integer.valueOf(args[2]);
                    ELTSystem.getEngineProxy().setSeqNum(UserTicket.getSystemTicket(), conn, newInSeqNum, newOutSeqNum);
                }

                // Read after any set, so the output shows what the engine now holds; index 0 is
                // incoming and index 1 is outgoing.
                int seqNums[] = ELTSystem.getEngineProxy().getSeqNum(UserTicket.getSystemTicket(), conn);
                int inSeqNum = seqNums[0];
                int outSeqNum = seqNums[1];

                UtilityFunctions.writeln(w, "Incoming message sequence number: " + ((inSeqNum != ELTEngineDefs.SEQNUM_UNDEFINED) ? ("" + inSeqNum) : undefinedLabel));
                UtilityFunctions.writeln(w, "Outgoing message sequence number: " + ((outSeqNum != ELTEngineDefs.SEQNUM_UNDEFINED) ? ("" + outSeqNum) : undefinedLabel));

                return 0;
            } catch (Exception e) {
                // Only a non-empty message is shown to the user; the full exception always goes to
                // the error log, and the command returns 1.
                String errorMessage = e.getMessage();
                if (errorMessage != null && errorMessage.length() > 0) {
                    UtilityFunctions.writeln(w, e.getMessage());
                }
                ELTSystem.getLogFacility().error().write(e);
                return 1;
            }
        } else {
            UtilityFunctions.writeln(w, USAGE);
        }

        return 0;
    }
}
