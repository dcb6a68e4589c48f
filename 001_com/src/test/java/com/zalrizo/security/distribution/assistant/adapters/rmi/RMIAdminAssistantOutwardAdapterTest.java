/*
 * Checks that an RMI admin assistant adapter whose connect step always fails rejects permission
 * changes. Both the bulk setter and the single setter must throw SecurityAssistantException rather
 * than return as if the change had been stored.
 */
package com.zalrizo.security.distribution.assistant.adapters.rmi;

import static org.junit.Assert.fail;

import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;

import org.junit.Test;

public class RMIAdminAssistantOutwardAdapterTest {

	/** Setting a user's permissions while the server cannot be reached must not look stored. */
	@Test
	public void settingUserPermissionsWithoutServerThrows() {
		// An anonymous subclass replaces connect so that no RMI registry is needed, and the
		// default OutwardAdapterConfigProvider is used as it is.
		RMIAdminAssistantOutwardAdapter adapter = new RMIAdminAssistantOutwardAdapter(new OutwardAdapterConfigProvider()) {
			@Override
			public void connect() throws CannotConnectException {
				throw new CannotConnectException("no registry");
			}
		};
		try {
			adapter.setUserPermissions(UserTicket.getSystemTicket(), "trader", new BasePermission[0]);
			fail("setUserPermissions returned normally");
		} catch (SecurityAssistantException expected) {
		}
		try {
			// Any exception other than SecurityAssistantException, such as one caused by the null
			// permission, makes JUnit report this test as an error.
			adapter.setUserPermission(UserTicket.getSystemTicket(), "trader", null);
			fail("setUserPermission returned normally");
		} catch (SecurityAssistantException expected) {
		}
	}
}
