/*
 * Holds the RMI registry host, registry port and server port for an inward adapter. The
 * no-argument constructor reads these from the process-wide "RMI" middleware settings, falling
 * back to localhost, 1099 and 0. setDefaults then overrides them from the adapter's own XML and
 * uses the given defaults' values for missing attributes.
 */
package com.zalrizo.rmi;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.configprovider.IAdapterConfigProvider;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.InwardAdapterConfigProvider;
import com.zalrizo.util.xml.XMLData;

public class RMIInwardAdapterConfigProvider extends InwardAdapterConfigProvider {

	protected String registryHost_;
	protected int registryPort_;
	protected int serverPort_;
	
	public RMIInwardAdapterConfigProvider() {
		XMLData xmlData = GlobalSystem.getObjectMiddleware("RMI");
		registryHost_ = xmlData != null ? xmlData.getAttributeStringValue("registryHost", "localhost") : "localhost";
		registryPort_ = xmlData != null ? xmlData.getAttributeIntValue("registryPort", 1099) : 1099;
		serverPort_ = xmlData != null ? xmlData.getAttributeIntValue("serverPort", 0) : 0;
	}

	public RMIInwardAdapterConfigProvider(XMLData storage_) {
		this();
		this.storage_ = storage_;
		// Passing itself as defaults makes the middleware values just read serve as fallbacks for
		// attributes the adapter XML lacks. For example, a middleware registryPort of 2000 is kept
		// when the adapter XML has none.
		setDefaults(this);
	}

	public RMIInwardAdapterConfigProvider(IInwardAdapterConfigProvider defaults) {
		this();
		setDefaults(defaults);
	}
	
	@Override
	public IInwardAdapterConfigProvider cloneAdapter() {
		// The copy uses the same storage and rereads every setting, so values changed through the
		// setters on this instance are not carried over.
		return new RMIInwardAdapterConfigProvider(storage_);
	}
	
	@Override
	public void setDefaults(final IAdapterConfigProvider defaults) {
		super.setDefaults(defaults);
		XMLData xmlData = null;
		
		if (storage_ != null) {
			// Attributes come from an InwardAdapter child element when one exists, otherwise from
			// the storage element itself.
			xmlData = storage_.getDocumentPart("InwardAdapter", false);
			if (xmlData == null)
				xmlData = storage_;
		}
		RMIInwardAdapterConfigProvider rmiDefaults = defaults instanceof RMIInwardAdapterConfigProvider ?
		                                             (RMIInwardAdapterConfigProvider) defaults : null;
		if (xmlData != null) {
			registryHost_ = xmlData.getAttributeStringValue(
					"registryHost",
					rmiDefaults != null ?
					rmiDefaults.getRegistryHost() : "localhost");

			registryPort_ = xmlData.getAttributeIntValue(
					"registryPort",
					rmiDefaults != null ?
					rmiDefaults.getRegistryPort() : 1099);

			serverPort_ = xmlData.getAttributeIntValue(
					"serverPort",
					rmiDefaults != null ?
					rmiDefaults.getServerPort() : 0);
		} else if (rmiDefaults != null) {
			registryHost_ = rmiDefaults.getRegistryHost();
			registryPort_ = rmiDefaults.getRegistryPort();
			serverPort_ = rmiDefaults.getServerPort();
		}
	}
	
	public void setServerPort(int serverPort_) {
		this.serverPort_ = serverPort_;
	}

	public void setRegistryPort(int registryPort_) {
		this.registryPort_ = registryPort_;
	}

	public void setRegistryHost(String registryHost_) {
		this.registryHost_ = registryHost_;
	}

	public int getServerPort() {
		return serverPort_;
	}

	public int getRegistryPort() {
		return registryPort_;
	}

	public String getRegistryHost() {
		return registryHost_;
	}
	
	public String toString() {
		return super.toString() +
			" registryHost: " + registryHost_ +
			" registryPort: " + registryPort_ +
			" serverPort: " + serverPort_;
	}
}
