/*
 * Reads the report system's XML configuration once, at construction, and keeps the result for
 * later indexed lookups. Each constructor sets up the converter and factory lists and then calls
 * intitialize. That method requires a ReportSystem part, optionally loads report-parameter
 * metadata and builds the system provider. It then walks ElementsConfiguration: each ElementSystem
 * yields a class and an optional provider at the same index. Element types, spec classes,
 * converters and factories, declared either directly under ElementsConfiguration or inside any
 * ElementSystem, are appended to lists shared across all systems. The getters only read this
 * state.
 */
package com.zalrizo.report.system.xml;

import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.distribution.domain.RPTAssistantRegistrationException;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.system.IRPTElementSystemConfigProvider;
import com.zalrizo.report.system.IRPTSystemConfigProvider;
import com.zalrizo.report.system.IRPTSystemDefaultInitializerConfigProvider;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.IEditableFieldsMetaData;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class RPTXmlSystemDefaultInitializerConfigProvider implements IRPTSystemDefaultInitializerConfigProvider
	{
	/**
	 * Tag and attribute names read by the parsing methods. ReportSystem must exist, and
	 * ElementSystemList is required only when ElementsConfiguration is present. The type,
	 * converter and factory lists are optional, but must not be empty when present.
	 */
	protected static final String ELEMENT_REPORT_SYSTEM = "ReportSystem";
	protected static final String ELEMENT_ELEMENTS_CONFIGURATION = "ElementsConfiguration";
	protected static final String ELEMENT_ELEMENT_SYSTEM_LIST = "ElementSystemList";
	protected static final String ELEMENT_ELEMENT_SYSTEM = "ElementSystem";
	protected static final String ATTRIBUTE_ELEMENT_SYSTEM_CLASS_NAME = "systemClass";
	protected static final String ATTRIBUTE_ELEMENT_CONFIG_PROVIDER_CLASS_NAME = "configProviderClass";

	protected static final String ELEMENT_ELEMENT_TYPE_LIST = "ElementTypeList";
	protected static final String ELEMENT_ELEMENT_TYPE = "ElementType";
	protected static final String ATTRIBUTE_ELEMENT_TYPE = "type";
	protected static final String ATTRIBUTE_ELEMENT_SPEC_CLASS_NAME = "specClass";

	// report parameters metadata.
	protected static final String REPORT_PARAMS_METADATA_RESOURCE = "reportParamsMetaDataResource";

	protected static final String ELEMENT_ELEMENT_SPEC_CONVERTER_LIST = "ElementSpecConverterList";
	protected static final String ELEMENT_ELEMENT_SPEC_CONVERTER = "ElementSpecConverter";
	protected static final String ATTRIBUTE_ELEMENT_SPEC_CONVERTER_CLASS_NAME = "converterClass";

	protected static final String ELEMENT_ELEMENT_FACTORY_LIST = "ElementFactoryList";
	protected static final String ELEMENT_ELEMENT_FACTORY = "ElementFactory";
	protected static final String ATTRIBUTE_ELEMENT_FACTORY_CLASS_NAME = "factoryClass";

	/**
	 * Signature looked up by createElementSystemProvider: a public constructor taking a single
	 * XMLData argument.
	 */
	protected static final Class[] ELEMENT_SYSTEM_CONFIG_PROVIDER_CONSTRUCTOR_PARAMETERS =
			{ XMLData.class };

	/**
	 * Stored as passed in, and null when no fast-server data or resource name was supplied.
	 */
	private XMLData fastServerConfigData;
	private IRPTSystemConfigProvider systemProvider;
	/**
	 * Parallel to elementSystemClasses, so index i in both comes from the i-th ElementSystem tag.
	 * An entry is null when that tag has no configProviderClass attribute.
	 */
	private IRPTElementSystemConfigProvider[] elementSystemProviders;
	private Class[] elementSystemClasses;
	/**
	 * Parallel to elementSpecClasses. initializeElementType appends to both in one synchronized
	 * block, so getElementTypeAt(i) and getElementSpecClassAt(i) describe the same ElementType.
	 */
	private List<String> elementTypes;
	private List<Class<? extends IRPTElementSpec>> elementSpecClasses;
	private List<Class<? extends IRPTElementSpecToStringConverter>> elementSpecConverterClasses;
	private List<Class<? extends IRPTElementCreator>> elementFactoryClasses;
	/**
	 * Stays null when ReportSystem has no reportParamsMetaDataResource attribute.
	 */
	private IMetaData reportParametersMetaData;


	public RPTXmlSystemDefaultInitializerConfigProvider (String reportSystemResource, String systemProviderResource)
			throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException, RPTAccessException,
			RPTAssistantRegistrationException
		{
		// Same as the four-argument form with no fast-server resource.
		this(reportSystemResource, systemProviderResource, null);
		}

	public RPTXmlSystemDefaultInitializerConfigProvider (
			String reportSystemResource, String systemProviderResource, String fastServerResource)
			throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException, RPTAccessException,
			RPTAssistantRegistrationException
		{
		// These two lists are created only here, never in intitialize, and extractElementTypes
		// appends to them. They must therefore exist before intitialize runs, and they stay empty
		// when no converters or factories are declared.
		this.elementSpecConverterClasses = new ArrayList<Class<? extends IRPTElementSpecToStringConverter>>();
		this.elementFactoryClasses = new ArrayList<Class<? extends IRPTElementCreator>>();

		// All resources are parsed before intitialize runs. The fast-server resource is loaded
		// only when its name is non-null and non-empty, so passing "" gives the same result as
		// passing null.
		intitialize(
				RPTXmlUtilityFunctions.createXmlDataFromResource(reportSystemResource),
				RPTXmlUtilityFunctions.createXmlDataFromResource(systemProviderResource),
				((null != fastServerResource) && (0 < fastServerResource.length()) ? RPTXmlUtilityFunctions
						.createXmlDataFromResource(fastServerResource)
						: null));
		}

	public RPTXmlSystemDefaultInitializerConfigProvider (XMLData reportSystemData, XMLData systemProviderData)
			throws RPTConfigurationException, RPTBadClassException, RPTAccessException, RPTAssistantRegistrationException
		{
		// Same as the three-argument form with no fast-server data.
		this(reportSystemData, systemProviderData, null);
		}

	public RPTXmlSystemDefaultInitializerConfigProvider (XMLData reportSystemData, XMLData systemProviderData, XMLData fastServerData)
			throws RPTConfigurationException, RPTBadClassException, RPTAccessException, RPTAssistantRegistrationException
		{
		// Created here for the same reason as in the resource-based constructor: nothing else
		// creates these lists.
		this.elementSpecConverterClasses = new ArrayList<Class<? extends IRPTElementSpecToStringConverter>>();
		this.elementFactoryClasses = new ArrayList<Class<? extends IRPTElementCreator>>();
		intitialize(reportSystemData, systemProviderData, fastServerData);
		}

	/**
	 * Validates the ReportSystem part first, then loads parameter metadata and the system
	 * provider, then element configuration. Any missing required part aborts construction with an
	 * exception.
	 */
	protected void intitialize (XMLData reportSystemData, XMLData systemProviderData, XMLData fastServerData)
			throws RPTConfigurationException, RPTBadClassException, RPTAccessException, RPTAssistantRegistrationException
		{
		XMLData reportSystem = null;
		XMLData userInSegment;

		// A null document is reported as a missing section instead of failing later with a
		// NullPointerException.
		if (reportSystemData == null)
			throw new RPTConfigurationException(XMLException.createElementNotFound("Report System Section"));
		reportSystem = reportSystemData.getDocumentPart(ELEMENT_REPORT_SYSTEM, true);
		if (reportSystem == null)
			throw new RPTConfigurationException(new XMLException(ELEMENT_REPORT_SYSTEM));

		// The null default marks the attribute as absent, which makes the parameter metadata
		// optional.
		String reportParamsResource =
				reportSystem.getAttributeStringValue(REPORT_PARAMS_METADATA_RESOURCE, null);

		if (reportParamsResource != null)
			{
			try
				{
				// The cast assumes the metadata returned by XMLBaseFieldsMetaData implements
				// IEditableFieldsMetaData. Only XMLBadDataException is converted into a
				// configuration error.
				reportParametersMetaData = (new XMLBaseFieldsMetaData(reportParamsResource)).getFieldsMetaData();
				((IEditableFieldsMetaData) reportParametersMetaData).setName("Report parameters metadata");
				}
			catch (XMLBadDataException badDataException)
				{
				throw new RPTConfigurationException(badDataException);
				}
			}

		// The system provider is built before any element class is loaded, so a failure here stops
		// construction before any Class.forName call.
		initializeSystemProvider(systemProviderData);

		userInSegment = reportSystem.getDocumentPart(ELEMENT_ELEMENTS_CONFIGURATION);
		if (userInSegment != null)
			initializeElementsConfiguration(userInSegment);
		else
			{
			// Without ElementsConfiguration, empty arrays and lists keep every count getter at 0
			// instead of hitting null fields.
			this.elementSystemClasses = new Class[0];
			this.elementSystemProviders = new IRPTElementSystemConfigProvider[0];
			this.elementTypes = new ArrayList<String>();
			this.elementSpecClasses = new ArrayList<Class<? extends IRPTElementSpec>>();
			}

		this.fastServerConfigData = fastServerData;
		}

	protected void initializeSystemProvider (XMLData systemProviderData)
			throws RPTConfigurationException, RPTAccessException, RPTAssistantRegistrationException
		{
		this.systemProvider = new RPTXmlSystemConfigProvider(systemProviderData);
		}

	protected void initializeElementsConfiguration (XMLData elementsConfigurationData)
			throws RPTConfigurationException, RPTBadClassException
		{
		XMLData currentDocumentPart;
		// extract information about element systems.
		currentDocumentPart = elementsConfigurationData.getDocumentPart(ELEMENT_ELEMENT_SYSTEM_LIST);
		if (currentDocumentPart == null)
			throw new RPTConfigurationException(XMLException.createElementNotFound(ELEMENT_ELEMENT_SYSTEM_LIST));
		// Must run before extractElementTypes below, because it creates the elementTypes and
		// elementSpecClasses lists that extractElementTypes appends to. The synchronized blocks
		// also lock on elementTypes, so reversing the order would fail on a null list.
		initializeElementProviders(currentDocumentPart);
		// extract information about element types.
		extractElementTypes(elementsConfigurationData);
		}

	protected void initializeElementProviders (XMLData elementSystemList)
			throws RPTConfigurationException, RPTBadClassException
		{
		ISizedIterator elementSystemProvidersData;
		XMLData elementSystemProviderData;
		int count, i;
		String currentAttribute;

		// Every ElementSystem child is read in document order, and the arrays are sized by the
		// iterator's reported count.
		elementSystemProvidersData = elementSystemList.getDocumentPartsByTagName(ELEMENT_ELEMENT_SYSTEM);
		count = elementSystemProvidersData.size();
		this.elementSystemClasses = new Class[count];
		this.elementSystemProviders = new IRPTElementSystemConfigProvider[count];
		// count * 2 is only an initial capacity hint. Types from any number of systems can still
		// be added.
		this.elementSpecClasses = new ArrayList<Class<? extends IRPTElementSpec>>(count * 2);
		this.elementTypes = new ArrayList<String>(count * 2);
		for (i = 0; i < count; i++)
			{
			elementSystemProviderData = (XMLData) elementSystemProvidersData.next();
			currentAttribute = elementSystemProviderData
					.getAttributeStringValue(ATTRIBUTE_ELEMENT_SYSTEM_CLASS_NAME, null);
			// systemClass is required. The class is only loaded, and no interface check is made on
			// it.
			if (currentAttribute == null)
				throw new RPTConfigurationException(new XMLException(
						ATTRIBUTE_ELEMENT_SYSTEM_CLASS_NAME, ELEMENT_ELEMENT_SYSTEM));
			this.elementSystemClasses[i] = createClass(currentAttribute);
			// @see what kind of provider we have.
			currentAttribute = elementSystemProviderData.getAttributeStringValue(
					ATTRIBUTE_ELEMENT_CONFIG_PROVIDER_CLASS_NAME, null);
			// configProviderClass is optional. The ElementSystem tag itself is passed as the
			// provider's configuration, so the provider is built through its XMLData constructor.
			this.elementSystemProviders[i] = createElementSystemProvider(currentAttribute,
					elementSystemProviderData);
			// get element types in this element system.
			extractElementTypes(elementSystemProviderData);
			}
		}

	/**
	 * Each of the three lists is optional, but a list that is present must hold at least one
	 * matching child. For example, an empty ElementTypeList fails, while a missing one is skipped.
	 */
	protected void extractElementTypes (XMLData sourceSegment)
			throws RPTConfigurationException, RPTBadClassException
		{
		XMLData currentDocumentPart;
		// extract element types for a particular element system.
		currentDocumentPart = sourceSegment.getDocumentPart(ELEMENT_ELEMENT_TYPE_LIST, false);

		if (null != currentDocumentPart)
			{
			ISizedIterator elementTypes = currentDocumentPart.getDocumentPartsByTagName(ELEMENT_ELEMENT_TYPE);

			// If the list has no ElementType children, the error names the missing ElementType
			// tag.
			if (elementTypes.size() == 0)
				throw new RPTConfigurationException(new XMLException(ELEMENT_ELEMENT_TYPE));
			while (elementTypes.hasNext())
				initializeElementType((XMLData) elementTypes.next());
			}

		// extract element spec converters for a particular element system.
		currentDocumentPart = sourceSegment.getDocumentPart(ELEMENT_ELEMENT_SPEC_CONVERTER_LIST, false);

		if (null != currentDocumentPart)
			{
			ISizedIterator elementSpecConverters =
					currentDocumentPart.getDocumentPartsByTagName(ELEMENT_ELEMENT_SPEC_CONVERTER);

			if (elementSpecConverters.size() <= 0)
				throw new RPTConfigurationException(new XMLException(ELEMENT_ELEMENT_SPEC_CONVERTER));
			while (elementSpecConverters.hasNext())
				initializeElementSpecConverter((XMLData) elementSpecConverters.next());
			}

		// extract element factories for a particular element system.
		currentDocumentPart = sourceSegment.getDocumentPart(ELEMENT_ELEMENT_FACTORY_LIST, false);

		if (null != currentDocumentPart)
			{
			ISizedIterator elementFactories =
					currentDocumentPart.getDocumentPartsByTagName(ELEMENT_ELEMENT_FACTORY);

			if (elementFactories.size() <= 0)
				throw new RPTConfigurationException(new XMLException(ELEMENT_ELEMENT_FACTORY));
			while (elementFactories.hasNext())
				initializeElementFactory((XMLData) elementFactories.next());
			}
		}

	/**
	 * Both the type and specClass attributes are required. The spec class must be loadable and
	 * must implement IRPTElementSpec, otherwise nothing is added.
	 */
	protected void initializeElementType (XMLData elementTypeData)
			throws RPTConfigurationException, RPTBadClassException
		{
		String elementType;
		String currentAttributeValue;
		Class elementSpecClass;

		elementType = elementTypeData.getAttributeStringValue(ATTRIBUTE_ELEMENT_TYPE, null);
		if (elementType == null)
			throw new RPTConfigurationException(new XMLException(ATTRIBUTE_ELEMENT_TYPE, ELEMENT_ELEMENT_TYPE));

		// get element spec class for this type.
		currentAttributeValue = elementTypeData.getAttributeStringValue(ATTRIBUTE_ELEMENT_SPEC_CLASS_NAME, null);
		if (currentAttributeValue == null)
			throw new RPTConfigurationException(new XMLException(
					ATTRIBUTE_ELEMENT_SPEC_CLASS_NAME, ELEMENT_ELEMENT_TYPE));

		elementSpecClass = createClass(currentAttributeValue);
		if (!IRPTElementSpec.class.isAssignableFrom(elementSpecClass))
			throw new RPTBadClassException(IRPTElementSpec.class.getName(), currentAttributeValue);

		// Both parallel lists are appended under one lock so they stay aligned. The same
		// elementTypes monitor also guards the converter and factory lists.
		synchronized (this.elementTypes)
			{
			this.elementTypes.add(elementType);
			this.elementSpecClasses.add(elementSpecClass);
			}
		}

	/**
	 * converterClass is required, and the class must implement IRPTElementSpecToStringConverter.
	 */
	private void initializeElementSpecConverter (XMLData elementSpecConverterData)
			throws RPTConfigurationException, RPTBadClassException
		{
		String currentAttributeValue;
		Class converterClass;

		// get converter class name.
		currentAttributeValue =
				elementSpecConverterData.getAttributeStringValue(ATTRIBUTE_ELEMENT_SPEC_CONVERTER_CLASS_NAME,
						null);
		if (currentAttributeValue == null)
			throw new RPTConfigurationException(new XMLException(
					ATTRIBUTE_ELEMENT_SPEC_CONVERTER_CLASS_NAME, ELEMENT_ELEMENT_SPEC_CONVERTER));

		converterClass = createClass(currentAttributeValue);
		if (!IRPTElementSpecToStringConverter.class.isAssignableFrom(converterClass))
			throw new RPTBadClassException(IRPTElementSpecToStringConverter.class.getName(),
					currentAttributeValue);

		// Locks on elementTypes, not on the converter list, so one monitor covers all list
		// appends.
		synchronized (this.elementTypes)
			{
			this.elementSpecConverterClasses.add(converterClass);
			}
		}

	/**
	 * factoryClass is required, and the class must implement IRPTElementCreator before it is
	 * appended.
	 */
	private void initializeElementFactory (XMLData elementFactoryData)
			throws RPTBadClassException, RPTConfigurationException
		{
		String currentAttributeValue;
		Class factoryClass;

		currentAttributeValue =
				elementFactoryData.getAttributeStringValue(ATTRIBUTE_ELEMENT_FACTORY_CLASS_NAME, null);
		if (currentAttributeValue == null)
			throw new RPTConfigurationException(new XMLException(ATTRIBUTE_ELEMENT_FACTORY_CLASS_NAME,
					ELEMENT_ELEMENT_FACTORY));

		factoryClass = createClass(currentAttributeValue);
		if (!IRPTElementCreator.class.isAssignableFrom(factoryClass))
			throw new RPTBadClassException(IRPTElementCreator.class.getName(), currentAttributeValue);

		synchronized (this.elementTypes)
			{
			this.elementFactoryClasses.add(factoryClass);
			}
		}

	/**
	 * Class.forName(String) loads and initializes the class through this class's loader. The cast
	 * to Class<T> checks nothing, so callers verify the type with isAssignableFrom.
	 */
	protected static <T> Class<T> createClass (String className) throws RPTBadClassException
		{
		try
			{
			return (Class<T>) Class.forName(className);
			}
		catch (ClassNotFoundException e)
			{
			throw new RPTBadClassException(e);
			}
		}

	/**
	 * Returns null when providerClassName is null. Otherwise the class must implement
	 * IRPTElementSystemConfigProvider and is instantiated through reflection.
	 */
	protected static IRPTElementSystemConfigProvider createElementSystemProvider (
			String providerClassName, XMLData providerConfigData)
			throws RPTConfigurationException, RPTBadClassException
		{
		IRPTElementSystemConfigProvider elementSystemConfigProvider = null;
		if (providerClassName != null)
			{
			Class elementSystemConfigProviderClass = createClass(providerClassName);
			if (!IRPTElementSystemConfigProvider.class.isAssignableFrom(elementSystemConfigProviderClass))
				throw new RPTBadClassException(IRPTElementSystemConfigProvider.class.getName(),
						providerClassName);
			// With configuration data, a public XMLData constructor is required. Without it, the
			// no-argument constructor is used.
			if (providerConfigData != null)
				{
				// use constructor with configuration data.
				try
					{
					elementSystemConfigProvider =
							(IRPTElementSystemConfigProvider) elementSystemConfigProviderClass.getConstructor(
									ELEMENT_SYSTEM_CONFIG_PROVIDER_CONSTRUCTOR_PARAMETERS).newInstance(
									providerConfigData);
					}
				catch (NoSuchMethodException e)
					{
					throw new RPTBadClassException(e);
					}
				catch (InvocationTargetException e)
					{
					// Runtime exceptions and configuration errors thrown by the provider's
					// constructor are rethrown unwrapped. Any other checked cause is wrapped in
					// RPTBadClassException.
					if (e.getTargetException() instanceof RuntimeException)
						throw (RuntimeException) e.getTargetException();
					if (e.getTargetException() instanceof RPTConfigurationException)
						throw (RPTConfigurationException) e.getTargetException();
					throw new RPTBadClassException(e);
					}
				catch (IllegalAccessException e)
					{
					throw new RPTBadClassException(e);
					}
				catch (InstantiationException e)
					{
					throw new RPTBadClassException(e);
					}
				}
			else
				{
				// use default constructor.
				try
					{
					// Class.newInstance needs an accessible no-argument constructor. Missing
					// access or an abstract class becomes RPTBadClassException.
					elementSystemConfigProvider =
							(IRPTElementSystemConfigProvider) elementSystemConfigProviderClass.newInstance();
					}
				catch (IllegalAccessException e)
					{
					throw new RPTBadClassException(e);
					}
				catch (InstantiationException e)
					{
					throw new RPTBadClassException(e);
					}
				}
			}
		return elementSystemConfigProvider;
		}

	public IRPTSystemConfigProvider getSystemProvider ()
		{
		return this.systemProvider;
		}

	public int getElementSystemCount ()
		{
		// Both initialization paths assign this array, so the count is 0 rather than a failure
		// when nothing is configured.
		return this.elementSystemClasses.length;
		}

	public Class getElementSystemClassAt (int i)
		{
		// An index outside 0 to getElementSystemCount() - 1 throws ArrayIndexOutOfBoundsException.
		return this.elementSystemClasses[i];
		}

	public IRPTElementSystemConfigProvider getElementSystemProviderAt (int i)
		{
		// Returns null for an element system declared without a configProviderClass attribute.
		return this.elementSystemProviders[i];
		}

	public int getElementTypeCount ()
		{
		// Counts types from all element systems together with those declared directly under
		// ElementsConfiguration.
		return this.elementTypes.size();
		}

	public Class<? extends IRPTElementSpec> getElementSpecClassAt (int i)
		{
		// The index matches getElementTypeAt, since both lists are appended together.
		return this.elementSpecClasses.get(i);
		}

	public String getElementTypeAt (int i)
		{
		return this.elementTypes.get(i);
		}

	/* (non-Javadoc)
	 * @see com.zalrizo.report.system.IRPTSystemDefaultInitializerConfigProvider#getElementSpecConverterCount()
	 */

	public int getElementSpecConverterCount ()
		{
		// 0 when no ElementSpecConverterList was found anywhere.
		return this.elementSpecConverterClasses.size();
		}

	/* (non-Javadoc)
	 * @see com.zalrizo.report.system.IRPTSystemDefaultInitializerConfigProvider#getElementSpecConverterClassAt(int)
	 */

	public Class<? extends IRPTElementSpecToStringConverter> getElementSpecConverterClassAt (int i)
		{
		return this.elementSpecConverterClasses.get(i);
		}

	/* (non-Javadoc)
	 * @see com.zalrizo.report.system.IRPTSystemDefaultInitializerConfigProvider#getElementFactoryCount()
	 */

	public int getElementFactoryCount ()
		{
		// 0 when no ElementFactoryList was found anywhere.
		return this.elementFactoryClasses.size();
		}

	/* (non-Javadoc)
	 * @see com.zalrizo.report.system.IRPTSystemDefaultInitializerConfigProvider#getElementFactoryClassAt(int)
	 */

	public Class<? extends IRPTElementCreator> getElementFactoryClassAt (int i)
		{
		return this.elementFactoryClasses.get(i);
		}

	public IMetaData getReportParametersMetaData ()
		{
		// null when the report parameters resource attribute was absent.
		return this.reportParametersMetaData;
		}

	/* (non-Javadoc)
	 * @see com.zalrizo.report.system.IRPTSystemDefaultInitializerConfigProvider#getFastServerConfigData()
	 */

	public XMLData getFastServerConfigData ()
		{
		// null unless fast-server data or a non-empty resource name was given at construction.
		return this.fastServerConfigData;
		}

	}
