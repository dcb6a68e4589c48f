/*
 * Permission whose bounds limit an operation value. implies succeeds when the other permission's
 * checkValue lies within this one's upper and lower bounds, both inclusive. merging widens the
 * bounds. Comparable bounds take the larger upper and the smaller lower value. Other bounds are
 * treated as BoolExpr, and their expression texts are joined with OR.
 */
package com.zalrizo.security.permissions;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;

import java.security.Permission;

/**
 * WithinRange permission. Describes range for some operation. Could be merged.
 * 
 */
public class WithinRangePermission extends DefaultPermission {
    
    private static final long serialVersionUID = 1L;

    public static final String UPPER_VALUE_PARAM_ID = "upperValue";

    public static final String LOWER_VALUE_PARAM_ID = "lowerValue";

    public static final String CHECK_VALUE_PARAM_ID = "checkValue";

    /**
     * Constructor
     */
    public WithinRangePermission(String aApplicationName, String aName, IParameterContainer aParameters) {
        super(aApplicationName, aName, aParameters);
    }

    /*
     * (non-Javadoc)
     * @see com.zalrizo.security.permissions.BasePermission#implies(java.security.Permission)
     */
    public boolean implies(Permission aPermission) {
        // The base class's implies is checked first, and the bounds are checked only if it passes.
        if(!super.implies(aPermission)) {
            return false;
        }
        if (!(aPermission instanceof WithinRangePermission)) {
            return false;
        }
        
        WithinRangePermission wrp = (WithinRangePermission)aPermission;
        
        // A bound that is null or not Comparable imposes no limit. compareTo receives the raw
        // check value, so its type must suit the bound's compareTo. For example, with upper=10, a
        // check of 10 gives 0 and passes, while 11 gives -1 and is denied.
        if (getParameters().getParameterValue(UPPER_VALUE_PARAM_ID) instanceof Comparable)
            if (((Comparable)getParameters().getParameterValue(UPPER_VALUE_PARAM_ID)).
                    compareTo(wrp.getParameters().getParameterValue(CHECK_VALUE_PARAM_ID)) < 0)
                return false;
        
        // For example, with lower=5, a check of 4 gives 1 and is denied, while 5 passes.
        if (getParameters().getParameterValue(LOWER_VALUE_PARAM_ID) instanceof Comparable)
            if (((Comparable)getParameters().getParameterValue(LOWER_VALUE_PARAM_ID)).
                    compareTo(wrp.getParameters().getParameterValue(CHECK_VALUE_PARAM_ID)) > 0)
                return false;

        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.zalrizo.security.permissions.BasePermission#merging(com.zalrizo.security.permissions.BasePermission)
     */
    public void merging(BasePermission aPermission) {
        if (equalsByName(aPermission))
        {
        	try {
        	    // Comparable bounds are merged to the wider range (larger upper, smaller lower).
        	    // Otherwise both bounds are merged by joining their expression text with OR, so each side
        	    // must hold a BoolExpr; a missing one throws NullPointerException here.
        	    Object thisUpper = getParameters().getParameterValue(UPPER_VALUE_PARAM_ID);
        	    Object otherUpper = aPermission.getParameters().getParameterValue(UPPER_VALUE_PARAM_ID);
        	    // The larger upper bound wins, and a tie keeps this side's value. For example, 10
        	    // merged with 20 gives 20.
        	    if (thisUpper instanceof Comparable && otherUpper instanceof Comparable) {
        	        parameters_.setParameterValue(UPPER_VALUE_PARAM_ID,
        	                ((Comparable) thisUpper).compareTo(otherUpper) >= 0 ? thisUpper : otherUpper);
        	    } else {
        	    // Both upper values must then be BoolExpr. A mix of Comparable and BoolExpr throws
        	    // ClassCastException, which is not caught here. The result reads "(a) OR (b)".
        	    BoolExpr upper = new BoolExpr("(" + ((BoolExpr) getParameters().getParameterValue(UPPER_VALUE_PARAM_ID)).toString() + ") OR (" + 
                        ((BoolExpr) aPermission.getParameters().getParameterValue(UPPER_VALUE_PARAM_ID)).toString() + ")"); 
        	    parameters_.setParameterValue(UPPER_VALUE_PARAM_ID, upper);
        	    }
        	    
        	    Object thisLower = getParameters().getParameterValue(LOWER_VALUE_PARAM_ID);
        	    Object otherLower = aPermission.getParameters().getParameterValue(LOWER_VALUE_PARAM_ID);
        	    // The smaller lower bound wins, and a tie keeps this side's value. For example, 5
        	    // merged with 3 gives 3.
        	    if (thisLower instanceof Comparable && otherLower instanceof Comparable) {
        	        parameters_.setParameterValue(LOWER_VALUE_PARAM_ID,
        	                ((Comparable) thisLower).compareTo(otherLower) <= 0 ? thisLower : otherLower);
        	    } else {
        	    BoolExpr lower = new BoolExpr("(" + ((BoolExpr) getParameters().getParameterValue(LOWER_VALUE_PARAM_ID)).toString() + ") OR (" + 
                        ((BoolExpr) aPermission.getParameters().getParameterValue(LOWER_VALUE_PARAM_ID)).toString() + ")"); 
        	    parameters_.setParameterValue(LOWER_VALUE_PARAM_ID, lower);
        	    }
        		
        	}
        	catch (ExprException e) {
        	    // An ExprException from parsing the joined text is logged. If it comes from the
        	    // lower bound, the upper bound set above stays changed.
        	    GlobalSystem.getLogFacility().error().write(e);
        	}
        }
   }
}
