// Stand-in for the HyperFeed SDK (hfjsdk.HFControllerInterface): connection to a HyperFeed server.
package hfjsdk;

import hfjsdk.exception.HFException;

public interface HFControllerInterface {
	void addLogListener(LogInterface listener);

	void setLogLevel(int level);

	void setTimeOut(int timeout);

	void connect(String host, int port, String login, String password) throws HFException;

	void logoutPrevConnection() throws HFException;

	void logout() throws HFException;

	void setOrderMsgHandler(HFOrderMsgHandler handler) throws HFException;

	HFSymbol getSymbol(String symbol, String exchange, String country, String type, int locale);

	void listenSymbol(HFSymbol symbol) throws HFException;

	void stopListenSymbol(HFSymbol symbol) throws HFException;

	/**
	 * The database of the kind: 3 the price database, 52 the security profile database.
	 */
	Object getHFDBInstance(int kind) throws HFException;
}
