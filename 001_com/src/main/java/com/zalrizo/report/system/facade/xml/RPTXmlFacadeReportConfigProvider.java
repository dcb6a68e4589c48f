package com.zalrizo.report.system.facade.xml;

import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.facade.RPTFacadeReportCreator;
import com.zalrizo.report.system.RPTDefaultElementSystemConfigProvider;
import com.zalrizo.report.system.facade.IRPTFacadeReportSystemConfigProvider;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.xml.XMLData;

/**
 * Provides the capability to configure a 
 * facade report system using an XML document.
 * To use, this system must be registered with the system
 * configurator.
 * <p>
 * The XML configuration is shown below:
 * <pre><code>
 * &lt;FacadeReportSystem creatorClass="com.zalrizo.report.facade.RPTFacadeReportCreator"/&gt;
 * </code></pre>
 */
public class RPTXmlFacadeReportConfigProvider extends RPTDefaultElementSystemConfigProvider implements IRPTFacadeReportSystemConfigProvider {
	protected static final String ELEMENT_REPORT_SYSTEM = "FacadeReportSystem";
	protected static final String ATTRIBUTE_CREATOR_CLASS = "creatorClass";
	/**
	 * Left null when creatorClass is missing or empty, so the facade report system makes its
	 * default creator.
	 */
	protected RPTFacadeReportCreator reportCreator_;
	
	/**
	 * Creates an uninitialized configuration provider
	 */
	public RPTXmlFacadeReportConfigProvider() {}
	
	/**
	 * Create the facade report system from an XML configuration resource
	 * @param resourcePath the resource to read the facade report system
	 * configuration from
	 * @exception RPTConfigurationException is a subtree exists but one of the
	 * sub elements has a required attribute which has not been specified.
     * @exception RPTBadResourceException if the creator class resource does not exist
     * @exception RPTBadClassException if the creator class is not
     * a RPTFacadeReportCreator.
	 */
	public RPTXmlFacadeReportConfigProvider(String resourcePath) throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException {
		this(RPTXmlUtilityFunctions.createXmlDataFromResource(resourcePath));
	}

	/**
	 * Create the facade report system from an XML DOM tree
	 * @param data the document data containing the report system elements
	 * @exception RPTConfigurationException if the data is null or has no
	 * report system element, or one of the sub elements has a required
	 * attribute which has not been specified.
     * @exception RPTBadResourceException if the creator class resource does not exist
     * @exception RPTBadClassException if the creator class is not
     * a RPTFacadeReportCreator.
	 */
	public RPTXmlFacadeReportConfigProvider(XMLData data) throws RPTConfigurationException, RPTBadClassException, RPTBadResourceException {
		// Missing data and a missing FacadeReportSystem element both report the element name.
		if (data == null) {
			throw new RPTConfigurationException( ELEMENT_REPORT_SYSTEM );
		}

		XMLData configPart = data.getDocumentPart( ELEMENT_REPORT_SYSTEM );
		if (configPart == null) {
			throw new RPTConfigurationException( ELEMENT_REPORT_SYSTEM );
		}

		this.initialize( configPart );
	}
	
	/**
	 * Initialize the facade report system from an XML DOM tree
	 * @param data the document data to read configuration data from
	 * @exception RPTConfigurationException if a configuration
	 * element was missing or wrong
	 * @exception RPTBadResourceException if the xml based resource could not be processed
     * @exception RPTBadClassException if the creator class is not
     * a RPTFacadeReportCreator.
	 */
	protected void initialize(XMLData data) throws RPTConfigurationException, RPTBadResourceException, RPTBadClassException {

		/** Create the explicitly specified report creator */
		String creatorClassName = data.getAttributeStringValue(ATTRIBUTE_CREATOR_CLASS, null);
		// An empty class name is treated like a missing one, and no exception is thrown.
		if (creatorClassName != null && creatorClassName.length() > 0) {
			try {
				reportCreator_ = (RPTFacadeReportCreator)RPTUtilityFunctions.createObjectByReflection(creatorClassName);
			} catch (ClassCastException e) {
				// The created object must be an RPTFacadeReportCreator or a subclass of it; any
				// other class is reported as a bad class.
				throw new RPTBadClassException(e);
			}
		}
	}
	
	/**
	 * @see IRPTFacadeReportSystemConfigProvider#getFacadeReportCreator()
	 */
	@Override
	public RPTFacadeReportCreator getFacadeReportCreator() {
		return reportCreator_;
	}
}
