package com.zalrizo.report.system.facade;

import com.zalrizo.report.facade.RPTFacadeReportCreator;
import com.zalrizo.report.facade.xml.RPTFacadeReportSpecToStringConverter;
import com.zalrizo.report.system.IRPTElementSystemConfigProvider;
import com.zalrizo.report.system.RPTSystem;

/**
 * Class that provides static access to methods that
 * initialize certain aspects of facade report system.
 */
public class RPTFacadeReportSystem {
	/**
	 * Shared by every caller in the process; the only guard against a second initialize without an
	 * uninitialize in between.
	 */
	private static boolean initialized = false;
	private static RPTFacadeReportCreator facadeReportCreator;

	/** Access to this constructor is declared private
	 *  to prevent instances of this class being created
	 */
	private RPTFacadeReportSystem() {}

	/**
	 * Initialize the facade report system
	 * without a configuration provider, this
	 * method must only be run once
	 */
	public static void intitialize() {
		// The cast picks the typed overload; an untyped null would be ambiguous between the two
		// initialize methods.
		RPTFacadeReportSystem.initialize((IRPTFacadeReportSystemConfigProvider)null);
	}

	/**
	 * Initialize the facade report system
	 * with a configuration provider. This method
	 * must only be executed once, if the configuration
	 * provider does not implement the IRPTFacadeReportSystemConfigProvider
	 * interface, then it is ignored.
	 * @param provider the configuration provider
	 */
	public static void initialize(IRPTElementSystemConfigProvider provider) {
		IRPTFacadeReportSystemConfigProvider systemConfigProvider = null;
		// A provider of any other kind, or null, is treated as no provider, so the default creator
		// is used.
		if (provider instanceof IRPTFacadeReportSystemConfigProvider) {
			systemConfigProvider = (IRPTFacadeReportSystemConfigProvider)provider;
		}

		RPTFacadeReportSystem.initialize(systemConfigProvider);
	}

	/**
	 * Initialize the facade report system
	 * with a configuration provider. This method
	 * must only be executed once
	 * @param provider the configuration provider
	 */
	public static void initialize(IRPTFacadeReportSystemConfigProvider provider) {
		if (RPTFacadeReportSystem.isInitialized()) {
			throw new IllegalStateException( "Already initialized" );
		}

		// The provider's getter may be called twice, so it should return the same creator each
		// time; a null creator falls back to a new default creator.
		facadeReportCreator = (provider == null || provider.getFacadeReportCreator() == null) ?
			new RPTFacadeReportCreator():
			provider.getFacadeReportCreator();

		initialized = true;
	}

	/**
	 * Uninitialize the facade report system
	 * such that initialize can be called again
	 */
	public static void uninitialize() {
		// After this, install would register a null creator until initialize is called again.
		facadeReportCreator = null;
		initialized = false;
	}

	/**
	 * Check to see whether the facade report system
	 * has already been initialized
	 * @return true if the system has already been initialized
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Installs the facade report creator into the
	 * main report system. This method
	 * must only be called once. This method requires
	 * that RPTSystem has been initialized.
	 */
	public static void install() {
		// Registers whatever facadeReportCreator holds, so initialize must run first or a null
		// factory is registered.
		RPTSystem.registerElementFactory( facadeReportCreator );
		RPTSystem.registerElementSpecConverter( new RPTFacadeReportSpecToStringConverter() );
	}
}
