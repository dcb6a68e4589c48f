/*
 * Brings the report system up and down in a fixed order from one config provider. initialize
 * starts RPTSystem, registers report parameter metadata, registers element types, factories and
 * spec converters, then reflectively initializes and installs each configured element system,
 * opens a fast server when config data is given, and finally marks the default element system
 * config provider as initialized. The element system classes handled are kept in a static list so
 * uninitialize can call their uninitialize methods before RPTSystem itself is shut down. A null
 * provider still starts RPTSystem but registers no types, systems or server.
 */
package com.zalrizo.report.system;

import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.fast.RPTFastServer;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.xml.XMLData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RPTSystemDefaultInitializer
{
	protected static final String ELEMENT_SYSTEM_INITIALIZE_METHOD_NAME = "initialize";
	/**
	 * Parameter types passed to getMethod: the lookup finds only a public method with exactly this
	 * signature, and an empty array means a no-argument method.
	 */
	protected static final Class[] ELEMENT_SYSTEM_INITIALIZE_METHOD_PARAMETERS = new Class[] { IRPTElementSystemConfigProvider.class };

	protected static final String ELEMENT_SYSTEM_UNINITIALIZE_METHOD_NAME = "uninitialize";
	protected static final Class[] ELEMENT_SYSTEM_UNINITIALIZE_METHOD_PARAMETERS = new Class[] {  };

	protected static final String ELEMENT_SYSTEM_INSTALL_METHOD_NAME = "install";
	protected static final Class[] ELEMENT_SYSTEM_INSTALL_METHOD_PARAMETERS = new Class[] {  };

	/**
	 * Shared by initialize and uninitialize: filled in configuration order and emptied after
	 * uninitialize, so calling initialize twice with no uninitialize in between lists each class
	 * twice and its uninitialize method then runs twice.
	 */
	private static List<Class> initializedElementSystemClasses = new ArrayList<Class>();

	public static void initialize ()
	{
		initialize(null);
	}

	public static void initialize (IRPTSystemDefaultInitializerConfigProvider configProvider)
	{
		RPTSystem.initialize(configProvider != null ? configProvider.getSystemProvider() : null);
		if (configProvider != null && configProvider.getReportParametersMetaData() != null)
		{
			MetaDataRegistry.getInstance().registerMetaData(configProvider.getReportParametersMetaData());
		}

		// Types, factories and converters are all registered before any element system runs its
		// initialize method, and RPTSystemWasInitialized is signalled only after every step,
		// including the fast server, has returned.
		initializeElementTypes(configProvider);
		initializeElementSystems(configProvider);
		initializeFastServer(configProvider);
		RPTDefaultElementSystemConfigProvider.RPTSystemWasInitialized();
	}

	protected static void initializeFastServer(IRPTSystemDefaultInitializerConfigProvider configProvider)
	{
		XMLData fastConfig = configProvider != null ? configProvider.getFastServerConfigData() : null;
		if (null != fastConfig)
		{
			try
			{
				// The server is held only in this local variable; a failure in its constructor or
				// in open is logged and initialization carries on.
				RPTFastServer rptFastServer = new RPTFastServer(fastConfig);
				rptFastServer.open();

			}
			catch (Exception e)
			{
				GlobalSystem.getLogFacility().error().write(e);
			}
		}
	}

	protected static void initializeElementSystems(IRPTSystemDefaultInitializerConfigProvider configProvider)
	{
		int elementSystemCount = configProvider != null ? configProvider.getElementSystemCount() : 0;
		for (int i = 0; i < elementSystemCount; i++)
		{
			// The same index i selects both the class and its provider, so the provider's two
			// lists must line up. The class is recorded even when its initialize or install call
			// failed and was only logged.
			Class elementSystemClass = configProvider.getElementSystemClassAt(i);
			initializeElementSystem(elementSystemClass, configProvider.getElementSystemProviderAt(i));
			initializedElementSystemClasses.add(elementSystemClass);
		}
	}

	protected static void uninitializeElementSystems()
	{
		for (Iterator iterator = initializedElementSystemClasses.iterator(); iterator.hasNext();)
		{
			Class elementSystemClass = (Class)iterator.next();
			uninitializeElementSystem(elementSystemClass);
		}
		initializedElementSystemClasses.clear();
	}

	protected static void initializeElementSystem(Class elementSystemClass, IRPTElementSystemConfigProvider elementSystemConfigProvider)
	{
		try
		{
			// Both methods are invoked with a null target, so they must be public static methods;
			// install runs only after initialize returned without throwing, and any reflective
			// failure is logged rather than rethrown.
			Method method = elementSystemClass.getMethod(ELEMENT_SYSTEM_INITIALIZE_METHOD_NAME, ELEMENT_SYSTEM_INITIALIZE_METHOD_PARAMETERS);
			method.invoke(null, new Object[] { elementSystemConfigProvider });
			method = elementSystemClass.getMethod(ELEMENT_SYSTEM_INSTALL_METHOD_NAME, ELEMENT_SYSTEM_INSTALL_METHOD_PARAMETERS);
			method.invoke(null, new Object[] {});
		}
		catch (NoSuchMethodException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
		catch (InvocationTargetException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
		catch (IllegalAccessException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
	}

	protected static void uninitializeElementSystem(Class elementSystemClass)
	{
		try
		{
			Method method = elementSystemClass.getMethod(ELEMENT_SYSTEM_UNINITIALIZE_METHOD_NAME, ELEMENT_SYSTEM_UNINITIALIZE_METHOD_PARAMETERS);
			method.invoke(null, new Object[] {  });
		}
		catch (NoSuchMethodException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
		catch (InvocationTargetException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
		catch (IllegalAccessException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
	}

	protected static void initializeElementTypes(IRPTSystemDefaultInitializerConfigProvider configProvider)
	{
		if (configProvider == null)
		{
			return;
		}

		int elementTypeCount = configProvider.getElementTypeCount();
		for (int i = 0; i < elementTypeCount; i++)
		{
			initializeElementType(configProvider.getElementTypeAt(i), configProvider.getElementSpecClassAt(i));
		}

		int elementFactoryCount = configProvider.getElementFactoryCount();
		for (int i = 0; i < elementFactoryCount; i++)
		{
			initializeElementFactory(configProvider.getElementFactoryClassAt(i));
		}

		int elementSpecConverterCount = configProvider.getElementSpecConverterCount();
		for (int i = 0; i < elementSpecConverterCount; i++)
		{
			initializeElementSpecConverter(configProvider.getElementSpecConverterClassAt(i));
		}
	}

	private RPTSystemDefaultInitializer ()
	{
	}

	protected static void initializeElementType(String elementType, Class<? extends IRPTElementSpec> specClass)
	{
		RPTElementTypeRegistry.getInstance().registerElementType(elementType, specClass);
	}

	private static void initializeElementSpecConverter (Class<? extends IRPTElementSpecToStringConverter> converterClass)
	{
		try
		{
			// newInstance needs an accessible no-argument constructor; any failure is logged and
			// only this converter is left unregistered.
			IRPTElementSpecToStringConverter converter = converterClass.newInstance();
			RPTSystem.registerElementSpecConverter(converter);
		}
		catch (Exception e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
	}

	private static void initializeElementFactory (Class<? extends IRPTElementCreator> factoryClass)
	{
		try
		{
			// Same handling as for converters: a factory that cannot be instantiated is logged and
			// skipped.
			IRPTElementCreator factory = factoryClass.newInstance();
			RPTSystem.registerElementFactory(factory);
		}
		catch (Exception e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
	}

	public static void uninitialize()
	{
		// Element systems are shut down first, in the order they were initialized, while RPTSystem
		// is still up; the initialized flag is cleared last.
		uninitializeElementSystems();
		RPTSystem.uninitialize();
		RPTDefaultElementSystemConfigProvider.RPTSystemWasNotInitialized();
	}
}
