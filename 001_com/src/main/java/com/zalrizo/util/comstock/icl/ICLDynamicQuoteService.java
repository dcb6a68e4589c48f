/*
 * Tracks quote subscriptions for ICL symbols and turns streamed quote messages into field updates
 * for listeners. Each symbol maps in observerMap_ to a list whose slot 0 is a cached ICLQuote and
 * whose later slots are QuoteListeners. subscribe and reinitialize call getInitialData, which
 * requests symbol data, replays the cached fields to listeners and adds the symbol to the session
 * wishlist. initialize configures the feed step by step and only then registers MessageProcessor
 * with the session. MessageProcessor parses the exchange, the symbol and the field tokens of each
 * message and hands the tokens to BateCodeProcessor. Two optional system properties turn on debug
 * tracing to standard output and to a file opened for appending.
 */
package com.zalrizo.util.comstock.icl;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.comstock.ComStockException;
import com.zalrizo.util.comstock.ComStockSystem;
import com.zalrizo.util.comstock.ExchangeMap;
import com.zalrizo.util.comstock.IDynamicQuoteService;
import com.zalrizo.util.comstock.IExchange;
import com.zalrizo.util.comstock.IField;
import com.zalrizo.util.comstock.IFieldProvider;
import com.zalrizo.util.comstock.IMessage;
import com.zalrizo.util.comstock.IMessageListener;
import com.zalrizo.util.comstock.QuoteListener;
import com.zalrizo.util.comstock.Symbol;
import com.zalrizo.util.comstock.ddf.BateCodeProcessor;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ICLDynamicQuoteService implements IDynamicQuoteService
{
	protected ICLSession session_;
	protected MessageProcessor messageTranslator_;
	protected BateCodeProcessor bateCodeProcessor_;
	/**
	 * Keys are Symbols and values are CopyOnWriteArrayLists with the cached ICLQuote at index 0
	 * and listeners from index 1, so every listener loop starts at 1 and a list of size 1 has no
	 * listener left.
	 */
	protected Map observerMap_ = new ConcurrentHashMap();
    /**
     * Set by initialize from the generic data service; while false, getInitialData does not fetch
     * the 30-day average volume field.
     */
    private boolean thirtyDayVolAuthorized = false;
    /**
     * Stays null unless the comstockDebugFile property names a file that could be opened; when it
     * is set and no debug symbol is given, every symbol is traced.
     */
    private FileWriter debugWriter;
    /**
     * Compared only with Symbol.getSymbol(), so the exchange plays no part in choosing what to
     * trace.
     */
    private String debugSymbol;
    private static final String DEBUG_SYMBOL_PROPERTY = "comstockDebugSymbol";
    private static final String DEBUG_FILE_PROPERTY = "comstockDebugFile";

	/**
	 * A formatter and a reusable Date shared by all debug traces; tempDate_ is set to the current
	 * time before each format call.
	 */
	protected SimpleDateFormat tradeTimeFormat_;
	protected Date tempDate_;

	//----------------------------------------------------------------------
	public ICLDynamicQuoteService( ICLSession session ) 
	{		
        super(  );
		session_ = session;		
		bateCodeProcessor_ = new BateCodeProcessor(  );
		messageTranslator_ = new MessageProcessor();

		tradeTimeFormat_ = new SimpleDateFormat( "h:mm:ss.SSS a z MM-dd-yyyy" );
		tradeTimeFormat_.setTimeZone( GlobalSystem.getLocalTimeZone() );

		tempDate_ = new Date( 0 );
        debugSymbol = System.getProperties(  ).getProperty( DEBUG_SYMBOL_PROPERTY, null );

        // The file is opened in append mode, so earlier traces are kept; an IOException is only
        // logged and leaves debugWriter null, which turns file output off.
        try {
            String debugFile = System.getProperties(  ).getProperty( DEBUG_FILE_PROPERTY, null );

            if( null != debugFile ) {
                debugWriter = new FileWriter( debugFile, true );
            }
        } catch( IOException ex ) {
            GlobalSystem.getLogFacility(  ).error(  ).write( ex );
        }
	}

	//----------------------------------------------------------------------
	public void subscribeDepth( Symbol symbol, QuoteListener observer ) throws ComStockException
	{
		// Depth subscriptions fail on every call for this service.
		throw new ComStockException( "SubscribeDepth is not implemented for ICL" );
	}

	//----------------------------------------------------------------------
	public void subscribe(Symbol symbol, QuoteListener observer) throws ComStockException 
	{
		if (symbol == null) {
			throw new ComStockException("Symbol cannot be null");
		}
		if (symbol.getExchange() == null) {
			throw new ComStockException("Exchange for symbol " + symbol.getSymbol() + " cannot be null");
		}
		if( observer == null ) {
			throw new ComStockException("Observer cannot be null");
		}

        // A trace is written for the configured symbol, or for every symbol when only a debug file
        // is configured; it goes to standard output and, when a file is open, also to the file
        // with CRLF appended.
        if( symbol.getSymbol(  ).equals( debugSymbol ) || ( null == debugSymbol && null != debugWriter ) ) {
            try {
				tempDate_.setTime( System.currentTimeMillis(  ) );
				StringBuffer buf = new StringBuffer();
				buf.append( tradeTimeFormat_.format( tempDate_ ) );
				buf.append( ", Subscribe for " );
				buf.append( symbol );
				System.out.println( buf );
                if( null != debugWriter ) {
                    buf.append( "\r\n" );
                    debugWriter.write( buf.toString(  ) );
                    debugWriter.flush(  );
                }
			} catch( IOException ex ) {
				GlobalSystem.getLogFacility().error().write( ex );
			}
		}

        // Holding the map lock makes the check-then-create of the list atomic, so two concurrent
        // subscribes for a new symbol share one cached quote.
        synchronized( observerMap_ ){
			List observersList = ( List )observerMap_.get( symbol );
			if( observersList == null ){
				observersList = new CopyOnWriteArrayList();
				// Slot 0 is the cached quote that later messages update and that getInitialData
				// replays to listeners.
				observersList.add(new ICLQuote(symbol));
				observerMap_.put( symbol, observersList );
			}

			observersList.add( observer );
			// This runs on every subscribe, not only the first one, so listeners already on the
			// symbol get the cached fields again and the symbol is sent to the wishlist again.
			getInitialData( symbol, session_.getCurrentSessionSequenceNumber(  ) );
		}
	}

	//----------------------------------------------------------------------
	public void unsubscribe( Symbol symbol, QuoteListener observer ) throws ComStockException
	{
		if( symbol == null )
		{
			throw new ComStockException( "Symbol cannot be null" );
		}
		if (observer == null) {
			throw new ComStockException("Observer cannot be null");
		}

        if( symbol.getSymbol(  ).equals( debugSymbol ) || ( null == debugSymbol && null != debugWriter ) ) {
            try {
				tempDate_.setTime( System.currentTimeMillis(  ) );
				StringBuffer buf = new StringBuffer();
				buf.append( tradeTimeFormat_.format( tempDate_ ) );
				buf.append( ", Unsubscribe from " );
				buf.append( symbol );
				System.out.println( buf );
                if( null != debugWriter ) {
                    buf.append( "\r\n" );
                    debugWriter.write( buf.toString(  ) );
                    debugWriter.flush(  );
                }
			} catch( IOException ex ) {
				GlobalSystem.getLogFacility().error().write( ex );
			}
		}

		long sn = session_.getCurrentSessionSequenceNumber();

		// The delete request is sent only when no listener remains. The map entry and
		// its cached quote stay even when no listener is left.
		synchronized (observerMap_) {
			List observersList = (List) observerMap_.get(symbol);
			if (observersList != null) {
				observersList.remove(observer);
			}
			// A missing list also sends the delete request, so unsubscribing a symbol that was
			// never subscribed still reaches the session.
			if (observersList == null || observersList.size() <= 1) {
				session_.processMessage(ICLMessageFactory.createDelSymWL( symbol.getSymbol(),
										((ICLExchange.Id)symbol.getExchange().getProviderId()).getStringId()), sn);
			}
		}
	}

	//----------------------------------------------------------------------
	public void reinitialize() throws ComStockException
	{
		// Removing the listener first means only one MessageProcessor registration remains after
		// initialize adds it again.
		uninitialize();
		initialize();

		// Because unsubscribe leaves map entries in place, symbols with no listener left are also
		// requested and put back on the wishlist here.
		synchronized( observerMap_ ) {
			long sn = session_.getCurrentSessionSequenceNumber();
			Iterator itr = observerMap_.keySet().iterator();
			while( itr != null && itr.hasNext() ) {
				getInitialData((Symbol)itr.next(), sn);
			}
		}

	}

	//----------------------------------------------------------------------
	public void initialize() throws ComStockException
	{
		// All setup requests share the one sequence number read here.
		long sn = session_.getCurrentSessionSequenceNumber();

		// Sets the DDF message filter
		ICLMessage request = ICLMessageFactory.createSetDDFFilter();
		ICLMessage status = session_.processMessage( request, sn );
		// A reply is accepted when its text from offset 1 matches a slice of the request text; a
		// null reply or a mismatch aborts setup before the message listener is registered.
		if( status == null || !status.getStringData().regionMatches(1, request.getStringData(), 8, 6) ) {
			throw new ComStockException( "Error executing "+ICL.createSetDDFFilter() + " command" );
		}

		// Turns on the digital DDF messages
		request = ICLMessageFactory.createSetDDFDigital();
		status = session_.processMessage( request, sn );
		if( status == null || !status.getStringData().regionMatches(1, request.getStringData(), 8, 7) ) {
			throw new ComStockException( "Error executing "+ICL.createSetDDFDigital() + " command" );
		}

		// Turns on the extended DDF messages
		request = ICLMessageFactory.createSetDDFExtended();
		status = session_.processMessage( request, sn );
		if( status == null || !status.getStringData().regionMatches(1, request.getStringData(), 8, 8) ) {
			throw new ComStockException( "Error executing "+ICL.createSetDDFExtended() + " command" );
		}

		// Erases any symbols from the wishlist
		request = ICLMessageFactory.createClearExWl();
		status = session_.processMessage( request, sn );
		if( status == null || !status.getStringData().regionMatches(1, request.getStringData(), 11, 1) ) {
			throw new ComStockException( "Error executing "+ICL.createClearExWl() + " command" );
		}

		// Initializes the wishlist
		request = ICLMessageFactory.createInitExWl();
		status = session_.processMessage( request, sn );
		int i = 0;

		// If the first reply is not the completion reply, more replies are read with a null
		// request: the checks with i = 0, 1 and 2 read again, and a mismatch with i = 3 throws.
		while( status == null || !status.getStringData().regionMatches( 1, ICL.createInitExWlDone(), 10, 4 ) ) {
			if( i > 2 ) {
				throw new ComStockException( "Error executing "+ICL.createInitExWl() + " command" );
			}

			status = session_.processMessage( (ICLMessage)null, sn );
			i++;
		}

		// turn ddf on after the exwl was inited
		request = ICLMessageFactory.createSetDDFOn();
		status = session_.processMessage( request, sn );
		if( status == null || !status.getStringData().regionMatches(1, request.getStringData(), 8, 2) ) {
			throw new ComStockException( "Error executing "+ICL.createSetDDFOn() + " command" );
		}

		// The flag is read again on each initialize, including the one run by reinitialize.
		thirtyDayVolAuthorized = ComStockSystem.getInstance().getGenericDataService().is30DayAvgVolAuthorized();

		if( !thirtyDayVolAuthorized ) {
			GlobalSystem.getLogFacility().warning().write("30DayAvVolume field (0501) isn't authorized.");
		}

		// Registering last means quote messages are parsed only after every setup step above has
		// succeeded.
		session_.addCspQuoteListener( messageTranslator_ );
	}

	//----------------------------------------------------------------------
	public void uninitialize() throws ComStockException
	{
		// Only the message listener is detached; subscriptions and cached quotes in observerMap_
		// stay.
		session_.removeCspQuoteListener( messageTranslator_ );
	}

	//----------------------------------------------------------------------
	protected void getInitialData(Symbol symbol, long sn) throws ComStockException
	{
		// Any failure, including a provider id that is not an ICLExchange.Id, is logged and
		// swallowed, so callers never get an exception from this method.
		try {
			session_.processMessage(ICLMessageFactory.createGetSymD(symbol.getSymbol(),
									 ((ICLExchange.Id)symbol.getExchange().getProviderId()).getStringId()), sn );

			// Read without taking the lock itself; subscribe and reinitialize already hold it when
			// they call here.
			List observers = ( List )observerMap_.get( symbol );

			if( observers != null ) {
				ICLQuote cachedQuote = (ICLQuote)observers.get( 0 );

                if( thirtyDayVolAuthorized ){
                    ICLField volField = (ICLField)ComStockSystem.getInstance().getGenericDataService().getGenericSymbolData( symbol, new int[]{ICL.F30_D_AV_VOL} ).get( ICL.F30_D_AV_VOL );

					if( volField != null ) {
						// The service value is scaled by 1000 before it is cached, e.g. 2345
						// becomes 2345000.
						volField.setValue( volField.integerValue() * 1000 );
                        cachedQuote.setField( volField );
					}
				}

				// Each listener gets the full cached field set, not just the fields changed by the
				// last message.
				for( int i = 1; i < observers.size(  ); i++ ) {
					( ( QuoteListener )observers.get( i ) ).update( cachedQuote.getFields(  ) );
				}
			}

			session_.processMessage(ICLMessageFactory.createAddSymWL(symbol.getSymbol(),
									 ((ICLExchange.Id)symbol.getExchange().getProviderId()).getStringId()), sn);

		} catch ( Throwable t ) {
			GlobalSystem.getLogFacility().error().write(t);
		}
	}

	//----------------------------------------------------------------------
    protected static class BateTokenizer
	{
		// The quote string that is being tokenized
		private byte[] data;
		private String text;

		// Current Location in byte array
		private int position;
		private int end;

		public boolean hasMoreElements()
		{
			return position < end;
		}

		/**
		 * pos is where the fields begin; a trailing ETX byte is left out of the last token, e.g.
		 * length 10 with data[9] == 3 gives end 9.
		 */
		public void init(byte[] nullTerminatedData, String byteTranslatedData, int pos, int length)
		{
			data = nullTerminatedData;
			text = byteTranslatedData;
			position = pos;

			//quote data is usually terminated with an ETX (3)
			if (data[length-1] == 3)
                end = length - 1 ;
			else
				end = length;
		}

		/**
		 * Example: with the bytes "b12c3" from the current position, the first call returns "b12"
		 * and the next returns "c3".
		 */
		public String nextToken()
		{
			int start = position;

			while ((Character.isLowerCase((char)data[position])) || (data[position] == 0x7f))
				position++;
			while ((position)<end  && !((Character.isLowerCase((char)data[position])) || (data[position] == 0x7f)))
				position++;

			return text.substring(start, position);
		}
	}

	//----------------------------------------------------------------------
	protected class MessageProcessor
		implements IMessageListener
	{
		//----------------------------------------------------------------------
		public void onMessage(IMessage message)
		{
			//this is the data that comes back
			byte[] data = ((ICLMessage)message).getData();

			int i = 0;
			int len = data.length;
			int tokenStart = 0;
			ICLExchange.Id exchangeId;
			IExchange exchange;

			//lets get the exchange - split exchange and subsys id if there is one
			if( Character.isLowerCase( ( char )data[ i + 1 ] ) ){
				//exchange and subsys id
				exchangeId = new ICLExchange.Id( data[ i ], data[ i + 1 ] );
				exchange = ExchangeMap.getById( exchangeId );
				if( exchange == null ) {
					exchangeId = new ICLExchange.Id( data[ i ] );
					exchange = ExchangeMap.getById( exchangeId );
					if( exchange == null ) {
						// An exchange that cannot be found drops the whole message.
						GlobalSystem.getLogFacility().error().write( new Object[]{ "Invalid exchange code ", Integer.toHexString( data[ i ] ), ", ignoring quote message..." } );
						return;
					}
				}
				i++;
			} else {
				//exchange id only
				exchangeId = new ICLExchange.Id( data[ i ] );
				exchange = ExchangeMap.getById( exchangeId );
				if( exchange == null ) {
					GlobalSystem.getLogFacility().error().write( new Object[]{ "Invalid exchange code ", Integer.toHexString( data[ i ] ), ", ignoring quote message..." } );
					return;
				}
			}
			i++;

			// The byte after the exchange code always starts the symbol and skips the lowercase
			// test; the scan then stops at the first lowercase or 0x7F byte, which begins the
			// first field, e.g. "IBMb12" gives the symbol "IBM".
			tokenStart = i++;

			//get the symbol
			while ( (i < len) && !((Character.isLowerCase((char)data[i])) || (data[i] == 0x7f)))
				i++;

			//construct the symbol
			byte[] symbol = new byte[i - tokenStart];
			for (int j = 0, pos = tokenStart; pos < i; pos++, j++)
				symbol[j] = data[pos];

			Symbol symbolId = new Symbol( new String( symbol ), exchange );

			if( symbolId.getSymbol(  ).equals( debugSymbol ) || ( null == debugSymbol && null != debugWriter ) ) {
					try {
        				tempDate_.setTime( System.currentTimeMillis(  ) );
						StringBuffer buf = new StringBuffer();
        				buf.append( tradeTimeFormat_.format( tempDate_ ) );
        				buf.append( ", " );
        				buf.append( exchange );
        				buf.append( ", " );
        				buf.append( exchangeId );
        				buf.append( ", MSG--->" );
        				buf.append( ( ( ICLMessage )message ).getStringData(  ) );
						System.out.println( buf );
                        if( null != debugWriter ) {
                            buf.append( "\r\n" );
                            debugWriter.write( buf.toString(  ) );
                            debugWriter.flush(  );
                        }
					} catch( IOException ex ) {
						GlobalSystem.getLogFacility().error().write( ex );
					}
			}

			// The map and its lists are concurrent, so they are read and copied without the
			// observerMap_ lock, which subscribe holds while it waits for replies read by this thread.
			List observers = ( List )observerMap_.get( symbolId );
			if( observers != null ) {
				// The copy fixes the listener set for this message; a listener added meanwhile
				// gets its first data from getInitialData.
				observers = new ArrayList( observers );
			}

			if( observers == null ) {
	            // This trace depends on neither property matching the symbol: it runs whenever
	            // either property is set.
	            if( null != debugSymbol || null != debugWriter ) {
	                try {
	    				tempDate_.setTime( System.currentTimeMillis(  ) );
	    				StringBuffer buf = new StringBuffer();
	    				buf.append( tradeTimeFormat_.format( tempDate_ ) );
	    				buf.append( ", empty observer list for " );
	    				buf.append( symbolId );
						System.out.println( buf );
	                    if( null != debugWriter ) {
	                        buf.append( "\r\n" );
	                        debugWriter.write( buf.toString(  ) );
	                        debugWriter.flush(  );
                    }
	    			} catch( IOException ex ) {
	    				GlobalSystem.getLogFacility().error().write( ex );
	    			}
                }
				return;
			}

			// The cached quote is what checkPriceFormat stamps with the divisor and what
			// BateCodeProcessor updates.
			ICLQuote quote = ( ICLQuote )observers.get( 0 );

			checkPriceFormat( data, quote );

			//split the rest of the message into field tokens
			BateTokenizer fields = new BateTokenizer();
			// Tokens start at i, the first byte after the symbol; text is decoded from the same
			// bytes, so substring offsets line up with byte offsets.
			fields.init(data, new String(data, 0, len), i, len);
			// create a map to store fields
			IntToObjectHashMap fieldMap = new IntToObjectHashMap();

			//iterate through the fields
			while (fields.hasMoreElements())
			{
				String token = fields.nextToken();

                if( symbolId.getSymbol(  ).equals( debugSymbol ) || ( null == debugSymbol && null != debugWriter ) ) {
                    try {
                        StringBuffer buf = new StringBuffer();
                        buf.append( "NextToken--->" );
                        buf.append( token );
						System.out.println( buf );
                        if( null != debugWriter ) {
                            buf.append( "\r\n" );
                            debugWriter.write( buf.toString(  ) );
                            debugWriter.flush(  );
                        }
					} catch( IOException ex ) {
						GlobalSystem.getLogFacility().error().write( ex );
					}
				}

				try {
				    // A token that fails is logged, along with the full message when tracing
				    // applies, and skipped; the tokens after it are still processed.
				    bateCodeProcessor_.process( token, quote, fieldMap, exchange );
				} catch( Throwable t ) {
					if( symbolId.getSymbol(  ).equals( debugSymbol ) || ( null == debugSymbol && null != debugWriter ) ) {
					    StringBuffer buf = new StringBuffer();
					    buf.append( "Token--->" );
					    buf.append( token );
					    buf.append( ", Msg-->" );
					    buf.append( ( ( ICLMessage )message ).getStringData(  ) );
						GlobalSystem.getLogFacility().error().write( buf );

		                if( null != debugWriter ) {
			    			try {
	    		                buf.append( "\r\n" );
	    		                debugWriter.write( buf.toString(  ) );
	    		                debugWriter.flush(  );
			    			} catch( IOException ex ) {
			    				GlobalSystem.getLogFacility().error().write( ex );
			    			}
		                }
					}

                    GlobalSystem.getLogFacility()
								.error().write( t );
				}
			}

            try {
                // finish runs once after all tokens, even when some failed, and before fieldMap is
                // turned into the array.
                bateCodeProcessor_.finish( quote, fieldMap, exchange );
            } catch ( Throwable t ) {
                GlobalSystem.getLogFacility().error().write( t );
            }

            // Listeners get only the fields gathered in fieldMap for this message, not the whole
            // cached quote.
            IField [] fields_arr = (IField[])fieldMap.values(  ).toArray(  new IField[fieldMap.size(  )] );

            for( int obsI = 1; obsI < observers.size(  ); obsI++ ){
                ( (QuoteListener)observers.get( obsI ) ).update( fields_arr );
            }
		}

		//---------------------------------------------------
		protected void checkPriceFormat( byte[] data, IFieldProvider quote ) {
			// The divisor field is set on the cached quote for every message, and is -1 when
			// neither form of price format is found.
			int priceFormat = -1;

			//first look for 'f<number><any letter or end of message>' for price format
			for( int i = 0; i < ( data.length - 1 ); i++ ) {
				if( ( data[ i ] == ( byte )'f' ) && ( ( i + 2 ) >= data.length || ( Character.isLetter( ( char )data[ i + 2 ] ) ) ) ) {
					priceFormat = data[ i + 1 ] - '0';
				}
			}

			//if it wasnt found here, take it from an 'f71,' token, offset by 9
			if( priceFormat < 0 ) {
				String str = new String( data );
				int idx = str.indexOf( "f71," );
				if( idx != -1 ) {
					priceFormat = 9 + ( str.charAt( idx + 4 ) - '0' );
				}
			}

			quote.setField( new ICLField( ICL.DIVISOR_IND, priceFormat ));
		}

	}
}
