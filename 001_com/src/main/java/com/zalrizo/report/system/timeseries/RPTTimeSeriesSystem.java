/*
 * Tracks, in one static flag, whether the time-series system has been initialized, and registers
 * its serializer, element factory and spec converter with the shared registries. Initialization
 * accepts an optional provider and only enforces call order. Installation is separate and touches
 * no flag.
 */
package com.zalrizo.report.system.timeseries;

import com.zalrizo.report.system.IRPTElementSystemConfigProvider;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.timeseries.RPTTimeSeriesElement;
import com.zalrizo.report.timeseries.xml.RPTTimeSeriesElementSpecToStringConverter;
import com.zalrizo.report.timeseries.xml.RPTTimeSeriesMetaDataSerializer;
import com.zalrizo.util.SerializerRegistry;

public class RPTTimeSeriesSystem {

	private static boolean initialized = false;

	public static void intitialize() {
		initialize((IRPTTimeSeriesSystemConfigProvider) null);
	}

	/**
	 * Any provider that is not a time-series provider is treated as null, so the call counts as a
	 * plain first initialization.
	 */
	public static void initialize(IRPTElementSystemConfigProvider configProvider) {
		initialize((configProvider instanceof IRPTTimeSeriesSystemConfigProvider) ? ((IRPTTimeSeriesSystemConfigProvider) configProvider)
				: null);
	}

	/**
	 * A second call throws unless its provider asks for additional initialization, and such an
	 * additional call throws if nothing has been initialized yet.
	 */
	public static void initialize(IRPTTimeSeriesSystemConfigProvider configProvider) {
		if (isInitialized() && (configProvider == null || !configProvider.isAdditionalInitialization())) {
			throw new IllegalStateException("Already initialized");
		}
		if (!isInitialized() && (configProvider != null && configProvider.isAdditionalInitialization())) {
			throw new IllegalStateException("Should be initialized before additional initialization");
		}
		initialized = true;
	}

	public static void uninitialize() {
		initialized = false;
	}

	public static void install() {
		SerializerRegistry.getInstance().registerSerializer(new RPTTimeSeriesMetaDataSerializer());
		RPTSystem.registerElementFactory(RPTTimeSeriesElement.getDefaultElementCreator());
		RPTSystem.registerElementSpecConverter(new RPTTimeSeriesElementSpecToStringConverter());
	}

	public static boolean isInitialized() {
		return initialized;
	}

	private RPTTimeSeriesSystem() {
	}

}
