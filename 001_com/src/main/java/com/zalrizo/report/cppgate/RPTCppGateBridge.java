/*
 * Command-line entry point that parses bootstrap options, then initializes the global system
 * unless it is already running. It then initializes the report system from the RPTSystem element
 * of the global bootstrap data. A static flag records whether this class started the global
 * system, so uninitialize only tears down what initialize set up, and it does nothing before
 * initialize has run.
 */
package com.zalrizo.report.cppgate;

import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.system.RPTSystemDefaultInitializer;
import com.zalrizo.report.system.xml.RPTXmlSystemDefaultInitializerConfigProvider;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;
import com.zalrizo.util.xml.XMLException;

import java.util.HashMap;

public class RPTCppGateBridge {
	protected static final String ELEMENT_SYSTEM_CONFIG_RESOURCE = "systemConfigResource";
	protected static final String ELEMENT_MANAGERS_CONFIG_RESOURCE = "managersConfigResource";

	protected static final String RPT_SYSTEM = "RPTSystem";
	protected static boolean isGlobalSystemInitializedHere_ = false;

	protected static void initialize(XMLData bootstrapConfigData, String systemType, String systemConfigResource) throws Exception {
		// The flag is captured before initializing, so a global system that was started elsewhere
		// is left running at shutdown.
		isGlobalSystemInitializedHere_ = !GlobalSystem.isInitialized();
		if(isGlobalSystemInitializedHere_)
			GlobalSystem.initialize(bootstrapConfigData, systemType, systemConfigResource);
		// This runs even when the global system already existed, and it reads the bootstrap data
		// held by GlobalSystem rather than the argument.
		if(!RPTSystem.isInitialized())
			initializeRPTSystem(GlobalSystem.getBootstrapConfigData());
	}
	
	protected static void initializeRPTSystem(XMLData globalSystemData) throws RPTException {
		// The RPTSystem element and both of its resource attributes are required, and each missing
		// piece raises a configuration exception that names it.
		XMLData data = globalSystemData.getDocumentPart(new XMLDataPathElement(RPT_SYSTEM));
		if(data == null)
			throw new RPTConfigurationException(XMLException.createElementNotFound(RPT_SYSTEM));
		
		String systemConfigResource = data.getAttributeStringValue(ELEMENT_SYSTEM_CONFIG_RESOURCE, null);
		if(systemConfigResource == null)
			throw new RPTConfigurationException(new XMLException(ELEMENT_SYSTEM_CONFIG_RESOURCE, RPT_SYSTEM));
		
		String managerConfigsResource = data.getAttributeStringValue(ELEMENT_MANAGERS_CONFIG_RESOURCE, null);
		if(managerConfigsResource == null)
			throw new RPTConfigurationException(new XMLException(ELEMENT_MANAGERS_CONFIG_RESOURCE, RPT_SYSTEM));
	
		RPTSystemDefaultInitializer.initialize(new RPTXmlSystemDefaultInitializerConfigProvider(systemConfigResource, managerConfigsResource));
	}
	
	public static void uninitialize() {
		// Any Throwable is printed instead of rethrown, so uninitialize itself does not throw.
		try {
			if(isGlobalSystemInitializedHere_)
				GlobalSystem.uninitialize();				
		}
		catch(Throwable e) {
			System.err.println("Exception while uninitializing: " + e);
		}
	}
	
	protected static CmdArgParser createArgParser(String[] args) throws BadConfigFileException {		
		CmdArgParser res = new CmdArgParser(args);

		// Each option maps to a two-int descriptor that CmdArgParser interprets: bootstrapDataFile
		// and type use {1,1}, name uses {1,0} and h uses {0,0}.
		HashMap<String, int[]> metaData = new HashMap<String, int[]>(5, 1F);

	    metaData.put("bootstrapDataFile", new int[] { 1, 1 });
	    metaData.put("type", new int[] { 1, 1 });
	    metaData.put("name", new int[] { 1, 0 });
	    metaData.put("h", new int[] { 0, 0 });
	       
	    res.setValidOptionMetaData(metaData);
	    // Invalid arguments stop parsing with a usage message carried by the exception.
	    if(!res.isValid()) {
	    	throw new BadConfigFileException("Usage: java " + RPTCppGateBridge.class.getName()
	    			+ CmdArgParser.generateValidSyntax(metaData));	           
	    }
	    // Help only prints the usage text and still returns the parser, so main goes on to
	    // initialize.
	    if(res.isOptionSet("h")) {
	    	System.out.println("Usage: java " + RPTCppGateBridge.class.getName() + 
	    			CmdArgParser.generateValidSyntax(metaData));
	    }
	    return res;	
	}

	public static void main(String[] args) {
		try {
			CmdArgParser argParser = createArgParser(args);
			if(argParser != null) {
				// The name option is passed as the system config resource, and both type and name
				// fall back to null when absent.
				initialize(new XMLData(argParser.getOptionValue("bootstrapDataFile")), 
						argParser.getOptionValue("type", null), argParser.getOptionValue("name", null));
			}
		}
		catch(Exception ex) {
			// Parse and initialization failures are printed, and main returns normally.
			ex.printStackTrace();
		}
	}
}
