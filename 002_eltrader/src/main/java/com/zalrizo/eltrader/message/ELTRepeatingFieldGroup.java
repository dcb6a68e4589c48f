/*
 * Field group that can also hold extra values keyed by an int index, in a map created on the first
 * write.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.map.IntToObjectHashMap;

public class ELTRepeatingFieldGroup extends ELTFieldGroup {

	public ELTValue getExtraFieldValueIfSet(int ix) {
		return extraFieldValues_ != null ? extraFieldValues_.get(ix) : null;
	}
	
    public void setExtraFieldValue(int ix, ELTValue val) {
    	
    	if (extraFieldValues_ == null) {
			extraFieldValues_ = new IntToObjectHashMap<>();
		}
    	
    	// A null value, or one whose isNull is true, removes the entry instead of storing it.
    	if (val == null  || val.isNull()) {
    		extraFieldValues_.remove(ix);
    	} else {
        	extraFieldValues_.put(ix, val);
    	}
        
    }
    
    public void removeExtraField(int ix) {
        if (extraFieldValues_ != null) {
        	extraFieldValues_.remove(ix);
        }
    }
    
    private IntToObjectHashMap<ELTValue> extraFieldValues_;

}
