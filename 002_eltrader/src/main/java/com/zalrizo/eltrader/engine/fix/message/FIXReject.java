/*
 * Builds a Reject admin message by passing FIX.msgReject and the text to FIXAdminMessage.
 */
package com.zalrizo.eltrader.engine.fix.message;

import com.zalrizo.eltrader.engine.fix.FIX;

public class FIXReject	extends FIXAdminMessage
{
	/**
	* Конструктор сообщения Reject
	*/
	public FIXReject(String rejectText)
	{
		super(FIX.msgReject, rejectText);
	}
}
