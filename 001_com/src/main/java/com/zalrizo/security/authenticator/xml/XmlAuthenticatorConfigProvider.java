package com.zalrizo.security.authenticator.xml;

import com.zalrizo.security.authenticator.IAuthenticatorConfigProvider;
import com.zalrizo.util.xml.XMLData;

/**
 * XML implementation of the authenticator configuration data provider.
 * The data are taken from the {@link XMLData security configuration document}.
 * 
 * 
 */
public class XmlAuthenticatorConfigProvider implements IAuthenticatorConfigProvider {
	
	/**
	 * Name of the XML attribute containing the name of the authenticator.
	 */
	protected static final String ATTR_NAME = "name";

	/**
	 * Name of the XML attribute containing the type of the storage.
	 */
	protected static final String ATTR_STORAGE_TYPE = "storageType";
	
	/**
	 * Default authenticator name.
	 */
	protected static final String DEFAULT_AUTHENTICATOR_NAME = "authenticatorServer";
	
	/**
	 * Default storage type.
	 */
	protected static final String DEFAULT_STORAGE_TYPE = "directory";

	/**
	 * The name of the authenticator.
	 */
	protected String authenticatorName_;
	
	/**
	 * The type of the storage.
	 */
	protected String storageType_;
	
	/**
	 * Constructor.
	 * 
	 * @param securityConfigDataPart part of the {@link XMLData security configuration document} whith authenticator configuration data.
	 */
	public XmlAuthenticatorConfigProvider(XMLData securityConfigDataPart) {
		// A null part means the defaults "authenticatorServer" and "directory" are used for both
		// values.
		if (securityConfigDataPart != null) {
			// Obtains the data from the corresponding XML document part.
			authenticatorName_ = securityConfigDataPart.getAttributeStringValue(ATTR_NAME, DEFAULT_AUTHENTICATOR_NAME);
			// Each attribute falls back to its own default independently, so a part that supplies
			// only a name still gets the "directory" storage type.
			storageType_ = securityConfigDataPart.getAttributeStringValue(ATTR_STORAGE_TYPE, DEFAULT_STORAGE_TYPE);
		} else {
			// No configuration data.
			authenticatorName_ = DEFAULT_AUTHENTICATOR_NAME;
			storageType_ = DEFAULT_STORAGE_TYPE;
		}
	}

	/**
	 * Implementation of {@link IAuthenticatorConfigProvider#getAuthenticatorName()}.
	 * 
	 * @return name of the authenticator.
	 */
	@Override
	public String getAuthenticatorName() {
		return authenticatorName_;
	}
	
	/**
	 * Implementation of {@link IAuthenticatorConfigProvider#getStorageType()}.
	 * 
	 * @return type of the storage.
	 */
	@Override
	public String getStorageType() {
		return storageType_;
	}
	
}
