package com.zalrizo.report.system.external.xml;

import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.external.IRPTExternalAdapterTypeCreator;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;

/**
 * This class provides the capability to configure
 * a set of adapter type creators using an XML document
 * <p>
 * The XML configuration is shown below:
 * <pre><code>
 * &lt;ExternalAdapterTypes&gt;
 *   &lt;Adapter creatorClass="com.zalrizo.report.external.types.rpt.RPTSourceAdapterTypeCreator" type="rptSouce" metaDataResource="/some/stored/object"&gt;
 *     &lt;Parameter name="someparam" value="someValue"/&gt;
 *   &lt;/Adapter&gt;
 * &lt;/ExternalAdapterTypes&gt;
 * </code></pre>
 * @see RPTXmlExternalAdapterConfigProvider if the adapter type creator is to
 * be installed into a system.
 */
public class RPTXmlAdapterTypeSetProvider {
	/**
	 * Names of the configuration elements and attributes as they appear in the XML document.
	 */
	protected static final String ELEMENT_ADAPTER_TYPE_SET = "ExternalAdapterTypes";
	protected static final String ELEMENT_ADAPTER_TYPE = "Adapter";
	protected static final String ATTRIBUTE_ADAPTER_TYPE = "type";
	protected static final String ATTRIBUTE_ADAPTER_CREATOR_CLASS = "creatorClass";
	protected static final String ATTRIBUTE_META_DATA_RESOURCE = "metaDataResource";
	protected static final String ELEMENT_PARAMETER = "Parameter";
	protected static final String ATTRIBUTE_PARAMETER_NAME = "name";
	protected static final String ATTRIBUTE_PARAMETER_VALUE = "value";
	
	/**
	 * One entry per Adapter element, in document order; set by initialize, and null when the
	 * protected constructor is used without initialize.
	 */
	protected IRPTExternalAdapterTypeCreator[] adapterTypeCreators_;

	/**
	 * Leaves the creator array null, so a subclass must call initialize before the count or the
	 * creators are read.
	 */
	protected RPTXmlAdapterTypeSetProvider() {}
	
	/**
	 * Create the adapter type creators specified in an XML configuration resource
	 * @param resourcePath the resource to read the adapter type creator
	 * configuration from
	 * @exception RPTConfigurationException is a subtree exists but one of the
	 * sub elements has a required attribute which has not been specified.
     * @exception RPTBadResourceException if the creator class resource does not exist
     * @exception RPTBadClassException if the creator class does not implement
     * the IRPTExternalAdapterTypeCreator interface.
	 */
	public RPTXmlAdapterTypeSetProvider(String resourcePath) throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException {
		this(RPTXmlUtilityFunctions.createXmlDataFromResource(resourcePath));
	}

	/**
	 * Create the adapter type creators from an XML DOM tree
	 * @param data the document data containing one or more sub elements
	 * @exception RPTConfigurationException if the data is null or has no
	 * adapter type set element, or one of the sub elements has a required
	 * attribute which has not been specified.
     * @exception RPTBadResourceException if the creator class resource does not exist
     * @exception RPTBadClassException if the creator class does not implement
     * the IRPTExternalAdapterTypeCreator interface.
	 */
	public RPTXmlAdapterTypeSetProvider(XMLData data) throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException {
		if (data == null) {
			// Missing data and a missing ExternalAdapterTypes element both report the element
			// name.
			throw new RPTConfigurationException( ELEMENT_ADAPTER_TYPE_SET );
		}

		XMLData configPart = data.getDocumentPart( ELEMENT_ADAPTER_TYPE_SET );
		if (configPart == null) {
			throw new RPTConfigurationException( ELEMENT_ADAPTER_TYPE_SET );
		}

		this.initialize( configPart );
	}
	
	/**
	 * Initialize the adapter type creators from an XML DOM tree
	 * @param data the document data to read configuration data from
	 * @exception RPTConfigurationException if a configuration
	 * element was missing or wrong
	 * @exception RPTBadResourceException if the xml based resource could not be processed
     * @exception RPTBadClassException if the creator class does not implement
     * the IRPTExternalAdapterTypeCreator interface.
	 */
	protected void initialize(XMLData data) throws RPTConfigurationException, RPTBadResourceException, RPTBadClassException {
		/** Get all adapters specified */
		ISizedIterator adapterElements = data.getDocumentPartsByTagName( ELEMENT_ADAPTER_TYPE );
		// The array is sized from the iterator's count, so the loop relies on next yielding
		// exactly that many elements.
		int size = adapterElements.size();
		
		/** Allocate the adapter type creators */
		adapterTypeCreators_ = new IRPTExternalAdapterTypeCreator[size];
		
		/** Loop setting up each adapter type creator from the configuration */
		for (int i = 0; i < size; i++) {
			// Calls next without hasNext, relying on size matching the number of elements.
			XMLData adapterSpec = (XMLData)adapterElements.next();
			
			/** Attempt to create the creator class */
			IRPTExternalAdapterTypeCreator creator = createAdapterTypeCreator( adapterSpec );
			
			/** Set the adapter type */
			String adapterType = adapterSpec.getAttributeStringValue( ATTRIBUTE_ADAPTER_TYPE, null );
			// The type is required; an Adapter without it fails the whole set, and no partial
			// array is kept.
			if (adapterType == null) {
				throw new RPTConfigurationException(new IllegalStateException( "Type cannot be null" ) );
			}
			// createAdapterTypeCreator returns null when creatorClass is missing or empty, so this
			// call throws NullPointerException for such an element.
			creator.setAdapterType(adapterType);
			
			/** Set up any parameters */
			this.readParameters( creator, adapterSpec );
			
			/** Set up any meta data Resources */
			this.readMetaData( creator, adapterSpec );
			
			/** Add the creator to the list of creators */
			adapterTypeCreators_[i] = creator;
		}
	}
	
	/**
	 * Read any parameters for the adapter type creator and assign
	 * them to the creator
	 * @param creator the adapter type creator that should be assigned
	 * parameters from the XML configuration.
	 * @param adapterSpec the XML document data containing the configuration
	 * @exception RPTConfigurationException if a non-optional property is not
	 * specified
	 */
	protected void readParameters(IRPTExternalAdapterTypeCreator creator, XMLData adapterSpec) throws RPTConfigurationException {
		// The false argument leaves out included parts; each Parameter needs both a name and a
		// value, and a repeated name is passed on once for each occurrence.
		ISizedIterator parameterElements = adapterSpec.getDocumentPartsByTagNameWithIncludes( ELEMENT_PARAMETER, false );
		while (parameterElements.hasNext()) {
			XMLData parameterElement = (XMLData)parameterElements.next();
			
			/** Get the name of the parameter */
			String parameterName = parameterElement.getAttributeStringValue( ATTRIBUTE_PARAMETER_NAME, null );
			if (parameterName == null) {
				throw new RPTConfigurationException(new IllegalStateException( "Name cannot be null" ));
			}
			
			/** Get the value of the parameter */
			String parameterValue = parameterElement.getAttributeStringValue( ATTRIBUTE_PARAMETER_VALUE, null );
			if (parameterValue == null) {
				throw new RPTConfigurationException(new IllegalStateException( "Value cannot be null" ));
			}
			
			/** Set the parameter */
			creator.setParameterValue(parameterName, parameterValue);
		}
	}
	
	/**
	 * Read any meta data resources for the adapter type creator and assign
	 * them to the creator
	 * @param creator the adapter type creator that should be assigned
	 * metat data resources from the XML configuration.
	 * @param adapterSpec the XML document data containing the configuration
	 * @exception RPTConfigurationException if a non-optional property is not
	 * specified
	 */
	protected void readMetaData(IRPTExternalAdapterTypeCreator creator, XMLData adapterSpec) throws RPTConfigurationException {
		/** Set up any meta data object */
		String metaDataResource = adapterSpec.getAttributeStringValue( ATTRIBUTE_META_DATA_RESOURCE, null );
		// The resource is optional, so null is passed on when the attribute is absent.
		creator.setFieldsMetaDataResource(metaDataResource);
	}
	
	/**
	 * Create the adapter type creator specified in the DOM tree
	 * and return it.
	 * @param adapterSpec the XML treee to create the adapter type creator from
	 * @return the adapter type creator specified or null if the creatorClass
	 * attribute was missing or the empty string
	 * @exception RPTBadResourceException if the creator class cannot be found
	 * @exception RPTBadClassException if the creator class does not implement
     * the IRPTExternalAdapterTypeCreator interface.
	 */
	protected IRPTExternalAdapterTypeCreator createAdapterTypeCreator(XMLData adapterSpec) throws RPTConfigurationException, RPTBadResourceException, RPTBadClassException {
		/** First attempt to create an explicitly specified creator */
		String creatorClassName = adapterSpec.getAttributeStringValue( ATTRIBUTE_ADAPTER_CREATOR_CLASS, null );
		// An empty class name counts as absent, and null is returned rather than an exception.
		if (creatorClassName != null && creatorClassName.length() > 0) {
			try {
				return( (IRPTExternalAdapterTypeCreator)RPTUtilityFunctions.createObjectByReflection(creatorClassName) );
			} catch (ClassCastException e) {
				// A class that reflection creates but that is not an adapter type creator is
				// reported as a bad class.
				throw new RPTBadClassException(e);
			}
		}
		return null;
	}
	
	/**
	 * Get the number of adapter types specified
	 * @return the count of adapter type creators specified
	 */
	public int getAdapterTypeCount() {
		// Throws NullPointerException if initialize has not run.
		return adapterTypeCreators_.length;
	}
	
	/**
	 * Get an adapter type creator at a specified position
	 * @param i the index of the creator to return
	 * @return the adapter type creator at the index. If the index
	 * is out of range then an exception will occur.
	 */ 
	public IRPTExternalAdapterTypeCreator getAdapterTypeCreatorAt(int i) {
		return adapterTypeCreators_[i];
	}
}
