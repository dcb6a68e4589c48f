/*
 * Holds one login's named string parameters in a HashMap. It is filled either from parallel name
 * and value arrays or from the Parameter child elements of an XML node, through setParameterValue.
 */
package com.zalrizo.util.login;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.PrimeNumbers;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;

/**
 * A set of named login parameters.
 * 
 */
public class LoginInfo implements ILoginConfigurationConstants {

	/*
	<LoginInfo>
		<Parameter name="username" value="alhpha"/>
		<Parameter name="password" value="<password>"/>
	</LoginInfo>
	*/
	
	private HashMap parameters;
	
	public LoginInfo(String[] parmaeters, String[] values) {
		// Pairs names with values by index, so values must be at least as long as the names array.
		// A repeated name keeps its last value.
		parameters = new HashMap(PrimeNumbers.getNearestGreaterPrime(parmaeters.length));
		for (int index = 0; index < parmaeters.length; index++) {
			setParameterValue(parmaeters[index], values[index]);
		}
	}

	protected LoginInfo(XMLData config) {
		// Each Parameter element supplies name and value attributes, and a later duplicate name
		// replaces an earlier one.
		ISizedIterator parms = config.getDocumentPartsByTagName(ELEMENT_LOGIN_PARAMETER);
		parameters = new HashMap(
			PrimeNumbers.getNearestGreaterPrime(parms.size()));
		XMLData parm;
		while (parms.hasNext()) {
			parm = (XMLData)parms.next();
			setParameterValue(
					parm.getAttributeStringValue(ATTRIBUTE_PARAMETER_NAME), 
					parm.getAttributeStringValue(ATTRIBUTE_PARAMETER_VALUE));
		}
	}

	/**
	 * Names come back in HashMap iteration order, not in the order they were added.
	 */
	public String[] getParameterNames() {
		String[] names = new String[parameters.size()];
		return (String[])parameters.keySet().toArray(names);
	}

	public String[] getParameterValues() {
		String[] values = new String[parameters.size()];
		return (String[])parameters.values().toArray(values);
	}

	/**
	 * Returns null for a name that was never set.
	 */
	public String getParameterValue(String name) {
		return (String)parameters.get(name);
	}

	protected void setParameterValue(String name, String value) {
		parameters.put(name, value);
	}
}
