/*
 * Authenticator that returns 1 for every admin message without inspecting its content.
 */
package com.zalrizo.eltrader.engine.test;

import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAuthenticationAdapter;

public class TestAuthenticator extends ELTAuthenticationAdapter {

	@Override
	public int authenticate(ELTAdminMessage msg) {
		return 1;
	}

}
