package com.zalrizo.report.system.external.xml;

import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.external.IRPTExternalAdapterTypeCreator;
import com.zalrizo.report.external.RPTExternalAdapterCreator;
import com.zalrizo.report.system.RPTDefaultElementSystemConfigProvider;
import com.zalrizo.report.system.external.IRPTExternalAdapterSystemConfigProvider;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.xml.XMLData;

/**
 * Provides the capability to configure an external
 * adapter system using an XML document.
 * To use, this system must be registered with the system
 * configurator and may reference an adapter type set
 * configuration file whose adapter type creators are registered
 * against the external adapter system creator.
 * <p>
 * The XML configuration is shown below:
 * <pre><code>
 * &lt;ExternalAdapterSystem creatorClass="com.zalrizo.report.external.RPTExternalAdapterCreator" configurationResource="/some/adapterTypes.xml"/&gt;
 * </code></pre>
 */
public class RPTXmlExternalAdapterConfigProvider extends RPTDefaultElementSystemConfigProvider implements IRPTExternalAdapterSystemConfigProvider {
	/**
	 * Names of the configuration element and attributes as they appear in the XML document.
	 */
	protected static final String ELEMENT_ADAPTER_SYSTEM = "ExternalAdapterSystem";
	protected static final String ATTRIBUTE_CREATOR_CLASS = "creatorClass";
	protected static final String ATTRIBUTE_CONFIGURATION_RESOURCE = "configurationResource";
	/**
	 * Left null when creatorClass is missing or empty and no adapter types are configured, which
	 * tells the external adapter system to use its default creator.
	 */
	protected RPTExternalAdapterCreator adapterCreator_;
	
	/**
	 * Creates an uninitialized configuration provider
	 */
	public RPTXmlExternalAdapterConfigProvider() {}
	
	/**
	 * Create the external adapter system from an XML configuration resource
	 * @param resourcePath the resource to read the external adapter system
	 * configuration from
	 * @exception RPTConfigurationException is a subtree exists but one of the
	 * sub elements has a required attribute which has not been specified.
     * @exception RPTBadResourceException if the creator class resource does not exist
     * @exception RPTBadClassException if the creator class does not implement
     * the IRPTExternalAdapterTypeCreator interface.
	 */
	public RPTXmlExternalAdapterConfigProvider(String resourcePath) throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException {
		this(RPTXmlUtilityFunctions.createXmlDataFromResource(resourcePath));
	}

	/**
	 * Create the external adapter system from an XML DOM tree
	 * @param data the document data containing the adapter system elements
	 * @exception RPTConfigurationException if the data is null or has no
	 * adapter system element, or one of the sub elements has a required
	 * attribute which has not been specified.
     * @exception RPTBadResourceException if the creator class resource does not exist
     * @exception RPTBadClassException if the creator class does not implement
     * the IRPTExternalAdapterTypeCreator interface.
	 */
	public RPTXmlExternalAdapterConfigProvider(XMLData data) throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException {
		if (data == null) {
			throw new RPTConfigurationException( ELEMENT_ADAPTER_SYSTEM );
		}

		XMLData configPart = data.getDocumentPart( ELEMENT_ADAPTER_SYSTEM );
		if (configPart == null) {
			throw new RPTConfigurationException( ELEMENT_ADAPTER_SYSTEM );
		}

		this.initialize( configPart );
	}
	
	/**
	 * Initialize the external adapter system from an XML DOM tree
	 * @param data the document data to read configuration data from
	 * @exception RPTConfigurationException if a configuration
	 * element was missing or wrong
	 * @exception RPTBadResourceException if the xml based resource could not be processed
     * @exception RPTBadClassException if the creator class does not implement
     * the IRPTExternalAdapterTypeCreator interface.
	 */
	protected void initialize(XMLData data) throws RPTConfigurationException, RPTBadResourceException, RPTBadClassException {

		/** Create the explicitly specified adapter creator */
		String creatorClassName = data.getAttributeStringValue(ATTRIBUTE_CREATOR_CLASS, null);
		// An empty class name is treated like a missing one.
		if (creatorClassName != null && creatorClassName.length() > 0) {
			try {
				adapterCreator_ = (RPTExternalAdapterCreator)RPTUtilityFunctions.createObjectByReflection(creatorClassName);
			} catch (ClassCastException e) {
				// The created object must be an RPTExternalAdapterCreator or a subclass of it.
				throw new RPTBadClassException(e);
			}
		}

		/** Read the adapter type creator specifications */
		String typesResourcePath = data.getAttributeStringValue( ATTRIBUTE_CONFIGURATION_RESOURCE, null );
		// Without creatorClass, a default creator is made below to hold the registered types.
		if (typesResourcePath != null) {
			/** Create the adapter type factory configuration provider */
			RPTXmlAdapterTypeSetProvider typeSetProvider = new RPTXmlAdapterTypeSetProvider( typesResourcePath );
			/** Get all of the adapter type creators in the adapter type factory */
			int size = typeSetProvider.getAdapterTypeCount();
			if (adapterCreator_ == null && size > 0) {
				adapterCreator_ = new RPTExternalAdapterCreator();
			}
			for (int i = 0; i < size; i++) {
				IRPTExternalAdapterTypeCreator adapterTypeCreator = typeSetProvider.getAdapterTypeCreatorAt(i);
				// Registered in the order they appear in the type set resource.
				adapterCreator_.registerAdapterTypeCreator(adapterTypeCreator);
			}
		}
	}
	
	/**
	 * @see IRPTExternalAdapterSystemConfigProvider#getExternalAdapterCreator()
	 */
	@Override
	public RPTExternalAdapterCreator getExternalAdapterCreator() {
		// May be null, in which case RPTExternalAdapterSystem makes its own default creator.
		return adapterCreator_;
	}
}
