/*
 * Sets up and tears down the shared event-to-string converter registry for the traffic system, and
 * registers the traffic element factory and spec converter. Initialization installs either the
 * provider's registry or a default one, then registers the provider's converters. The static flag
 * blocks a second initialization until uninitialize runs.
 */
package com.zalrizo.report.system.traffic;

import com.zalrizo.report.system.IRPTElementSystemConfigProvider;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.traffic.IRPTEventToStringConverter;
import com.zalrizo.report.traffic.RPTEventToStringConverterRegistry;
import com.zalrizo.report.traffic.RPTTrafficElement;
import com.zalrizo.report.traffic.xml.RPTTrafficElementSpecToStringConverter;

public class RPTTrafficSystem {

	private static boolean initialized = false;

	public static void intitialize() {
		initialize((IRPTTrafficSystemConfigProvider) null);
	}

	/**
	 * Providers of other kinds are passed on as null, giving the default registry and no extra
	 * converters.
	 */
	public static void initialize(IRPTElementSystemConfigProvider configProvider) {
		initialize((configProvider instanceof IRPTTrafficSystemConfigProvider) ? ((IRPTTrafficSystemConfigProvider) configProvider) : null);
	}

	public static void initialize(IRPTTrafficSystemConfigProvider configProvider) {
		// Unlike the tree system, there is no additional-initialization path here: any call made
		// while initialized throws.
		if (isInitialized()) {
			throw new IllegalStateException("Already initialized");
		}
		if (configProvider != null && configProvider.getEventToStringConverterRegistry() != null) {
			RPTEventToStringConverterRegistry.initialize(configProvider.getEventToStringConverterRegistry());
		} else {
			RPTEventToStringConverterRegistry.initialize();
		}
		if (configProvider != null) {
			int j;
			// Converters go into the registry just installed, so they are added in index order
			// after it exists.
			for (j = 0; j < configProvider.getEventToStringConverterCount(); ++j) {
				RPTEventToStringConverterRegistry.getInstance().registerConverter(configProvider.getEventToStringConverterAt(j));
			}
		}
		initialized = true;
	}

	public static void uninitialize() {
		// The registry is uninitialized before the flag clears, so a later initialize can install
		// one again.
		RPTEventToStringConverterRegistry.uninitialize();
		initialized = false;
	}

	public static void registerEventConverter(IRPTEventToStringConverter converter) {
		RPTEventToStringConverterRegistry.getInstance().registerConverter(converter);
	}

	public static void unregisterEventConverter(IRPTEventToStringConverter converter) {
		RPTEventToStringConverterRegistry.getInstance().unregisterConverter(converter);
	}

	public static void unregisterEventConverter(Object id) {
		RPTEventToStringConverterRegistry.getInstance().unregisterConverter(id);
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void install() {
		RPTSystem.registerElementFactory(RPTTrafficElement.getDefaultElementCreator());
		RPTSystem.registerElementSpecConverter(new RPTTrafficElementSpecToStringConverter());
	}

	private RPTTrafficSystem() {
	}

}
