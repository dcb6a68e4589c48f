/*
 * Passes a logon admin message to the subclass's authenticate and returns its result; any other
 * object gets -1.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.util.IEventHandler;

public abstract class ELTAuthenticationAdapter implements IEventHandler {

	@Override
	public int process(Object obj) {
		if (obj instanceof ELTAdminMessage) {
			ELTAdminMessage msg = (ELTAdminMessage) obj;
			if (msg.msgType().equals(ELT.msgLogon))
				return authenticate(msg);
		}
		return -1;
	}

	public abstract int authenticate(ELTAdminMessage msg);
}
