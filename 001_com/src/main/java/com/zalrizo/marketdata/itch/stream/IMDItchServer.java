/*
 * Two subscription callbacks, one for each feed kind, each taking a sequence number and a symbol.
 */
package com.zalrizo.marketdata.itch.stream;

import java.io.IOException;

/** INCOMING messages */
public interface IMDItchServer {

	public void onSubscribeBBO(long seq, String symbol) throws IOException;
	public void onSubscribeMBL(long seq, String symbol) throws IOException;

}
