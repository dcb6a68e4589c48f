/*
 * Provider config for the event service, with a fixed "/" name delimiter and a default kind. It
 * tracks whether an event broker manager should be created when none exists. That flag is filled
 * from another config or from XML, and is written into the installation XML unless that XML
 * already sets it.
 */
package com.zalrizo.jms.eventsrvc;

import com.zalrizo.jms.JMSProviderConfig;
import com.zalrizo.jms.JMSProviderInstallationConfig;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

public final class ESProviderConfig extends JMSProviderConfig {
    public final static String PROVIDER_IMPLEMENTATION_CLASS_NAME = ESProvider.PROVIDER_IMPLEMENTATION_CLASS_NAME;
    public final static String DESTINATION_NAME_DELIMITER = "/";

    public final static String PROVIDER_KIND = "InfoReach.EventService";

    private boolean createManagerIfNotPresent = true;

    public ESProviderConfig() {
	super();
    }

    public final String getDestinationNameDelimiter() {
	return ESProviderConfig.DESTINATION_NAME_DELIMITER;
    }

    public final String getProviderImplClassName() {
	return ESProvider.PROVIDER_IMPLEMENTATION_CLASS_NAME;
    }

    public final String getKind() {
	// Falls back to the fixed kind constant when the inherited kind_ is null.
	return (null == this.kind_ ? ESProviderConfig.PROVIDER_KIND : this.kind_);
    }

    public void initialize(JMSProviderConfig configToCopy) {
	// Copying from a different config type leaves the flag unchanged.
	if (configToCopy instanceof ESProviderConfig)
	    this.createManagerIfNotPresent = ((ESProviderConfig) configToCopy).createManagerIfNotPresent;

	super.initialize(configToCopy);
    }

    public void initialize(XMLData xmlConfig) {
	if (null != xmlConfig) {
	    // An explicit attribute wins. Otherwise the flag is true only when there is no
	    // EventBrokerManager part; for example, XML holding such a part without the attribute
	    // gives false. A null xmlConfig keeps the current value.
	    if (xmlConfig.isAttributeSet("createManagerIfNotPresent"))
		this.createManagerIfNotPresent = xmlConfig.getAttributeBooleanValue("createManagerIfNotPresent");
	    else
		this.createManagerIfNotPresent = xmlConfig.getDocumentParts(new XMLDataPathElement("EventBrokerManager"), true).isEmpty();
	}

	super.initialize(xmlConfig);
    }

    protected final JMSProviderInstallationConfig createProviderInstallConfig(XMLData providerInstallConfig) {
	// With no XML, a fresh "Installation" root is made to carry the flag. An attribute that is
	// already present is never overwritten.
	if (null == providerInstallConfig) {
	    providerInstallConfig = new XMLData();
	    providerInstallConfig.setDocumentRoot(providerInstallConfig.createNewElement("Installation"));
	    providerInstallConfig.setAttributeValue("createManagerIfNotPresent", this.createManagerIfNotPresent);
	} else if (!providerInstallConfig.isAttributeSet("createManagerIfNotPresent")) {
	    providerInstallConfig.setAttributeValue("createManagerIfNotPresent", this.createManagerIfNotPresent);
	}

	ESProviderInstallationConfig config = new ESProviderInstallationConfig();
	config.initialize(providerInstallConfig);
	return config;
    }
}
