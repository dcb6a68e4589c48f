package com.zalrizo.report.system.external;

import com.zalrizo.report.external.RPTExternalAdapterCreator;
import com.zalrizo.report.external.xml.RPTExternalAdapterSpecToStringConverter;
import com.zalrizo.report.system.IRPTElementSystemConfigProvider;
import com.zalrizo.report.system.RPTSystem;

/**
 * Class that provides static access to methods that
 * initialize certain aspects of the external adapter
 * system.
 */
public class RPTExternalAdapterSystem {
	/**
	 * Shared by every caller in the process; the only guard against a second initialize without an
	 * uninitialize in between.
	 */
	private static boolean initialized = false;
	private static RPTExternalAdapterCreator adapterCreator;

	/** Access to this constructor is declared private
	 *  to prevent instances of this class being created
	 */
	private RPTExternalAdapterSystem() {}

	/**
	 * Initialize the external adapter system
	 * without a configuration provider, this
	 * method must only be run once
	 */
	public static void intitialize() {
		// The cast picks the typed overload; an untyped null would be ambiguous between the two
		// initialize methods.
		RPTExternalAdapterSystem.initialize((IRPTExternalAdapterSystemConfigProvider)null);
	}

	/**
	 * Initialize the external adapter system
	 * with a configuration provider. This method
	 * must only be executed once, if the configuration
	 * provider does not implement the IRPTExternalAdapterSystemConfigProvider
	 * interface, then it is ignored.
	 * @param provider the configuration provider
	 */
	public static void initialize(IRPTElementSystemConfigProvider provider) {
		IRPTExternalAdapterSystemConfigProvider systemConfigProvider = null;
		// A provider of any other kind, or null, is treated as no provider, so the default creator
		// is used.
		if (provider instanceof IRPTExternalAdapterSystemConfigProvider) {
			systemConfigProvider = (IRPTExternalAdapterSystemConfigProvider)provider;
		}

		RPTExternalAdapterSystem.initialize(systemConfigProvider);
	}

	/**
	 * Initialize the external adapter system
	 * with a configuration provider. This method
	 * must only be executed once
	 * @param provider the configuration provider
	 */
	public static void initialize(IRPTExternalAdapterSystemConfigProvider provider) {
		if (RPTExternalAdapterSystem.isInitialized()) {
			// Thrown before anything changes, so the creator already in place stays installed.
			throw new IllegalStateException( "Already initialized" );
		}

		// The provider's getter may be called twice, so it should return the same creator each
		// time; a null creator falls back to a new default creator.
		adapterCreator = (provider == null || provider.getExternalAdapterCreator() == null) ?
			new RPTExternalAdapterCreator():
			provider.getExternalAdapterCreator();

		initialized = true;
	}

	/**
	 * Uninitialize the external adapter system
	 * such that initialize can be called again
	 */
	public static void uninitialize() {
		// After this, install would register a null creator until initialize is called again.
		adapterCreator = null;
		initialized = false;
	}

	/**
	 * Check to see whether the external adapter system
	 * has already been initialized
	 * @return true if the system has already been initialized
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Installs the external adapter creator into the
	 * main report system. This method
	 * must only be called once. This method requires
	 * that RPTSystem has been initialized.
	 */
	public static void install() {
		// Registers whatever adapterCreator holds, so initialize must run first or a null factory
		// is registered.
		RPTSystem.registerElementFactory( adapterCreator );
		RPTSystem.registerElementSpecConverter( new RPTExternalAdapterSpecToStringConverter() );
	}
}
