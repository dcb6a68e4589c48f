/*
 * Provides two console commands for provider assigners: one reloads an assigner's rules from a
 * resource path, and the other prints the providers an assigner gives for a record name. Each
 * command is a single shared instance with its own map from record facility name to assigner.
 * registerProviderAssignerForFacility puts the same assigner into both maps. registerCmdHandlers
 * adds both commands to a CmdGroupHandler, along with their names, descriptions and aliases.
 */
package com.zalrizo.recorddata.assigner;

import com.zalrizo.recorddata.IRDProviderAssigner;
import com.zalrizo.util.CmdGroupHandler;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UtilityFunctions;

import java.io.Writer;
import java.util.HashMap;

public class ProviderAssignerCommandHandlers {
	
	//***************************************************************************
	//*** definitions of the command handlers
	//***************************************************************************
	
	public static class ReloadProviderAssignerCommand implements ICmdHandler {
	
		private ReloadProviderAssignerCommand(){}
		
		public static ReloadProviderAssignerCommand INSTANCE = new ReloadProviderAssignerCommand();
		
		@Override
		public int commandEntered(Writer out, String cmdName, String[] args) {
			// Needs a facility name and a resource path; extra arguments are ignored, and fewer
			// than two prints the usage line.
			if (args.length>=2) {
				String facilityName = args[0];
				String resourcePath = args[1];
				
				IRDProviderAssigner providerAssigner = assignersByFacility.get(facilityName);
				
				// An unknown facility name does nothing and prints nothing.
				if (providerAssigner!=null) {
					providerAssigner.reloadConfig(resourcePath);
				}
			}
			else {
				UtilityFunctions.writeln(out, usage);
			}
			
			// Returns 0 in every case, including usage errors and unknown facilities.
			return 0;
		}

		
		private static final String commandName = "reloadProviderAssigner";
		private static final String[] aliases = {"rlpa"};
		private static final String description = "Reloads rules for provider assigner";
		private static final String usage = "usage: rdf reloadProviderAssigner <record_facility_name> <path to resource>";
		
		/**
		 * Filled only through registerProviderAssignerForFacility; registering a second assigner
		 * under the same facility name replaces the first.
		 */
		private HashMap<String, IRDProviderAssigner> assignersByFacility = new HashMap<String, IRDProviderAssigner>();
		
		
		private void registerAssigner(IRDProviderAssigner providerAssgner, String recordFacilityName) {
			assignersByFacility.put(recordFacilityName, providerAssgner);
		}
		
	}//class ReloadProviderAssignerCommand

	
	//===========================================================================
	
	public static class GetProvidersForRecordNameCommand implements ICmdHandler {
		
		private GetProvidersForRecordNameCommand(){}
		
		public static GetProvidersForRecordNameCommand INSTANCE = new GetProvidersForRecordNameCommand();

		
		
		@Override
		public int commandEntered(Writer out, String cmdName, String[] args) {
			// Needs a facility name and a record name; with fewer than two arguments only the
			// usage line is printed.
			if (args.length>=2) {
				String facilityName = args[0];
				String recordName = args[1];
				
				IRDProviderAssigner providerAssigner = assignersByFacility.get(facilityName);
				
				if (providerAssigner!=null) {
					// Writes the providers on one line, separated by commas; an unknown facility
					// writes nothing.
					UtilityFunctions.writeln(out, UtilityFunctions.arrayToString(providerAssigner.getProvidersForRecordName(recordName), ","));
				}
			}
			else {
				UtilityFunctions.writeln(out, usage);
			}
			
			return 0;
		}
		
		private static final String commandName = "getProvidersForRecordName";
		private static final String[] aliases = {"gpfrn"};
		private static final String description = "Queries for provider list for given record name";
		private static final String usage = "usage: rdf getProvidersForRecordName <record_facility_name> <recordname>";
		
		/**
		 * A separate map from the reload command's; the two stay in step because
		 * registerProviderAssignerForFacility writes to both.
		 */
		private HashMap<String, IRDProviderAssigner> assignersByFacility = new HashMap<String, IRDProviderAssigner>();
		
		
		private void registerAssigner(IRDProviderAssigner providerAssgner, String recordFacilityName) {
			assignersByFacility.put(recordFacilityName, providerAssgner);
		}
		
	}//class GetProvidersForRecordNameCommand
	
	
	//***************************************************************************
	//*** registration of the commands
	//***************************************************************************
	
	public static void registerCmdHandlers(CmdGroupHandler handler) {
		// Each command is registered with its name, shared instance, description and aliases, so
		// reloadProviderAssigner can also be entered as rlpa.
		handler.registerCmdHandler(ReloadProviderAssignerCommand.commandName, 
				ReloadProviderAssignerCommand.INSTANCE, 
				ReloadProviderAssignerCommand.description, 
				ReloadProviderAssignerCommand.aliases);
		
		handler.registerCmdHandler(GetProvidersForRecordNameCommand.commandName, 
				GetProvidersForRecordNameCommand.INSTANCE, 
				GetProvidersForRecordNameCommand.description, 
				GetProvidersForRecordNameCommand.aliases);
	}
	
	//register the assigner to the instances of all command handlers
	public static void registerProviderAssignerForFacility(IRDProviderAssigner providerAssgner, String recordFacilityName) {
		// The outer class can call the private registerAssigner because nested classes share
		// private access with it.
		ReloadProviderAssignerCommand.INSTANCE.registerAssigner(providerAssgner, recordFacilityName);
		GetProvidersForRecordNameCommand.INSTANCE.registerAssigner(providerAssgner, recordFacilityName);
	}
}//class ProviderAssignerCommandHandlers
