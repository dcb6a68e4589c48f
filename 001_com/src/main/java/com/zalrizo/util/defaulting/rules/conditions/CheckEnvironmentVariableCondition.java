/*
 * Custom condition that takes a "name=value" string and checks that the JVM system property named
 * by the trimmed text before the first '=' equals the text after it.
 */
package com.zalrizo.util.defaulting.rules.conditions;

import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;

import java.util.Map;

public class CheckEnvironmentVariableCondition implements ICustomDefaulterRuleCondition{

	
	public Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider data) {
		return null;
	}

	
	public boolean evaluate(IDefaulterDataProvider data,Object param) throws DefaulterException {
		if(param instanceof String){
			// The '=' must be at index 2 or later: "ab=x" is checked, while "a=x" and "=x" give
			// false, as does any parameter that is not a String.
			if(((String)param).indexOf("=")>1){
				int ind = ((String)param).indexOf("=");
				return ((String)param).substring(ind+1).equals(System.getProperty(((String)param).substring(0,ind).trim()));
			}
		}
		return false;	
	}

}
