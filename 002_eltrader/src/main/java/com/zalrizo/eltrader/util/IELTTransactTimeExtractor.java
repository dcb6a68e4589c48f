/*
 * Declares how a transaction time is taken from a message and supplies a shared INSTANCE. That
 * instance delegates to an implementation named by a system property, defaulting to the
 * closest-to-exchange-time extractor.
 */
package com.zalrizo.eltrader.util;

import com.zalrizo.eltrader.message.IELTMessage;
import com.zalrizo.util.UtilityFunctions;

public interface IELTTransactTimeExtractor {
    long getTransactTime(IELTMessage message);

    static String PROPERTY_NAME = IELTTransactTimeExtractor.class.getName();
    static String PROPERTY_DFLT_VALUE = ELTTransactTimeExtractorClosestToExchangeTime.class.getName();

     IELTTransactTimeExtractor INSTANCE = new IELTTransactTimeExtractor() {

    	 // The class named by the system property keyed by this interface's own name is
    	 // instantiated once, when INSTANCE is created.
    	 final IELTTransactTimeExtractor configured_ = (IELTTransactTimeExtractor) UtilityFunctions.instantiateObject(System.getProperty(PROPERTY_NAME, PROPERTY_DFLT_VALUE));

    	  // never earlier than the value in tag 16509
    	  public long getTransactTime(IELTMessage message) {
            long ret = configured_.getTransactTime(message);
            long local = (long) message.getNumericFieldValue(16509);
            // Example: configured 1000 and tag 16509 holding 1500 give 1500; a Long.MIN_VALUE from
            // the configured extractor yields the tag 16509 value.
            ret = Math.max(local, ret);
            return ret;
        }
    };
}
