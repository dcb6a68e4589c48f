// Stand-in for the HyperFeed SDK (hfjsdk.HFController): a plain stand-in of the HyperFeed
// server connection. connect opens a TCP connection to the server's host and port (so it fails
// with HFServerException when nothing listens there); the session, the interest list of symbols
// and the databases are kept locally.
package hfjsdk;

import hfjsdk.db.HFDBPrice;
import hfjsdk.db.HFDBSecurityProfile;
import hfjsdk.exception.HFException;
import hfjsdk.exception.HFServerException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * connect only opens a socket and never sends login or password, so no login, password or
 * duplicate-login check is made and none of those exceptions is thrown. The interest list and
 * logoutPrevConnection, which just calls logout, stay within this process.
 */
public class HFController implements HFControllerInterface {
	private final List<LogInterface> listeners = new ArrayList<LogInterface>();
	private final Set<String> interestList = new LinkedHashSet<String>();
	private int logLevel;
	private int timeout = 10000;
	private Socket socket;
	private HFOrderMsgHandler orderMsgHandler;

	public void addLogListener(LogInterface listener) {
		listeners.add(listener);
	}

	private void log(int level, String message) {
		if (level <= logLevel || message.startsWith("ERROR:")) {
			for (LogInterface listener : listeners)
				listener.logEntry(level, message);
		}
	}

	public void setLogLevel(int level) {
		logLevel = level;
	}

	public void setTimeOut(int timeout) {
		this.timeout = timeout;
	}

	public synchronized void connect(String host, int port, String login, String password) throws HFException {
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), timeout > 0 ? timeout : 0);
			socket = s;
			log(1, "Connected to " + host + ":" + port + " as " + login);
		} catch (IOException e) {
			log(0, "ERROR: cannot connect to " + host + ":" + port + ": " + e.getMessage());
			throw new HFServerException("Cannot connect to " + host + ":" + port + ": " + e.getMessage());
		}
	}

	public synchronized void logoutPrevConnection() throws HFException {
		logout();
	}

	public synchronized void logout() throws HFException {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				throw new HFException("Logout failed: " + e.getMessage());
			}
			socket = null;
		}
		interestList.clear();
	}

	public void setOrderMsgHandler(HFOrderMsgHandler handler) throws HFException {
		orderMsgHandler = handler;
	}

	public HFSymbol getSymbol(String symbol, String exchange, String country, String type, int locale) {
		return new HFSymbol(symbol, locale);
	}

	public synchronized void listenSymbol(HFSymbol symbol) throws HFException {
		checkConnected();
		interestList.add(symbol.toString());
	}

	public synchronized void stopListenSymbol(HFSymbol symbol) throws HFException {
		interestList.remove(symbol.toString());
	}

	public synchronized Object getHFDBInstance(int kind) throws HFException {
		checkConnected();
		switch (kind) {
		case 3:
			return new HFDBPrice();
		case 52:
			return new HFDBSecurityProfile();
		default:
			throw new HFException("Unknown database " + kind);
		}
	}

	private void checkConnected() throws HFException {
		if (socket == null)
			throw new HFException("Not connected");
	}
}
