/*
 * Installation-level config holding the event broker manager XML and the create-if-absent flag,
 * which defaults to true. The values come from another config or from XML. createConnectionConfig
 * passes the flag into connection XML that does not set it.
 */
package com.zalrizo.jms.eventsrvc;

import com.zalrizo.jms.JMSConnectionConfig;
import com.zalrizo.jms.JMSProviderInstallationConfig;
import com.zalrizo.util.xml.XMLData;

public final class ESProviderInstallationConfig extends JMSProviderInstallationConfig {
    private boolean creatingEventBrokerManagerIfNotPresent = true;
    private XMLData eventBrokerManagerConfig;

    public ESProviderInstallationConfig() {
	super();
    }

    public void initialize(JMSProviderInstallationConfig configToCopy) {
	// Any other config type is rejected, because the fields copied below exist only on this class.
	if (!(configToCopy instanceof ESProviderInstallationConfig))
	    throw new IllegalArgumentException("Cannot initialize " + this.getClass().getName() + " using a " + configToCopy.getClass().getName());

	ESProviderInstallationConfig copyConfig = (ESProviderInstallationConfig) configToCopy;

	// A source without manager XML keeps this config's own XML, but the flag is always copied.
	if (null != copyConfig.getEventBrokerManagerConfig())
	    this.eventBrokerManagerConfig = copyConfig.getEventBrokerManagerConfig();

	this.creatingEventBrokerManagerIfNotPresent = copyConfig.isCreatingEventBrokerManagerIfNotPresent();

	super.initialize(copyConfig);
    }

    public void initialize(XMLData initData) {
	if (null != initData) {
	    XMLData eventBrokerMgrConfig = initData.getDocumentPart("EventBrokerManager", false);

	    // Absent parts or attributes leave the current values, so a null initData changes nothing
	    // here.
	    if (null != eventBrokerMgrConfig)
		this.eventBrokerManagerConfig = eventBrokerMgrConfig;

	    if (initData.isAttributeSet("createManagerIfNotPresent"))
		this.creatingEventBrokerManagerIfNotPresent = initData.getAttributeBooleanValue("createManagerIfNotPresent");
	}

	super.initialize(initData);
    }

    public XMLData getEventBrokerManagerConfig() {
	return this.eventBrokerManagerConfig;
    }

    public boolean isCreatingEventBrokerManagerIfNotPresent() {
	return this.creatingEventBrokerManagerIfNotPresent;
    }

    protected final JMSConnectionConfig createConnectionConfig(XMLData connectionConfig) {
	// A null connectionConfig goes to ESConnectionConfig.initialize unchanged, without the flag.
	if ((null != connectionConfig) && (!connectionConfig.isAttributeSet("createManagerIfNotPresent")))
	    connectionConfig.setAttributeValue("createManagerIfNotPresent", this.creatingEventBrokerManagerIfNotPresent);

	ESConnectionConfig config = new ESConnectionConfig();
	config.initialize(connectionConfig);
	return config;
    }
}
