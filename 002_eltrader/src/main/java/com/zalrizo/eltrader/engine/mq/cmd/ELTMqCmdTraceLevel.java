/*
 * Console command that shows or changes the MQ trace level. With an argument it parses an integer,
 * treats "off" as 0 and passes the value to ELTMqUtils.updateMqTraceLevel. Without one it reads
 * the current level. It then prints the level, showing 0 as "off".
 */
package com.zalrizo.eltrader.engine.mq.cmd;

import com.zalrizo.eltrader.engine.cmd.ELTCmdSelfRegistrar;
import com.zalrizo.eltrader.engine.mq.ELTMqUtils;
import com.zalrizo.util.UtilityFunctions;

import java.io.PrintWriter;
import java.io.Writer;

public class ELTMqCmdTraceLevel extends ELTCmdSelfRegistrar
{
	//------ Const
	public static final String COMMAND = "mqTraceLevel";
	public static final String[] COMMAND_ALIASES = new String[] { "trl" };
	public static final String USAGE = "Usage: " + COMMAND + " [off|1|2|3|4|5]";
	public static final String DESCRIPTION = "Shows/changes current MQ trace level.\n" + USAGE;
	private static final String OFF_VALUE = "off";

	//------ Methods
	public String getCommand() { return COMMAND; }

	public String getDescription() { return DESCRIPTION; }

	public String[] getCommandAliases() { return COMMAND_ALIASES; }

	public int commandEntered(Writer sharedWriter, String historyCommand, String[] argv)
    {
		try {

			int mqTraceLevel = 0;

			if (null != argv && argv.length >= 1) {
				try {
					// Unparsable input leaves mqTraceLevel at 0 and lets the next check reject it.
					mqTraceLevel = Integer.parseInt(argv[0]);
				} catch (NumberFormatException ex) {}
				// Only "off", in any case, may give 0: "abc" and "0" both fail here and return 1,
				// while "3" goes on and sets level 3.
				if (0 == mqTraceLevel && !argv[0].equalsIgnoreCase(OFF_VALUE)) {
					UtilityFunctions.writeln(sharedWriter, "Wrong parameter: '" + argv[0] + "'.\n"
						+ USAGE);
					return 1;
				}
				ELTMqUtils.updateMqTraceLevel(mqTraceLevel);
			}
			else
				mqTraceLevel = ELTMqUtils.getMqTraceLevel();

			String traceStr = OFF_VALUE;

			if (0 != mqTraceLevel)
				traceStr = String.valueOf(mqTraceLevel);
			UtilityFunctions.writeln(sharedWriter, "MQ trace level is '" + traceStr + "'.");
		}
		catch (Throwable ex) {
			// Any Throwable from reading or updating the level is printed, and the method still
			// returns 0.
			ex.printStackTrace(new PrintWriter(sharedWriter, true));
		}
		return 0;
    }
}
