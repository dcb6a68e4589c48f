/*
 * Describes one exchange of the ICL feed together with the Id used to look it up. Id stores the
 * exchange byte as a two-digit lowercase hex string, plus an optional lowercase sub-code letter.
 * Equality and hashing use that string without regard to case, so Ids built from bytes and from
 * strings can match. ICLExchange returns its Id as the provider id and compares exchanges by Id
 * alone.
 */
package com.zalrizo.util.comstock.icl;

import com.zalrizo.util.comstock.IExchange;

//=====================================================================
public class ICLExchange extends ICLMarket implements IExchange
{
    /**
     * isExchangeId accepts bytes from 0x06 to 0x1F inclusive, so 0x05 and 0x20 are both rejected.
     */
    public static final byte MIN_EXCHANGE_ID = 0x06;
    public static final byte MAX_EXCHANGE_ID = 0x1F;

	protected static final String CFG_CS_ID             = "csId";
	protected static final String CFG_APP_ID            = "appId";
	protected static final String CFG_COUNTRY           = "country";
	protected static final String CFG_VOLUME_MULTIPLIER = "volumeMultiplier";
	protected static final String CFG_DESCRIPTION       = "description";

	protected Id exchangeId_;
	protected String marketCode_;
	protected int volumeMultiplier_;
	protected String country_;

	//----------------------------------------------------------------------
	public ICLExchange( Id exchangeId, String appId, String description, int volumeMultiplier, String country ){
        // The sub-code, which is 0 when the Id has none, is passed to ICLMarket along with the
        // description.
        super( exchangeId.subCode, description );
		exchangeId_ = exchangeId;
		marketCode_ = appId;
        volumeMultiplier_ = volumeMultiplier;
        country_ = country;
	}

	//----------------------------------------------------------------------
	public Object getProviderId(){
		return exchangeId_;
	}

	//----------------------------------------------------------------------
	public String getAppId(){
		return marketCode_;
	}

	//----------------------------------------------------------------------
	public int getVolumeMultiplier(  ){
        return volumeMultiplier_;
	}

	//----------------------------------------------------------------------
	public String getCountry(  ){
		return country_;
	}

	//----------------------------------------------------------------------
	public boolean equals(Object o)
	{
		if ( (o == null) || !(o instanceof ICLExchange)) {
			return false;
		}

		// Description, app id, volume multiplier and country play no part in equality.
		return exchangeId_.equals(  ((ICLExchange)o).exchangeId_);
	}

	//----------------------------------------------------------------------
	public String toString()
	{
		return "ICLExchange ["+exchangeId_.hexId+"]";
	}

	public static boolean isExchangeId( byte id ) {
	    return id >= MIN_EXCHANGE_ID && id <= MAX_EXCHANGE_ID;
	}

	//----------------------------------------------------------------------
	public static class Id {
		private String hexId;
		private byte subCode;
        private byte code;

		//----------------------------------------------------------------------
	    public Id( byte code ){
			// Example: code 0x0B gives "0b", since Character.forDigit yields lowercase letters.
			hexId = new String ( new char[] { Character.forDigit( ( code >> 4 ) & 0x0F, 16 ),
												Character.forDigit( code   & 0x0F, 16 ) }
								);
			this.code = code;
			subCode = 0;
		}

		//----------------------------------------------------------------------
	    public Id( byte code, byte subCode ){
			// The sub-code is appended as a raw character, e.g. (0x0B, 'a') gives "0ba".
			hexId = new String ( new char[] { Character.forDigit( ( code >> 4 ) & 0x0F, 16 ),
												Character.forDigit( code   & 0x0F, 16 ),
												(char)subCode }
								);
			this.code = code;
			this.subCode = subCode;
		}

		/**
		 * Create from exchange id in comstock string format.
		 */
		//----------------------------------------------------------------------
		public Id( String exchId ) {
			hexId = exchId;

			char lastSymbol = exchId.charAt( exchId.length(  ) - 1 );

			// A lowercase last character marks a sub-code: "0ba" parses "0b" as 11 with sub-code
			// 'a', while "1F" is parsed whole as 31 with sub-code 0. If parsing fails, hexId
			// becomes null and hashCode returns -1.
			if( Character.isLowerCase( lastSymbol ) ) {
				try {
					code = (byte)Integer.parseInt( exchId.substring( 0, exchId.length(  ) - 1 ), 16 );
					subCode = (byte)lastSymbol;
				} catch( NumberFormatException ex ) {
					hexId = null;
				}
			} else {
				try {
					code = (byte)Integer.parseInt( exchId, 16 );
					subCode = 0;
				} catch( NumberFormatException ex ) {
					hexId = null;
				}
			}
		}

		//----------------------------------------------------------------------
		public int getId(  ) {
			// The signed byte is widened to int, so codes up to 0x7F come back unchanged.
			return code;
		}

		//----------------------------------------------------------------------
	    public String getStringId(){
			return hexId;
		}

		//----------------------------------------------------------------------
		public boolean equals(Object o){
			if ( (o == null) || !(o instanceof Id) ){
				return false;
			}

			// Case is ignored, so "0B" and "0b" are equal.
			return hexId.equalsIgnoreCase( ((Id)o).hexId );
		}

		//----------------------------------------------------------------------
		public int hashCode(){
			return hexId == null ? -1 : hexId.toLowerCase(  ).hashCode(  );
		}

		//----------------------------------------------------------------------
		public String toString(){
			return hexId;
		}
	}
}
