package com.zalrizo.util.login;

/**
 * Element and attribute names for the XML login configuration shown below, shared by the classes
 * that parse it.
 */
public interface ILoginConfigurationConstants {
	
	/*
		Possible XML login configuration.
	<LoginInfoConfiguration>
		<LoginInfoList name="">
			<LoginInfo>
				<Parameter name="username" value="alhpha"/>
				<Parameter name="password" value="<password>"/>
			</LoginInfo>
			<LoginInfo>
				<Parameter name="username" value="beta"/>
				<Parameter name="password" value="<password>"/>
			</LoginInfo>
		</LoginInfoList>
		<LoginInfoList name="">
			<LoginInfo>
				<Parameter name="username" value="alhpha"/>
				<Parameter name="password" value="<password>"/>
			</LoginInfo>
			<LoginInfo>
				<Parameter name="username" value="beta"/>
				<Parameter name="password" value="<password>"/>
			</LoginInfo>
		</LoginInfoList>
	</LoginInfoConfiguration>
	*/

	final static public String ELEMENT_LOGIN_INFO_CONFIGURATION = "LoginInfoConfiguration";
	/**
	 * Each LoginInfoList is keyed by its name attribute, so lists with the same name replace one
	 * another.
	 */
	final static public String ELEMENT_LOGIN_INFO_LIST = "LoginInfoList";
	final static public String ATTRIBUTE_LOGIN_INFO_LIST_NAME = "name";
	final static public String ELEMENT_LOGIN_INFO = "LoginInfo";
	final static public String ELEMENT_LOGIN_PARAMETER = "Parameter";
	final static public String ATTRIBUTE_PARAMETER_NAME = "name";
	final static public String ATTRIBUTE_PARAMETER_VALUE = "value";

}
