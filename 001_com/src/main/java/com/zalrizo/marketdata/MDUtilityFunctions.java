/*
 * Static helpers for market-data code: field lookups through the global record facility's context,
 * rounding a price to the step named in a record's string field 1021, Black-Scholes pricing with
 * sensitivities, and editing the comma-separated child list in string field 1179.
 * decimalizationRound relies on getDecimalPrecision, which turns the field text into a step size
 * or the sentinel -1. getOptionValues and BlackScholes each compute d1 and d2 on their own. Only
 * getOptionValues returns the sensitivities and floors the price. The class holds no instance
 * state and its constructor is private.
 */
package com.zalrizo.marketdata;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordContext;
import com.zalrizo.recorddata.RDException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

public class MDUtilityFunctions {
    //option type
    public static char CALL = 'c';
    public static char UPPER_CALL = 'C'; 
    /**
     * The pricing methods test only CALL and UPPER_CALL, so every other character, including PUT
     * and UPPER_PUT, takes the put branch.
     */
    public static char PUT = 'p'; 
    public static char UPPER_PUT = 'P';
    //black scholes result indices
    public static int BLSCH_PRICE = 0;
    /**
     * These constants name the slots getOptionValues fills in its returned array, though it writes
     * the slots by literal index.
     */
    public static int BLSCH_DELTA = 1;
    public static int BLSCH_GAMMA = 2;
    public static int BLSCH_VEGA = 3;
    public static int BLSCH_THETA = 4;
    public static int BLSCH_RHO = 5;

    public static IRDRecordContext getRecordContext() throws RDException {
        return GlobalSystem.getRecordFacilityProxy().getRecordContext();
    }

    public static int getFieldType(int tag) throws RDException {
        return getRecordContext().getFieldType(tag);
    }

    public static String getFieldName(int tag) throws RDException {
        return getRecordContext().getFieldName(tag);
    }

    /**
     * fieldID must be a String; any other type fails the cast with ClassCastException.
     */
    public static int getFieldTag(Object fieldID) throws RDException {
        return getRecordContext().getFieldTag((String)fieldID);
    }
    
    public static double decimalizationRound( IRDRecord record, double price)
    {
        double d = getDecimalPrecision( record);
        // -1 means the precision is missing or unrecognised, and the price then passes through
        // unrounded.
        if ( -1 == d) {
            return price;
        }
        // Rounds to the nearest multiple of the step, with ties to the even multiple per
        // Math.rint: with NICKEL (0.05), a price of 10.07 gives rint(201.4) = 201, about 10.05
        // after binary floating-point error.
        return Math.rint(price/d)*d;
    }
    
    public static double getDecimalPrecision( IRDRecord record)
    {
       String s = record.getStringFieldValue( 1021);
       return getDecimalPrecision(s);
    }
    
    /**
     * Matching is exact and case-sensitive, so "penny" returns -1 just as null does.
     */
    public static double getDecimalPrecision(String nysedecprec) {
        if ( nysedecprec == null) {
            return -1;
        }
        if ( nysedecprec.equals("DIME")) {
            return .10;
        }
        if ( nysedecprec.equals("NICKEL")) {
            return .05;
        }
        if ( nysedecprec.equals("PENNY")) {
            return .01;
        }
        // unknown precision
        return -1;
    }
    
    public static MDInstrumentInfoProvider createInstrumentInfoProvider(String optionsRDInstrumentNode) {
        return new MDInstrumentInfoProvider(optionsRDInstrumentNode);
    }
    private MDUtilityFunctions() {
    }

    /**
     * Price and the five sensitivities all come from one d1 and d2. Spot and strike must be
     * positive and tenor and volatility above zero; otherwise the log or the division yields NaN
     * or infinity. Vega and rho are divided by 100 and theta by 365, which scales them per 0.01
     * change of volatility or rate and per day.
     */
    public static double[] getOptionValues(char call_put_flag, double spot,
			double strike, double tenor, double risk_free_rate,
			double volatility) {
		// gather return values:
		double opt_val[] = new double[6];
		double numerator, denominator, d1, d2;

		// initialize intermediates
		numerator = Math.log(spot / strike)
				+ (risk_free_rate + volatility * volatility / 2.0) * tenor;
		denominator = volatility * Math.sqrt(tenor);
		d1 = numerator / denominator;
		d2 = d1 - volatility * Math.sqrt(tenor);

		double time_discount, call_factor, put_factor, theta_core;

		theta_core = (-1.0 * spot * UtilityFunctions.CNDprime(d1) * volatility)
				/ (2.0 * Math.sqrt(tenor));
		// The strike discounted continuously over the tenor, shared by the price and theta of both
		// branches.
		time_discount = strike * Math.exp(-1.0 * risk_free_rate * tenor);

		if (call_put_flag == CALL || call_put_flag == UPPER_CALL) {
			opt_val[0] = spot * UtilityFunctions.CND(d1)
					- time_discount * UtilityFunctions.CND(d2);
			opt_val[1] = UtilityFunctions.CND(d1);
			opt_val[2] = UtilityFunctions.CNDprime(d1)
					/ (spot * volatility * Math.sqrt(tenor));
			opt_val[3] = spot * Math.sqrt(tenor)
					* UtilityFunctions.CNDprime(d1) / 100;
			opt_val[4] = (theta_core - (time_discount * risk_free_rate
					* UtilityFunctions.CND(d2))) / 365;
			opt_val[5] = strike * tenor
					* Math.exp(-1.0 * risk_free_rate * tenor)
					* UtilityFunctions.CND(d2) / 100;
		} else {
			opt_val[0] = time_discount * UtilityFunctions.CND(-d2)
					- spot * UtilityFunctions.CND(-d1);
			// Put delta is the call delta minus one, by put-call parity.
			opt_val[1] = UtilityFunctions.CND(d1) - 1;
			opt_val[2] = UtilityFunctions.CNDprime(d1)
					/ (spot * volatility * Math.sqrt(tenor));
			opt_val[3] = spot * Math.sqrt(tenor)
					* UtilityFunctions.CNDprime(d1) / 100;
			opt_val[4] = (theta_core + (time_discount
					* risk_free_rate * UtilityFunctions.CND(-1.0
					* d2))) / 365;
			opt_val[5] = -1.0 * strike * tenor
					* Math.exp(-1.0 * risk_free_rate * tenor)
					* UtilityFunctions.CND(-1.0 * d2) / 100;

		}
		// keep the option value at a small positive minimum
		if (opt_val[0] < 0.01)
			opt_val[0] = 0.01;
		return opt_val;
	}

	/**
	 * Gives the price only, from the same d1 and d2, but without the 0.01 floor, so results below
	 * 0.01 come back unclamped.
	 */
	public static double BlackScholes(char call_put_flag, double spot,
			double strike, double tenor, double risk_free_rate,
			double volatility) {
		double d1, d2;

		// initialize intermediates
		double numerator = Math.log(spot / strike)
				+ (risk_free_rate + volatility * volatility / 2.0) * tenor;
		double denominator = volatility * Math.sqrt(tenor);
		d1 = numerator / denominator;
		d2 = d1 - volatility * Math.sqrt(tenor);

		if (call_put_flag == CALL || call_put_flag == UPPER_CALL) {
			return spot * UtilityFunctions.CND(d1) - strike
					* Math.exp(-risk_free_rate * tenor)
					* UtilityFunctions.CND(d2);
		}

		return strike * Math.exp(-risk_free_rate * tenor) * UtilityFunctions.CND(-d2)
				- spot * UtilityFunctions.CND(-d1);
	}
	
    /**
     * Returns true only when field 1179 was written. A null record, a record lacking that field,
     * or a record named childName itself leaves the record unchanged and returns false. childName
     * must not be null. Adding does not check for an existing entry, and removal drops only the
     * first match.
     */
    public static boolean updateRecordChildList(IRDRecord record, String childName, boolean add) {
        String newList = null;
        if (record != null && record.isFieldInContext(1179) && !childName.equals(record.getName())) {
            String oldList = record.getStringFieldValue(1179);
            if (oldList == null) {
                oldList = new String();
            }
            if (add) {
                StringBuilder sb = new StringBuilder(oldList);
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(childName);
                newList = sb.toString();
            } else {
                // Matches whole comma-separated entries only, so removing "AB" from "XAB,AB"
                // hits the entry "AB" and not the text inside "XAB".
                int index = ("," + oldList + ",").indexOf("," + childName + ",");
                // The index found in the padded string equals the entry's start in oldList itself:
                // ",XAB,AB," gives 4, and "AB" also starts at 4 in "XAB,AB".
                if (index >= 0) {
                    // A list that matched and is no longer than the name must be that name alone,
                    // so the list is emptied.
                    if (oldList.length() > childName.length()) {
                        if (index > 0) {
                            // The cut then covers ",AB": index 3 keeps "XAB" and resumes at
                            // 3+2+1=6, giving "XAB". For a first entry the index stays 0 and the
                            // trailing comma goes instead, so "AB,XAB" becomes "XAB".
                            --index; // starting from prior comma
                        }
                        StringBuilder sb = new StringBuilder(oldList.substring(0, index));
                        sb.append(oldList.substring(index + childName.length() + 1));
                        newList = sb.toString();
                    } else {
                        newList = new String();
                    }
                }
            }
            
            if (newList != null) {
                record.setStringFieldValue(1179, newList);
            }
        }
        
        return newList != null;
    }
    
    /**
     *  Two sample options, one call and one put, using the same equation
     *  with different input values on the first set. The second set uses
     *  call_put_flag = 'P'; note the case of the P.
     */
    public static void main(String[] args) {

        double spot         = 61.64;
        double strike       = 43.00;
        double tenor        =  0.232;
        double risk_free_rate   =  0.03;
        double volatility    =  0.410;
        double opt[]  = getOptionValues('C', spot, strike, tenor, risk_free_rate, volatility);
        System.out.println("\n\nCall Price: " + opt[0] + 
        "\nDelta:      " + opt[1] + 
        "\nGamma:      " + opt[2] +
        "\nVega:       " + opt[3] + 
        "\nTheta:      " + opt[4] + 
        "\nRho:        " + opt[5]);

        spot         = 61.20;
        strike       = 34.00;
        tenor        =  0.25;
        risk_free_rate   =  0.08;
        volatility    =  0.37;
        opt  = getOptionValues('P', spot, strike, tenor, risk_free_rate, volatility);
        System.out.println("\n\nPut Price: " + opt[0] + 
        "\nDelta:      " + opt[1] + 
        "\nGamma:      " + opt[2] +
        "\nVega:       " + opt[3] + 
        "\nTheta:      " + opt[4] + 
        "\nRho:        " + opt[5]);
    }
}
