package com.zalrizo.rmi;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.configprovider.IAdapterConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;
import com.zalrizo.util.xml.XMLData;

public class RMIOutwardAdapterConfigProvider extends OutwardAdapterConfigProvider {
	private String registryHost; //the name of the machine where the RMI registry is running
	private int registryPort; // registry port number

	public RMIOutwardAdapterConfigProvider() {
		//read registryHost and registryPort from the RMI object middleware settings
		XMLData middlewareInfo = GlobalSystem.getObjectMiddleware("RMI");
		// Falls back to "localhost" and 1099 when no RMI middleware entry exists; setDefaults may
		// later override both.
		this.registryHost = middlewareInfo != null ? middlewareInfo.getAttributeStringValue("registryHost", "localhost") : "localhost";
		this.registryPort = middlewareInfo != null ? middlewareInfo.getAttributeIntValue("registryPort", 1099) : 1099;
	}

	public RMIOutwardAdapterConfigProvider(XMLData xmlData){
		// Runs the no-arg constructor first so middleware host and port are in place before
		// setDefaults reads storage.
		this();
		this.storage_ = xmlData;
		// Passes a generic provider as defaults, so registry values come from storage or from
		// the middleware settings loaded by the no-arg constructor.
		this.setDefaults(new OutwardAdapterConfigProvider(this.storage_));
	}

	public RMIOutwardAdapterConfigProvider(IOutwardAdapterConfigProvider configProvider) {
		this();
		this.setDefaults(configProvider);
	}

	public IOutwardAdapterConfigProvider cloneAdapter(){
		return new RMIOutwardAdapterConfigProvider(this.storage_);
	}

	/**
	 * Host and port are taken from the "OutwardAdapter" part of storage, else from storage itself;
	 * missing attributes fall back to RMI defaults, then to the current registry host and port.
	 */
	public void setDefaults(IAdapterConfigProvider defaults) {
		super.setDefaults(defaults);
		XMLData docPart = null;
		if (this.storage_ != null) {
		  docPart = this.storage_.getDocumentPart("OutwardAdapter", false);
		  if (docPart == null)
			docPart = this.storage_;
		}
		RMIOutwardAdapterConfigProvider rmiOutwardAdapterConfigProviderDefaults = (defaults instanceof RMIOutwardAdapterConfigProvider) ? (RMIOutwardAdapterConfigProvider)defaults : null;


		// read registry host and port
		if (docPart != null)
		{
		  this.registryHost = docPart.getAttributeStringValue("registryHost", rmiOutwardAdapterConfigProviderDefaults!=null?rmiOutwardAdapterConfigProviderDefaults.getRegistryHost():this.registryHost);
		  this.registryPort = docPart.getAttributeIntValue("registryPort", rmiOutwardAdapterConfigProviderDefaults!=null?rmiOutwardAdapterConfigProviderDefaults.getRegistryPort():this.registryPort);
		}
		else if (rmiOutwardAdapterConfigProviderDefaults!=null){
			this.registryHost = rmiOutwardAdapterConfigProviderDefaults.getRegistryHost();
			this.registryPort = rmiOutwardAdapterConfigProviderDefaults.getRegistryPort();
		}
	}


	/**
	 * @param port registry port number
	 */
	public void setRegistryPort(int port) {
		this.registryPort = port;
	}

	/**
	 * @param host the name of the machine where the RMI registry is running
	 */
	public void setRegistryHost(String host) {
		this.registryHost = host;
	}

	public int getRegistryPort() {
		return this.registryPort;
	}

	public String getRegistryHost() {
		return this.registryHost;
	}

	public String toString() {
	  return super.toString() + " registryHost: " + this.registryHost
		+ " registryPort: " + this.registryPort;
	}
}
