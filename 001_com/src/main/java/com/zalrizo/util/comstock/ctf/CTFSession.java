/*
 * Manages one connection and login to a server and routes every message read back from it. open
 * tries each configured login in turn, with a per-login number of connect attempts, creating a
 * fresh connector and sequence number each time. A MessageProcessor thread reads messages and
 * either hands them to a waiting Slot, keyed by query tag, or fires them to quote listeners.
 * processMessage registers a slot, writes the query and blocks until the processor adds a final
 * status message. Callers must pass back the sequence number from getCurrentSessionSequenceNumber,
 * so requests bound to an older connection are rejected.
 */
package com.zalrizo.util.comstock.ctf;

import com.zalrizo.util.EventListenerList;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.comstock.ComStockConfigProvider;
import com.zalrizo.util.comstock.ComStockException;
import com.zalrizo.util.comstock.ExchangeMap;
import com.zalrizo.util.comstock.IExchange;
import com.zalrizo.util.comstock.IField;
import com.zalrizo.util.comstock.IMessage;
import com.zalrizo.util.comstock.IMessageListener;
import com.zalrizo.util.comstock.ISession;
import com.zalrizo.util.comstock.ISessionListener;
import com.zalrizo.util.map.LongToObjectHashMap;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CTFSession implements ISession {
 
	/**
	 * The levels are compared with >=, so a higher level also enables all lower-level logging: MED
	 * logs sent messages, LOW logs a successful logon.
	 */
	public static final int DEBUG_LEVEL_NONE = 0;
	public static final int DEBUG_LEVEL_LOW = 10;
	public static final int DEBUG_LEVEL_MED = 20;
	public static final int DEBUG_LEVEL_HIGH = 30;
	
	/**
	 * A processor stays STARTING until its run method begins; isMessageProcessorActive waits out
	 * that state.
	 */
	protected static final int MP_STATE_STARTING = 0;
	protected static final int MP_STATE_ACTIVE = 1;
	protected static final int MP_STATE_INACTIVE = 2;
	protected static final int MP_STATE_STOPPED = 3;
	
	protected static final String SYSPROP_DEBUG_LEVEL = "comstockDebugLevel";
	protected static final String SYSPROP_DEBUG_SYMBOL_FILTER = "comstockSymbolFilter";
	
	protected ComStockConfigProvider configProvider_;
	protected CTFConnector connector_;
	protected Object sessionId_;
	protected boolean isLoggedOn_ = false;
	
	/**
	 * Maps query tag to the Slot of a request still waiting for its reply; guarded by its own
	 * monitor.
	 */
	protected LongToObjectHashMap slotMap_ = new LongToObjectHashMap();
	protected MessageProcessor messageProcessor_;
	protected EventListenerList cspQuoteListenerList_ = new EventListenerList();
	protected EventListenerList sessionListenerList_ = new EventListenerList();
	
	/**
	 * Serialises open, close and every write to the connector.
	 */
	protected Object connectorLock_ = new Object();
	protected Object sessionStateLock_ = new Object();
	/**
	 * Incremented once per connector created, so its value identifies the current connection.
	 */
	protected long sessionSeqNumber_ = 0;
	
	protected int currentLoginIndex_;
	
	/**
	 * Reset to 1 for each new connector, and advanced by getNextQueryTag.
	 */
	protected long queryTag_;
	
	protected int debugLevel_;
	protected Pattern symbolPattern_;
	
	/**
	 * With neither property set, the debug level keeps its default of NONE and no symbol filter is
	 * active.
	 */
	public CTFSession(Object sessionId, ComStockConfigProvider configProvider) {
		configProvider_ = configProvider;
		sessionId_ = sessionId;
		setDebugLevel(System.getProperties().getProperty(SYSPROP_DEBUG_LEVEL,null));
		setDebugSymbolFiletr(System.getProperties().getProperty(SYSPROP_DEBUG_SYMBOL_FILTER,null));
	} 
	
	public ComStockConfigProvider getConfigProvider(){
		return configProvider_;
	}
	

	//none
	//low
	//med
	//high
	public void setDebugLevel(String debugLevel){
		// A null or unrecognised value leaves the current level unchanged.
		if(debugLevel!=null){
			if("low".equals(debugLevel)){
				debugLevel_ = DEBUG_LEVEL_LOW;
			}else
			if("med".equals(debugLevel)){
				debugLevel_ = DEBUG_LEVEL_MED;
			}else
			if("high".equals(debugLevel)){
				debugLevel_ = DEBUG_LEVEL_HIGH;
			}else
			if("none".equals(debugLevel)){
				debugLevel_ = DEBUG_LEVEL_NONE;
			}
		}
	}
	
	public void setDebugSymbolFiletr(String filter){
		// An empty or null filter, or one that fails to compile, clears the pattern, so
		// isSymbolMatchFilter then accepts every symbol.
		if(filter!=null && filter.length()>0){
			try{
				symbolPattern_ = Pattern.compile(filter);
			}catch(PatternSyntaxException e){
				symbolPattern_ = null;
				GlobalSystem.getLogFacility().error().write(e);
			}
		}else{
			symbolPattern_ = null;
		}
	}	
	
	protected boolean isActive() {
		return (connector_ != null && connector_.isConnected() && isLoggedOn_);
	}
	
	
	public synchronized long getNextQueryTag() {
		// Post-increment returns the current value; for example, with the counter at 5 this
		// returns 5 and leaves 6. When the value returned would be Long.MAX_VALUE, the counter
		// restarts and 0 is returned instead.
		long queryTag = queryTag_++;
		if(queryTag==Long.MAX_VALUE){
			queryTag_ = 0L;
			queryTag = 0L;
		}
		return queryTag;
	}
	

	
	
	public void open() throws ComStockException {
		
		boolean successfullAction = false;
		
		// If not active create a new session
		if (!isActive()) {
			synchronized (connectorLock_) {
				// isActive is checked again under the lock so that two threads calling open do not
				// both build a connection.
				if (!isActive()) {
					
					int loginCount = configProvider_.getLoginCount();
					if(loginCount<1){
						GlobalSystem.getLogFacility().info().write(new Object[]{
								"ComStockSession: no login info was found..."
						});
						throw new ComStockException("No login info was found for connecting to ComStock server");
					}					
					
					currentLoginIndex_ = 0;
					
					Throwable error = null;
					
					// Each login index gets its own connector, sequence number and attempt count;
					// the loop stops at the first login that connects and logs on.
					for(;currentLoginIndex_<loginCount;currentLoginIndex_++){

						sessionSeqNumber_++;
						connector_ = new CTFConnector(sessionId_+":"+sessionSeqNumber_, configProvider_.getHost(currentLoginIndex_), configProvider_.getPort(currentLoginIndex_), this);
						queryTag_ = 1L;
							
						int connectAttempts = configProvider_.getConnectAttempts(currentLoginIndex_);
						// A failed attempt is cleaned up and followed by a one-second pause before
						// retrying; a successful attempt breaks out before the pause.
						while (connectAttempts > 0) {
							try {
								fireSessionStateChanged(SESSION_STATE_STARTING);
								// Connect
								GlobalSystem.getLogFacility().debug().write("Trying to open ComStock session with id "+sessionId_);
								connector_.connect();
								// wake up threads still waiting for results
								synchronized (slotMap_) {
									// Slots left from an earlier connection are released with a
									// failed final status so their waiting threads can return.
									while (!slotMap_.isEmpty()) {
										Slot slot = (Slot) slotMap_.getAnyValue();
										synchronized (slot) {
											slot.finish(CTF.QUERY_STATUS_ERR);
											slot.notifyAll();
										}
										slotMap_.remove(slot.getQueryTag());
									}
								}
								// Start message processor
								messageProcessor_ = new MessageProcessor();
								messageProcessor_.start(); 
	
							   ExchangeMap.initialize(configProvider_.getExchangeConfigResource(currentLoginIndex_),this);
								
								// Login
								logon(currentLoginIndex_);
								GlobalSystem.getLogFacility().debug().write("ComStock session with id "+sessionId_+" opened");
								successfullAction = true;
								break;
							} catch (Throwable ex) {
								// The error is kept so that the exception thrown after all logins
								// are exhausted reports the last failure.
								error = ex;
								if (messageProcessor_ != null) {
									messageProcessor_.pendingToStop();
									messageProcessor_ = null;
								}
								try {
									if (connector_.isConnected()) {
										connector_.disconnect();
									}
								} catch (Throwable t) {
									GlobalSystem.getLogFacility().error().write(t);
								}

								GlobalSystem.getLogFacility().error().write(
									new Object[] {
										"Error opening ",sessionId_," session, ",
										error.getMessage()==null?error:error.getMessage()
									}
								);
							}
								
							try{
							  Thread.sleep(1000L);
							}catch(InterruptedException e){
							}
							connectAttempts--;
						}
						
						if(successfullAction){
							break;
						}	
					}
					
					// Reached after every login index and attempt has been tried without success.
					if (!isActive()) {
						throw new ComStockException("Failed to connect CTF session. "+error);
					}	
				}else{
					successfullAction = true;
				}
			}
		}else{
			successfullAction = true;
		}
		
		// Both a fresh open and an already active session fire ACTIVE and wake threads waiting on
		// sessionStateLock_.
		if(successfullAction){
			synchronized (connectorLock_) {
				fireSessionStateChanged(SESSION_STATE_ACTIVE);
				synchronized (sessionStateLock_) {
					sessionStateLock_.notifyAll();
				}
			}
		}
	}
	
	
	
	public void close() throws ComStockException {

		if (!isActive()) {
			return;
		}
		
		synchronized (connectorLock_) {
			if (isActive()) {
				
				GlobalSystem.getLogFacility().debug().write("Trying to close ComStock session with id "+sessionId_);
				// Logout clears isLoggedOn_ before the processor stops, so the processor's exit
				// path does not fire SESSION_STATE_INACTIVE.
				logout();
				messageProcessor_.pendingToStop();
				messageProcessor_ = null;
				connector_.disconnect();
				connector_ = null;
				GlobalSystem.getLogFacility().debug().write("ComStock session with id "+sessionId_+" closed");
			}
		}			
	}
		
	public int getCurrentLoginIndex(){
		return currentLoginIndex_;
	}
	
	public long getCurrentSessionSequenceNumber() throws ComStockException {
		// Fails unless a processor is running and the session is connected and logged on.
		if (!isMessageProcessorActive() || !isActive()) {
			throw new ComStockException("Cannot send message: session is inactive.");
		}		
		return sessionSeqNumber_;
	}	
	
	public CTFMessage[] processMessage(CTFMessage query, long sessionSequenceNumber) throws ComStockException {
		
		// A number from an earlier connection no longer matches, because each new connector
		// increments the counter.
		if(sessionSeqNumber_ != sessionSequenceNumber){
			throw new ComStockException("Error message processing, wrong session sequence number");
		}

		Slot slot = new Slot(query.getQueryTag());
		synchronized (connectorLock_) {
			synchronized (slotMap_) {
				// The slot is registered before the write, so a reply cannot arrive before there
				// is a slot to receive it.
				slotMap_.put(slot.getQueryTag(), slot);
			}
			// With no processor left to deliver the reply, the slot fails at once.
			if (!isMessageProcessorActive()) {
				synchronized (slot) {
					slot.finish(CTF.QUERY_STATUS_ERR);
				}
			}
			
			// Send a query
			if(query != null) {
				if(connector_ != null) {
					connector_.write(query);
					if(debugLevel_ >= DEBUG_LEVEL_MED){
						// Messages carrying a password are logged by query tag only
						GlobalSystem.getLogFacility().debug().write(new Object[]{
							"Sent message: ",query.isFieldPresent(CTF.TOKEN_USER_PASSWORD) ? "query tag " + query.getQueryTag() : query
						});
					}	
				}
			}	
		}	
		
		// Get message results
		CTFMessage[] results = slot.get();
		// Check for correct response
		if (!CTF.isQueryStatusSuccess(results[results.length-1], configProvider_.getType())) {
			throw new ComStockException("Error execute query "+query.getField(CTF.TOKEN_QUERY_COMMAND).getValue().stringValue()+", query status is "+results[results.length-1].getQueryStatus());
		}
		
		return results;
	}
	
	/**
	 * Writes without registering a slot, so any reply is handled by the processor's no-slot rules:
	 * fired to quote listeners, or logged if its final status is a failure.
	 */
	public void sendMessage(CTFMessage query, long sessionSequenceNumber) throws ComStockException {
		
		if(sessionSeqNumber_ != sessionSequenceNumber){
			throw new ComStockException("Error message processing, wrong session sequence number");
		}

		synchronized (connectorLock_) {
			
			// Send a query
			if(query != null) {
				if(connector_ != null) {
					connector_.write(query);
					if(debugLevel_ >= DEBUG_LEVEL_MED){
						GlobalSystem.getLogFacility().debug().write(new Object[]{
							"Sent message: ",query
						});
					}	
				}
			}	
		}	
	}
	
	public void addSessionListener(ISessionListener listener) {
		sessionListenerList_.add(ISessionListener.class, listener);
	}

	public void removeSessionListener(ISessionListener listener) {
		sessionListenerList_.remove(ISessionListener.class, listener);
	}
	
	public void addCspQuoteListener(IMessageListener listener) {
		cspQuoteListenerList_.add(IMessageListener.class, listener);
	}

	public void removeCspQuoteListener(IMessageListener listener) {
		cspQuoteListenerList_.remove(IMessageListener.class, listener);
	}
	
	
	/**
	 * May block while the processor is still in its STARTING state.
	 */
	protected boolean isMessageProcessorActive() {
		return messageProcessor_ != null && messageProcessor_.isMessageProcessorActive();
	}

	protected void logon(int loginIndex) throws ComStockException {
		if(!isMessageProcessorActive()){
			throw new ComStockException("Message processor is not active");
		}	
		
		// The flag is cleared first and set again only after a successful final status.
		isLoggedOn_ = false;
		// Send a query
		CTFMessage lm = CTFMessageFactory.createLoginUserMessage(getNextQueryTag(), configProvider_.getLogin(loginIndex), configProvider_.getPassword(loginIndex));
		if(debugLevel_ >= DEBUG_LEVEL_MED){
			GlobalSystem.getLogFacility().debug().write(new Object[]{
				"Sending LoginUser, query tag ",lm.getQueryTag()
			});
		}	
		CTFMessage[] results = processMessage(lm, sessionSeqNumber_);
		if (results.length < 1) {
			throw new ComStockException("Error reading data");
		}
		// Read results and check for successful login
		if (CTF.isQueryStatusSuccess(results[results.length-1], configProvider_.getType())) {
			isLoggedOn_ = true;

			if(debugLevel_ >= DEBUG_LEVEL_LOW){
				GlobalSystem.getLogFacility().debug().write(new Object[]{
					"Logon successful"
				});
			}	
		} else {
			throw new ComStockException("Invalid username or password");
		}		
	}
	
	/**
	 * Only clears the logged-on flag; no message is sent to the server.
	 */
	protected void logout() {
		isLoggedOn_ = false;
	}
	
	protected void fireSessionStateChanged(int state) {
		Object[] listeners = sessionListenerList_.getListenerList();
        // Reads every second entry starting at index 1, which is the listener of each
        // class/listener pair stored by add.
        for (int i = 1; i < listeners.length; i += 2) {
        	((ISessionListener)listeners[i]).sessionStateChanged(this, state);
        }
	}
	protected void fireCspQuoteMessage(IMessage message) {
		Object[] listeners = cspQuoteListenerList_.getListenerList();
        for (int i = 1; i < listeners.length; i += 2) {
        	((IMessageListener)listeners[i]).onMessage(message);
        }
	}


	/**
	 * Collects every message carrying one query tag, in arrival order, until a final status marks
	 * the result ready.
	 */
	private static class Slot {
		
		private List messages;
		private long queryTag;
		private boolean resultReady;
		
		public Slot(long queryTag) {
			this.queryTag = queryTag;
			resultReady = false;
			messages = new ArrayList(1);
		}
		
		public void add(CTFMessage message) {
			messages.add(message);
		}
		
		public void resultSet() {
			resultReady = true;
		}

		/**
		 * Adds a final message carrying only the given query status and sets the result ready.
		 */
		public void finish(int queryStatus) {
			add(new CTFMessage(0L, new IField[] {new CTFField(CTF.TOKEN_ENUM_QUERY_STATUS, queryStatus)}));
			resultSet();
		}
		
		public CTFMessage[] get() throws ComStockException {
			// Waits in 300 ms steps and rechecks the flag, so a notify sent before the wait began
			// still lets get return; interrupts are ignored.
			while (resultReady == false) {
				// Sleep
				synchronized (this) {
					try {
						this.wait(300L);
					} catch (InterruptedException e) { }
				}
			}
			return (CTFMessage[])messages.toArray(new CTFMessage[messages.size()]);
		}
		
		public long getQueryTag() {
			return queryTag;
		}		
	}
	
	private class MessageProcessor extends Thread {

		/**
		 * Starts at MP_STATE_STARTING, which is 0.
		 */
		protected int activeState = 0;

		public MessageProcessor() {
			super();
		}

		public boolean isMessageProcessorActive() {
			while (activeState == MP_STATE_STARTING) {
				// Sleep for a while waiting for processor to change state
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
                }
			}
			return (activeState == MP_STATE_ACTIVE);
		}

		public void pendingToStop() {
			// Only sets the flag; the read loop checks it between messages, so the thread ends
			// after its current read returns.
			activeState = MP_STATE_STOPPED;
		}

		public void run() {
			try {
				setName("MessageProcessor");

				activeState = MP_STATE_ACTIVE;
				CTFMessage message = null;
	
				try {
					while (activeState != MP_STATE_STOPPED) {
						// A null read is skipped, and the stop flag is checked again before the
						// next read.
						message = connector_.read();
	
						if(message==null){
							continue; 
						}
						// Routing rules: tag 0 goes to the listeners; with no slots waiting, the
						// message also goes to the listeners. A NONE status is intermediate and is
						// added to its slot, or fired if no slot matches. Any other status
						// completes the slot, or, with no slot, is fired on success and logged
						// otherwise.
						if(message.getQueryTag()==0){
							
							// Process the datagram: Fire Quote message
							fireCspQuoteMessage(message);
							
						}else{
							
							boolean slotIsEmpty = true;
							Slot slot = null;
							synchronized (slotMap_) {
								slotIsEmpty = slotMap_.isEmpty();
								slot = (Slot)slotMap_.get(message.getQueryTag());
							}	
							
							// Process the datagram: Check if there's a slot waiting for the data
							if(slotIsEmpty) {
								fireCspQuoteMessage(message);
							}else{
								if(message.getQueryStatus() == CTF.QUERY_STATUS_NONE) {
							
									if(slot == null){ 
										fireCspQuoteMessage(message);
									}else{
										synchronized (slot) {
											slot.add(message);
										}
									}
								}else { // End of status, response to a requester
									// Find a slot to send the response to
									if(slot == null) {
										if (CTF.isQueryStatusSuccess(message, configProvider_.getType())) {
											fireCspQuoteMessage(message);
										}else{
											GlobalSystem.getLogFacility().error().write("Error execute query. Received message: "+message.toString()+", query status is "+message.getQueryStatus());
										}
									}else{
										// The slot leaves the map before it is completed, so later
										// messages with the same tag no longer reach a finished
										// slot.
										synchronized (slotMap_) {
											slotMap_.remove(message.getQueryTag());
										}
										synchronized (slot) {
											// Add the final message
											slot.add(message);
											// Set the result to ready
											slot.resultSet();
											// Wake up a waiting thread
											slot.notifyAll();
										}
									}
								}
							}
						}
					}
				} catch(ComStockException e) {
					GlobalSystem.getLogFacility().error().write(new Object[]{
						"Error reading data from ComStock. Exception is: ",e
					});
			
				} catch(Throwable t) {
					GlobalSystem.getLogFacility().error().write(new Object[]{
						"Error processing data. Exception is :",t
					});
				}
				
				// A loop ended by an error rather than a stop request leaves INACTIVE, so later
				// processMessage calls fail their slots at once.
				if(activeState != MP_STATE_STOPPED) {
					activeState = MP_STATE_INACTIVE;
				}
				// Release all waiting slots with a final status message
				Slot slot = null;
				synchronized (slotMap_) {
					while (!slotMap_.isEmpty()) {
						slot = (Slot)slotMap_.getAnyValue();
						synchronized (slot) {
							// Released slots get NONE after a requested stop and ERR after an
							// error, and processMessage then judges that status like any reply.
							slot.finish((activeState == MP_STATE_STOPPED) ? CTF.QUERY_STATUS_NONE : CTF.QUERY_STATUS_ERR);
							// Wake up a waiting thread
							slot.notifyAll();
						}
						slotMap_.remove(slot.getQueryTag());
					}
				}	
				// Fired only while still logged on, which close avoids by clearing the flag before
				// stopping the processor.
				if(isLoggedOn_){
					fireSessionStateChanged(SESSION_STATE_INACTIVE);
				}	
			}catch(Throwable t) {
				GlobalSystem.getLogFacility().error().write(t);
			}
		}
	}

	public IExchange createExchange(XMLData xmlData) {
		// Builds the exchange from the csId, appId and country attributes of the XML element.
		return new CTFExchange(
        		           xmlData.getAttributeStringValue("csId"),
        		           xmlData.getAttributeStringValue("appId"),
        		           xmlData.getAttributeStringValue("country")
        		           );
	}
	
	public int getDebugLevel(){
		return debugLevel_;
	}
	
	public boolean isSymbolMatchFilter(String symbol){
		try{
			// The field is read once into a local, so a filter set concurrently cannot change the
			// pattern during this call.
			Pattern symbolPattern = symbolPattern_;
			if(symbolPattern==null){
				return true;
			}
			
			synchronized(symbolPattern){
				Matcher symbolMatcher = symbolPattern.matcher(symbol);
				return symbolMatcher.matches();
			}
		}catch(Throwable t){
			GlobalSystem.getLogFacility().error().write(t);
			return false;
		}
	}
}
