package com.zalrizo.report.system;

import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.xml.XMLData;

/**
 * Config provider for a default RPT system initialization. It includes an {@link IRPTSystemConfigProvider}
 * and the classes of the element systems, element specs, spec converters and element factories.
 */
public interface IRPTSystemDefaultInitializerConfigProvider {
	/**
	 * Used for the registries, managers and loaders of the core system.
	 */
	IRPTSystemConfigProvider getSystemProvider();
	
	/**
	 * Each count bounds the index of its paired getters; valid indexes are 0 to count-1.
	 */
	int getElementSystemCount();
	Class getElementSystemClassAt(int index);
	IRPTElementSystemConfigProvider getElementSystemProviderAt(int index);

	int getElementTypeCount();
	/**
	 * Paired by index with getElementTypeAt, giving a spec class and its type name.
	 */
	Class<? extends IRPTElementSpec> getElementSpecClassAt(int index);
	String getElementTypeAt(int index);
	
	int getElementSpecConverterCount();
	Class<? extends IRPTElementSpecToStringConverter> getElementSpecConverterClassAt(int index);
	
	int getElementFactoryCount();
	Class<? extends IRPTElementCreator> getElementFactoryClassAt(int index);
	
	IMetaData getReportParametersMetaData();
	XMLData getFastServerConfigData();
}
