/*
 * Builds the adapter configuration for a distributed admin assistant from XML data; the
 * constructor sets exactly one of two providers, either an inward adapter list or an outward
 * adapter. With XML present, an InwardAdapterList part selects the inward provider and any other
 * content selects the outward one. Without XML, the outwardMode flag chooses which
 * default-constructed provider to create. The getters return the provider that was built and null
 * for the other.
 */
package com.zalrizo.security.distribution.assistant.xml;

import com.zalrizo.security.assistant.xml.XmlAdminAssistantConfigProvider;
import com.zalrizo.security.distribution.assistant.IDistributedAdminAssistantConfigProvider;
import com.zalrizo.util.configprovider.InwardAdapterListConfigProvider;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;
import com.zalrizo.util.xml.XMLData;

public class XmlDistributedAdminAssistantConfigProvider extends XmlAdminAssistantConfigProvider
		 implements IDistributedAdminAssistantConfigProvider {

	protected InwardAdapterListConfigProvider inwardAdapterListConfigProvider_;
	protected OutwardAdapterConfigProvider outwardAdapterConfigProvider_;
	
	public XmlDistributedAdminAssistantConfigProvider(XMLData xmlData_, boolean outwardMode) {
		super(xmlData_);
		if(xmlData_!=null){
			// When XML is given, outwardMode is not consulted; the document's content alone
			// decides.
			if(xmlData_.getDocumentPart("InwardAdapterList") != null){
				this.inwardAdapterListConfigProvider_ = new InwardAdapterListConfigProvider(xmlData_);
			} else {
				this.outwardAdapterConfigProvider_ = new OutwardAdapterConfigProvider(xmlData_);
			}
		} else {
			if(outwardMode) {
				outwardAdapterConfigProvider_ = new OutwardAdapterConfigProvider();
			} else {
				inwardAdapterListConfigProvider_ = new InwardAdapterListConfigProvider();
			}
		}		
	}

	@Override
	public InwardAdapterListConfigProvider getInwardAdapterListConfigProvider() {
		return inwardAdapterListConfigProvider_;
	}

	@Override
	public OutwardAdapterConfigProvider getOutwardAdapterConfigProvider() {
		return outwardAdapterConfigProvider_;
	}

}
