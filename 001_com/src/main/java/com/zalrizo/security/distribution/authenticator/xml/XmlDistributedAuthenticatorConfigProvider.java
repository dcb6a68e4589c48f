/*
 * Builds the authenticator configuration and adds one adapter configuration, either an inward
 * adapter list or an outward adapter, chosen from the XML data or, when there is no data, from the
 * flag. The two getters return whichever one was built, and the other stays null.
 */
package com.zalrizo.security.distribution.authenticator.xml;

import com.zalrizo.security.authenticator.xml.XmlAuthenticatorConfigProvider;
import com.zalrizo.security.distribution.authenticator.IDistributedAuthenticatorConfigProvider;
import com.zalrizo.util.configprovider.InwardAdapterListConfigProvider;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;
import com.zalrizo.util.xml.XMLData;

public class XmlDistributedAuthenticatorConfigProvider extends XmlAuthenticatorConfigProvider implements IDistributedAuthenticatorConfigProvider {

	protected InwardAdapterListConfigProvider inwardAdapterListConfigProvider_;
	protected OutwardAdapterConfigProvider outwardAdapterConfigProvider_;

	public XmlDistributedAuthenticatorConfigProvider(XMLData data, boolean createOutward) {
		super(data);

		// When data is present the createOutward flag is ignored: a document part named
		// InwardAdapterList selects the inward list, and any other document produces an outward
		// configuration read from the same data.
		if(data != null) {
			if(data.getDocumentPart("InwardAdapterList") != null)
				inwardAdapterListConfigProvider_ = new InwardAdapterListConfigProvider(data);
			else
				outwardAdapterConfigProvider_ = new OutwardAdapterConfigProvider(data); 
		}
		else {
			// Without data, either configuration falls back to its no-argument constructor.
			if(createOutward) {
				// no configuration, so use default values
				outwardAdapterConfigProvider_ = new OutwardAdapterConfigProvider();
			}
			else {
				inwardAdapterListConfigProvider_ = new InwardAdapterListConfigProvider();
			}
		}
	}
		
	public InwardAdapterListConfigProvider getInwardAdapterListConfigProvider() {
		return inwardAdapterListConfigProvider_;
	}

	public OutwardAdapterConfigProvider getOutwardAdapterConfigProvider() {
		return outwardAdapterConfigProvider_;
	}

}
