package com.zalrizo.util.comstock.ctf;

import com.zalrizo.util.comstock.IExchange;

/**
 * Implementation  of IExchange object by CTF protocol.
 */
public class CTFExchange implements IExchange {
	
	/**
	 * Configuration parameter name for exchange CS ID. 
	 */
	public static final String CFG_CS_ID = "csId";
	
	/**
	 * Configuration parameter name for exchange appId. 
	 */
	public static final String CFG_APP_ID = "appId";

	/**
	 * Configuration parameter name for country name. 
	 */
	public static final String CFG_COUNTRY = "country";
	
	/** Provider exchange ID */
	protected Object exchangeId_;
	
	/** TMS exchange */
	protected String appCode_;
	
	/** Country name */
	protected String country_;
	
	/**
	 * Constructs exchange object. 
	 * @param exchangeId ID of the exchange assigned by provider.
	 * @param appCode TMS code of the exchange.
	 * @param country Country full name.
	 */
	public CTFExchange(Object exchangeId, String appCode, String country) {
		// exchangeId is the only value used by equals() and is dereferenced there, so it should
		// not be null.
		exchangeId_ = exchangeId;
		appCode_ = appCode;
		country_ = country;
	}
	
	/**
	 * @see com.zalrizo.util.comstock.IExchange#getProviderId()
	 */
	@Override
	public Object getProviderId() {
		return exchangeId_;
	}
	
	/**
	 * @see com.zalrizo.util.comstock.IExchange#getAppId()
	 */
	@Override
	public String getAppId() {
		return appCode_;
	}
	
	/**
	 * @see com.zalrizo.util.comstock.IExchange#getCountry()
	 */
	@Override
	public String getCountry() {
		return country_;
	}
	
	/**
	 * Override Object#equals method to allow exchange matches exchange
	 * data in other exchange object.
	 * @param o Exchange object to be compared.
	 * @return true if exchanges have the same provider ID.
	 */
	@Override
	public boolean equals(Object o) {
		// Two exchanges are equal when their provider IDs are equal; appCode and country are
		// ignored.
		if (o!=null && o instanceof CTFExchange) {
			return exchangeId_.equals(((CTFExchange)o).exchangeId_);
		}
		return false; 
	}

	/**
	 * Override Object#hashCode method to be consistent with equals.
	 * @return hash code of the provider ID.
	 */
	@Override
	public int hashCode() {
		return exchangeId_ == null ? 0 : exchangeId_.hashCode();
	}

	/**
	 * Creates string representation of exchange object.
	 * @return string representation of exchange object.
	 */
	@Override
	public String toString() {
		return "CTFExchange [provider ID="+exchangeId_+", TMS exchange="+appCode_+", country="+country_+"]";		
	}
}
