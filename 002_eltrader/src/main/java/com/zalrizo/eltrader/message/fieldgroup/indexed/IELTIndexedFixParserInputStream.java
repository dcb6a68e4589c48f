/*
 * Declares a byte read that may throw IOException, plus a resettable history buffer and its
 * length.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import java.io.IOException;

public interface IELTIndexedFixParserInputStream
{
	public void resetHistory();


	public int read() throws IOException;


	public byte[] getHistoryBuffer();


	public int getHistoryLength();
}
