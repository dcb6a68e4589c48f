/*
 * A BasePermission that only carries login data. Its parameter container holds an XMLData node
 * under "Login configuration", which is parsed into a LoginInfoConfiguration on first request and
 * then cached. implies always throws and merging does nothing.
 */
package com.zalrizo.util.login;

import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IParameterContainer;
import com.zalrizo.util.xml.XMLData;

import java.security.Permission;

/**
 * Specifies what log in should be used for a particular resource.<br/>
 * Structure : <br/>
 * parameters_:<br/>
 * Login configuration - XMLData node<br/>
 * 
 */
public class LoginInfoPermission extends BasePermission {
	private static final long serialVersionUID = 1L;

	/**
	 * XML login configuration parameter
	 */
	protected static final String PARAMETER_LOGIN_CONFIGURATION = "Login configuration";

	private LoginInfoConfiguration loginInfoConfiguration;

	public LoginInfoPermission(String permissionId, String actionId, IParameterContainer parametersContainer) {
		super(permissionId, actionId, parametersContainer);
	}

	@Override
	public boolean implies(Permission arg0) {
		throw new UnsupportedOperationException("This permission provides only record data provider login parameters");
	}

	@Override
	public void merging(BasePermission arg0) {
	}

	/**
	 * Parses once and returns the same object afterwards. If the parameter is null, the result has
	 * no login lists.
	 */
	public LoginInfoConfiguration getLoginInfoConfiguration() {
		if (loginInfoConfiguration == null) {
			loginInfoConfiguration = new LoginInfoConfiguration((XMLData)parameters_
				.getParameterValue(PARAMETER_LOGIN_CONFIGURATION));
		}
		return loginInfoConfiguration;
	}
}
