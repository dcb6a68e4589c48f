/*
 * A named, fixed-size array of LoginInfo, one for each LoginInfo child element, in the order the
 * iterator returns them.
 */
package com.zalrizo.util.login;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;

/**
 * List a specific collection of logins.
 * 
 */
public class LoginInfoList implements ILoginConfigurationConstants {

	private String name;
	private LoginInfo[] loginInfos;
	
	protected LoginInfoList(XMLData config) {
		name = config.getAttributeStringValue(ATTRIBUTE_LOGIN_INFO_LIST_NAME);
		ISizedIterator loginInfoConfigurations = config.getDocumentPartsByTagName(ELEMENT_LOGIN_INFO);
		// The array is sized from size() and filled while hasNext() is true, so the two counts are
		// expected to agree.
		loginInfos = new LoginInfo[loginInfoConfigurations.size()];
		LoginInfo loginInfo; 
		for (int i = 0; loginInfoConfigurations.hasNext(); i++) {
			config = (XMLData)loginInfoConfigurations.next();
			loginInfo = new LoginInfo(config);
			loginInfos[i] = loginInfo;
		}
	}

	public String getName() {
		return name;
	}

	public int getLoginInfoCount() {
		return loginInfos.length;
	}

	/**
	 * An index outside 0 to getLoginInfoCount()-1 throws ArrayIndexOutOfBoundsException.
	 */
	public LoginInfo getLoginInfoAt(int index) {
		return loginInfos[index];
	}
}
