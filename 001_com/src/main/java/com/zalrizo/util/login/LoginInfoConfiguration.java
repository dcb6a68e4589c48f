/*
 * Parses a LoginInfoConfiguration element into LoginInfoList objects keyed by their name
 * attribute. With a null config the map stays null, and the accessors then return an empty array
 * or null instead of failing.
 */
package com.zalrizo.util.login;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.PrimeNumbers;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;

public class LoginInfoConfiguration implements ILoginConfigurationConstants {
	
	private HashMap loginInfoListsByName;

	public LoginInfoConfiguration(XMLData config) {
		if (config != null) {
			XMLData configuration = config.getDocumentPart(
					ELEMENT_LOGIN_INFO_CONFIGURATION, false);
			ISizedIterator loginInfoLists = configuration.getDocumentPartsByTagName(ELEMENT_LOGIN_INFO_LIST);
			// The capacity is sized from the number of lists. Lists that share a name keep only
			// the last one parsed.
			loginInfoListsByName = new HashMap(
				PrimeNumbers.getNearestGreaterPrime(loginInfoLists.size()));
			XMLData loginInfoListConfiguration;
			LoginInfoList loginInfoList;
			while (loginInfoLists.hasNext()) {
				loginInfoListConfiguration = (XMLData)(loginInfoLists.next());
				loginInfoList = new LoginInfoList(loginInfoListConfiguration);
				loginInfoListsByName.put(loginInfoList.getName(), loginInfoList);
			}
		}
	}

	public String[] getLoginInfoListNames() {
		String[] listNames;
		if (loginInfoListsByName != null) {
			listNames = new String[loginInfoListsByName.size()];
			loginInfoListsByName.keySet().toArray(listNames);
		} else
			listNames = new String[0];
		return listNames;
	}

	/**
	 * Returns null both when no configuration was given and when the name is unknown.
	 */
	public LoginInfoList getLoginInfoList(String loginInfoListName) {
		if (loginInfoListsByName == null)
			return null;
		return (LoginInfoList)loginInfoListsByName.get(loginInfoListName);
	}
}
