/*
 * Builds a ResendRequest admin message by passing FIX.msgResendRequest and the text to
 * FIXAdminMessage.
 */
package com.zalrizo.eltrader.engine.fix.message;

import com.zalrizo.eltrader.engine.fix.FIX;

public class FIXResendRequest	extends FIXAdminMessage
{
	/**
	* Конструктор сообщения ResendRequest
	*/
	public FIXResendRequest(String requestText)
	{
		super(FIX.msgResendRequest, requestText);
	}
}
