package com.zalrizo.report.targeting;

import com.zalrizo.util.xml.XMLData;

/**
 * This class is base implementation for targeting event sources
 * that are configured through information contained in XML data node.<br>
 * It behaves like standard targeting event source and fully inherited from 
 * standard targeting event source
 * 
 * */
public abstract class RPTXMLConfiguredTargetingEventSource extends RPTTargetingEventSource {
	
	protected XMLData configData_;
	
	public RPTXMLConfiguredTargetingEventSource(XMLData configData) {
		super();
		// Only stores the node; subclasses read configuration from configData_.
		configData_ = configData;
	}

}
