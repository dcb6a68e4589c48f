package com.zalrizo.recorddata;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.UtilityFunctions;

/**
 * Contains parameters of exception raised by RecordFacility implementation.<br><br>
 * 
 * This exception could be considered as "parameterized" one - it has a "name" parameterizing its exception text.
 */
/*
 * Naming convention:
 * error name constants: *_ERROR, value: *Error
 * for properties like "Recovery hint" etc. add their type in the end like parameter:
 * resolutionHint  
 */

public class RDRecordFacilityException extends RDException {
    
    // Fields
    
    private static final long serialVersionUID = 1L;
    /**
     * Error name; it is passed to the base class as the parameterized exception name.
     */
    public static final String TOO_MANY_SUBSCRIPTIONS_ERROR = "TooManySubscriptionsError";
    
    private String facilityName;
    private int allowedSubscriptions;
    /**
     * Comma-separated list of records that were to create subscriptions for.
     */
    private String recordsList;
    
    private static final String NAME_KEY = "name";
    private static final String ALLOWED_KEY = "allowed";
    private static final String LIST_KEY = "list";
    
    // Constructors
    
    protected RDRecordFacilityException(String name) {
		super(name);
	}

	protected void setAllowedSubscriptions(int allowedSubscriptions) {
        this.allowedSubscriptions = allowedSubscriptions;
    }

    protected void setFacilityName(String facilityName) {
        this.facilityName = facilityName;
    }

    protected void setRecordsList(String recordsList) {
        this.recordsList = recordsList;
    }
    
    //  Methods
    
    /**
     * Creates an instance of exception with all parameters set accordingly.
     * @param facilityName name of facility
     * @param allowedSubscriptions allowed count of subscriptions
     * @param records array of records
     */
    public static RDRecordFacilityException createTooManySubscriptions(final String facilityName, final int allowedSubscriptions, final String[] records) {
        // The only public way to create this exception; the constructor is protected.
        final RDRecordFacilityException rc = new RDRecordFacilityException(TOO_MANY_SUBSCRIPTIONS_ERROR);
        rc.setAllowedSubscriptions(allowedSubscriptions);
        rc.setFacilityName(facilityName);
        rc.setRecordsList(toRecordsList(records));
        return rc;
    }
    
    @Override
    protected IValueProvider getValueProvider() {
        return new IValueProvider() {
            @Override
            public Object getValue (Object key) {
                // Lookup keys used when filling in the exception text. String.valueOf turns a null
                // name or list into "null", and unknown keys return null.
                if(key.equals(NAME_KEY)) {
                    return String.valueOf(facilityName);
                } else if(key.equals(ALLOWED_KEY)) {
                    return String.valueOf(allowedSubscriptions);
                } else if(key.equals(LIST_KEY)) {
                    return String.valueOf(recordsList);
                } else {
                    return null;
                }
            }
        };
    }

    private static String toRecordsList(String[] records)
    {
        String rc =  null;
        // A null or empty array leaves the list null, so the text shows "null".
        if(records != null && records.length > 0) {
            final String delim = ", ";
            rc = UtilityFunctions.arrayToString(records, delim);
        }
        return rc;
    }

}
