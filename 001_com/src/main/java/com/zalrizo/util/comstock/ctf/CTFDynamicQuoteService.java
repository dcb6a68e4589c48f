package com.zalrizo.util.comstock.ctf;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.comstock.ComStockConfigProvider;
import com.zalrizo.util.comstock.ComStockException;
import com.zalrizo.util.comstock.ExchangeMap;
import com.zalrizo.util.comstock.IDynamicQuoteService;
import com.zalrizo.util.comstock.IField;
import com.zalrizo.util.comstock.IMessage;
import com.zalrizo.util.comstock.IMessageListener;
import com.zalrizo.util.comstock.QuoteListener;
import com.zalrizo.util.comstock.Symbol;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CTF implementation of an IDynamicQuoteService interface.
 */
public class CTFDynamicQuoteService implements IDynamicQuoteService {

	protected CTFSession session_;
	protected MessageProcessor messageTranslator_;
	/**
	 * Each value list keeps a CTFQuote at index 0 that holds the latest field snapshot. The
	 * listeners follow from index 1 on.
	 */
	protected Map listenerMap_ = new HashMap();
	/**
	 * Symbols subscribed with depth. Locks are always taken listenerMap_ first, then this set.
	 */
	protected Set depthSymbolSet_ = new HashSet();

	/**
	 * Constructs service with mandatory session.
	 * 
	 * @param session
	 *            CTFSession object
	 */
	public CTFDynamicQuoteService(CTFSession session) {
		session_ = session;
		messageTranslator_ = new MessageProcessor();
	}

	/**
	 * @see com.zalrizo.util.comstock.IDynamicQuoteService#subscribeDepth(com.zalrizo.util.comstock.Symbol,
	 *      QuoteListener)
	 */
	@Override
	public void subscribeDepth(Symbol symbol, QuoteListener listener)
			throws ComStockException {
		subscribe(symbol, listener, true);
	}

	/**
	 * @see com.zalrizo.util.comstock.IDynamicQuoteService#subscribe(Symbol,
	 *      QuoteListener)
	 */
	@Override
	public void subscribe(Symbol symbol, QuoteListener listener)
			throws ComStockException {
		subscribe(symbol, listener, false);
	}

	/**
	 * Subscribes a listener to a symbol, optionally for market depth.
	 */
	protected void subscribe(Symbol symbol, QuoteListener listener,
			boolean depth) throws ComStockException {
		if (symbol == null) {
			throw new ComStockException("Symbol cannot be null");
		}
		if (symbol.getExchange() == null) {
			throw new ComStockException("Exchange for symbol "
					+ symbol.getSymbol() + " cannot be null");
		}
		if (listener == null) {
			throw new ComStockException("Listener cannot be null");
		}

		if (session_.getDebugLevel() >= 10) {
			GlobalSystem.getLogFacility().debug().write(
					new Object[] { "Subscribing to ", symbol });
		}

		// Held while the subscription is sent, so two first subscribers to one symbol cannot both
		// send a request.
		synchronized (listenerMap_) {
			if (depth) {
				synchronized (depthSymbolSet_) {
					depthSymbolSet_.add(symbol);
				}
			}
			List listenerList = (List) listenerMap_.get(symbol);
			if ((listenerList != null) && (listenerList.size() >= 1)) {
				// return listener full symbol data snap and add a listener
				listener.update(((CTFQuote) listenerList.get(0)).getFields());
				listenerList.add(listener);
			} else {
				// we don't have listeners for this symbol - create new list
				listenerList = new ArrayList();
				listenerList
						.add(new CTFQuote(symbol)); // for map of fields and data snap
				listenerList.add(listener);
				listenerMap_.put(symbol, listenerList);

				sendSubscription(symbol, depth);
			}
		}
	}

	/**
	 * @see com.zalrizo.util.comstock.IDynamicQuoteService#unsubscribe(Symbol,
	 *      QuoteListener)
	 */
	@Override
	public void unsubscribe(Symbol symbol, QuoteListener listener)
			throws ComStockException {
		if (symbol == null) {
			throw new ComStockException("Symbol cannot be null");
		}
		if (listener == null) {
			throw new ComStockException("Listener cannot be null");
		}

		if (session_.getDebugLevel() >= 10) {
			GlobalSystem.getLogFacility().debug().write(
					new Object[] { "Unsubscribing from ", symbol });
		}

		// remove listener from array
		boolean sendRequest = false;
		synchronized (listenerMap_) {
			synchronized (depthSymbolSet_) {
				// The depth mark is removed on any unsubscribe, even if other listeners for the
				// symbol remain.
				depthSymbolSet_.remove(symbol);
			}
			List listenerList = (List) listenerMap_.get(symbol);
			if (listenerList != null && listenerList.size() > 0) {
				listenerList.remove(listener);
				// A size of 1 means only the CTFQuote is left. The list is emptied but stays in
				// the map, so a later subscribe sees size 0 and sends a new subscription.
				if (listenerList.size() == 1) {
					// last listener was unsubscribed - clear symbol list
					// and send unsubscription request.
					sendRequest = true;
					listenerList.clear();
				}
			}
		}

		// if all listeners for the same symbol were unsubscribed send
		// unsubscription message
		if (sendRequest) {
			// Connection types 2, 3 and 4 send the same unsubscribe. Any other type sends nothing.
			int connectionType = session_.getConfigProvider().getType();
			if (ComStockConfigProvider.TYPE_CTF == connectionType) {
				CTFMessage msg = CTFMessageFactory.createUnsubscribe(session_
						.getNextQueryTag(), symbol.getSymbol(), symbol
						.getExchange().getProviderId());
				if (session_.getDebugLevel() >= 20) {
					GlobalSystem.getLogFacility().debug().write(
							new Object[] { "Sending Unsubscribe: ", msg });
				}
				session_.processMessage(msg, session_
						.getCurrentSessionSequenceNumber());
			} else if (ComStockConfigProvider.TYPE_CTF_XS == connectionType
					|| ComStockConfigProvider.TYPE_CTF_XS_PS == connectionType) {
				CTFMessage msg = CTFMessageFactory.createUnsubscribe(session_
						.getNextQueryTag(), symbol.getSymbol(), symbol
						.getExchange().getProviderId());
				if (session_.getDebugLevel() >= 20) {
					GlobalSystem.getLogFacility().debug().write(
							new Object[] { "Sending Unsubscribe: ", msg });
				}
				session_.processMessage(msg, session_
						.getCurrentSessionSequenceNumber());
			}
			// A subscribe made once the lock was released may have sent its request before this
			// unsubscribe, so it is sent again if the symbol has listeners now.
			synchronized (listenerMap_) {
				List listenerList = (List) listenerMap_.get(symbol);
				if (listenerList != null && listenerList.size() > 1) {
					synchronized (depthSymbolSet_) {
						sendSubscription(symbol, depthSymbolSet_.contains(symbol));
					}
				}
			}
		}
	}

	/**
	 * @see com.zalrizo.util.comstock.IDynamicQuoteService#reinitialize()
	 */
	@Override
	public void reinitialize() throws ComStockException {
		// The message listener is removed and added again before resubscribing, so it is
		// registered once.
		uninitialize();
		initialize();

		synchronized (listenerMap_) {
			synchronized (depthSymbolSet_) {
				// resubscribe to all symbols
				Iterator iter = listenerMap_.keySet().iterator();
				while (iter != null && iter.hasNext()) {
					Symbol symbol = (Symbol) iter.next();
					sendSubscription(symbol, depthSymbolSet_.contains(symbol));
				}
			}
		}
	}

	/**
	 * Send subscription request to COMSTOCK for one symbol.
	 * 
	 * @param symbol
	 *            symbol to subscribe
	 * @param depth
	 *            is authorized for market depth
	 * 
	 * @exception ComStockException
	 */
	private void sendSubscription(Symbol symbol, boolean depth)
			throws ComStockException {
		CTFMessage msg = null;
		// Types 2 and 3 use one combined snap-and-subscribe request. Type 4 subscribes and then
		// queries a snap separately. Other types send nothing. A depth subscription then also
		// queries the depth, whose replies reach the listeners as the snap's do.
		int connectionType = session_.getConfigProvider().getType();
		if (ComStockConfigProvider.TYPE_CTF_XS == connectionType
				|| ComStockConfigProvider.TYPE_CTF == connectionType) {
			msg = CTFMessageFactory.createQuerySnapAndSubscribe(session_
					.getNextQueryTag(), symbol.getSymbol(), symbol
					.getExchange().getProviderId());
			if (session_.getDebugLevel() >= 20) {
				GlobalSystem.getLogFacility().debug().write(
						new Object[] { "Sending Subscribe: ", msg });
			}
			session_.sendMessage(msg, session_.getCurrentSessionSequenceNumber());
		} else if (ComStockConfigProvider.TYPE_CTF_XS_PS == connectionType) {
			msg = CTFMessageFactory.createSubscribe(session_
					.getNextQueryTag(), symbol.getSymbol(), symbol
					.getExchange().getProviderId());
			if (session_.getDebugLevel() >= 20) {
				GlobalSystem.getLogFacility().debug().write(
						new Object[] { "Sending Subscribe: ", msg });
			}
			session_.sendMessage(msg, session_.getCurrentSessionSequenceNumber());

			msg = CTFMessageFactory.createQuerySnap(session_
					.getNextQueryTag(), symbol.getSymbol(), symbol
					.getExchange().getProviderId());
			if (session_.getDebugLevel() >= 20) {
				GlobalSystem.getLogFacility().debug().write(
						new Object[] { "Sending QuerySnap: ", msg });
			}
			session_.sendMessage(msg, session_.getCurrentSessionSequenceNumber());
		}
		if (depth && msg != null) {
			msg = CTFMessageFactory.createQueryDepth(session_
					.getNextQueryTag(), symbol.getSymbol(), symbol
					.getExchange().getProviderId());
			if (session_.getDebugLevel() >= 20) {
				GlobalSystem.getLogFacility().debug().write(
						new Object[] { "Sending QueryDepth: ", msg });
			}
			session_.sendMessage(msg, session_.getCurrentSessionSequenceNumber());
		}
	}

	/**
	 * Initialize connection.
	 * 
	 * @exception ComStockException
	 */
	@Override
	public void initialize() throws ComStockException {
		session_.addCspQuoteListener(messageTranslator_);

		int connectionType = session_.getConfigProvider().getType();
		// Type 4 skips the select-output request; types 2 and 3 send it before asking for
		// available tokens.
		if (ComStockConfigProvider.TYPE_CTF == connectionType) {
			// this method must be called only when new connection
			// was established and old one was destroyed
			long sessionSeqNumber = session_.getCurrentSessionSequenceNumber();

			// set output
			session_.processMessage(CTFMessageFactory.createSelectOutput(
					session_.getNextQueryTag(), session_.getConfigProvider()
							.getOutput()), sessionSeqNumber);

			// get the list of available symbols and exchanges
			session_.processMessage(CTFMessageFactory
					.createSelectAvailableTokens(session_.getNextQueryTag()),
					sessionSeqNumber);
		} else if (ComStockConfigProvider.TYPE_CTF_XS == connectionType) {
			long sessionSeqNumber = session_.getCurrentSessionSequenceNumber();

			// set output
			session_.processMessage(CTFMessageFactory.createSelectOutput(
					session_.getNextQueryTag(), session_.getConfigProvider()
							.getOutput()), sessionSeqNumber);

			// get the list of available symbols and exchanges
			session_.processMessage(CTFMessageFactory
					.createSelectAvailableTokens(session_.getNextQueryTag()),
					sessionSeqNumber);
		} else if (ComStockConfigProvider.TYPE_CTF_XS_PS == connectionType) {
			long sessionSeqNumber = session_.getCurrentSessionSequenceNumber();

			// get the list of available symbols and exchanges
			session_.processMessage(CTFMessageFactory
					.createSelectAvailableTokens(session_.getNextQueryTag()),
					sessionSeqNumber);
		}
	}

	/**
	 * Uninitialize connection.
	 * 
	 * @exception ComStockException
	 */
	@Override
	public void uninitialize() throws ComStockException {
		session_.removeCspQuoteListener(messageTranslator_);
	}

	/**
	 * Makes snap query for symbol and exchange
	 * 
	 * @param symbol
	 *            symbol to subscribe
	 * @param sessionSequenceNumber
	 * @param depth
	 *            is authorized for market depth
	 */
	protected void getInitialData(Symbol symbol, long sessionSequenceNumber,
			boolean depth) throws ComStockException {
		try {
			CTFMessage query = null;
			if (depth) {
				query = CTFMessageFactory.createQueryDepth(session_
						.getNextQueryTag(), symbol.getSymbol(), symbol
						.getExchange().getProviderId());
				if (session_.getDebugLevel() >= 20) {
					GlobalSystem.getLogFacility().debug().write(
							new Object[] { "Sending QueryDepth: ", query });
				}
			} else {
				query = CTFMessageFactory.createQuerySnap(session_
						.getNextQueryTag(), symbol.getSymbol(), symbol
						.getExchange().getProviderId());
				if (session_.getDebugLevel() >= 20) {
					GlobalSystem.getLogFacility().debug().write(
							new Object[] { "Sending QuerySnap: ", query });
				}
			}
			CTFMessage[] msgs = session_.processMessage(query,
					sessionSequenceNumber);

			// check query status
			if (CTF.isQueryStatusSuccess(msgs[msgs.length - 1], session_
					.getConfigProvider().getType())) {
				if (session_.getDebugLevel() >= 20) {
					GlobalSystem.getLogFacility().debug().write(
							new Object[] { "Successful query for ", symbol });
				}
				for (int i = 0; i < msgs.length; i++) {
					messageTranslator_.onMessage(msgs[i]);
				}
			}
		} catch (ComStockException e) {
			GlobalSystem.getLogFacility().error().write(e);
			throw e;
		}
	}

	/**
	 * Helper class, which receives all messages from connector and sends
	 * translated messages to listeners.
	 */
	protected class MessageProcessor implements IMessageListener {

		/**
		 * Implements onMessage method of IMessageListener
		 */
		@Override
		public void onMessage(IMessage message) {
			CTFMessage msg = (CTFMessage) message;

			// find symbol
			Symbol symbol = null;
			try {
				// Tag 5 is the symbol and tag 4 the exchange id. Any failure here, such as a
				// missing field, leaves symbol null and the message is dropped.
				symbol = new Symbol(msg.getField(CTF.TOKEN_SYMBOL_TICKER)
						.getValue().stringValue(), ExchangeMap.getById(msg
						.getField(CTF.TOKEN_ENUM_SRC_ID).getValue()
						.stringValue()));
			} catch (Throwable e) {
			}
			if (symbol == null) {
				if (session_.getDebugLevel() >= 20) {
					GlobalSystem.getLogFacility().debug().write(
							new Object[] { "Could not get symbol from message: ",
									msg });
				}
				return;
			}

			// transform fields according to CTF description
			IField tmpField = msg.getField(CTF.TOKEN_QUOTE_DATETIME);
			if (tmpField != null) {
				if (msg.isFieldPresent(CTF.TOKEN_ASK_PRICE)
						|| msg.isFieldPresent(CTF.TOKEN_ASK_SIZE)) {
					msg.addField(new CTFField(CTF.TOKEN_CUSTOM_ASK_DATETIME,
							Value.typeUTCTimestamp, tmpField.getValue()
									.longValue()));
				}
				if (msg.isFieldPresent(CTF.TOKEN_BID_PRICE)
						|| msg.isFieldPresent(CTF.TOKEN_BID_SIZE)) {
					msg.addField(new CTFField(CTF.TOKEN_CUSTOM_BID_DATETIME,
							Value.typeUTCTimestamp, tmpField.getValue()
									.longValue()));
				}
			}
			tmpField = msg.getField(CTF.TOKEN_YEST_TRADE_CLOSE);
			if (tmpField != null) {
				// Tag 407 is copied as a double into another reserved tag.
				msg.addField(new CTFField(CTF.TOKEN_CUSTOM_CLOSE_PRICE,
						tmpField.getValue()
								.doubleValue()));
			}

			IField[] fields = msg.getFields();

			// notify all listeners
			synchronized (listenerMap_) {
				List listenerList = (List) listenerMap_.get(symbol);
				if (listenerList != null && listenerList.size() > 0) {
					// The snapshot keeps the latest value of each field for later subscribers.
					CTFQuote quote = (CTFQuote) listenerList.get(0);
					for (int i = 0; i < fields.length; ++i) {
						quote.setField(fields[i]);
					}
					// Starts at 1 to skip the CTFQuote snapshot holder. Listeners run while
					// listenerMap_ is locked, so they must not subscribe or unsubscribe from
					// another thread and wait on it.
					for (int i = 1; i < listenerList.size(); ++i) {
						QuoteListener listener = (QuoteListener) listenerList
								.get(i);
						listener.update(fields);
					}
				}
			}
		}
	}
}
