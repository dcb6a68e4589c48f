/*
 * Reorders a ConfigElement's attributes to follow a reference element's attribute order. It can
 * also reorder the comma-separated tokens inside each attribute name to follow the matching
 * reference name. arrange saves each value under its rearranged name, sorts the names, clears the
 * properties and sets them again in the new order.
 */
package com.zalrizo.util.configelement;

import com.zalrizo.util.ConfigElement;
import com.zalrizo.util.UtilityFunctions;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class PropertiesOrderManager extends OrderManager<String> {

	public static final String DELIMITER = ",";

    private boolean arrangeDelimitedValues;

    public PropertiesOrderManager(boolean arrangeEnabled){
        super(arrangeEnabled);
        arrangeDelimitedValues = false;
    }

    public PropertiesOrderManager(boolean arrangeEnabled, boolean arrangeDelimitedValues){
        super(arrangeEnabled);
        this.arrangeDelimitedValues = arrangeDelimitedValues;
    }
    
    @Override
	protected void arrangeItems(List<String> movableItems, List<String> reference) {
		super.arrangeItems(movableItems, reference);

        // This runs after the sort and rewrites each entry in place through the iterator, so the
        // list must support set.
        if (arrangeDelimitedValues){
            for(ListIterator<String> listIterator = movableItems.listIterator(); listIterator.hasNext();){
                listIterator.set(getArrangedDelimitedValue(listIterator.next(), reference));
            }
        }
    }

    protected String getArrangedDelimitedValue(String value, List<String> reference){
        for(String reference_ : reference){
            // Only the first reference whose order key equals the value's key is used. With no
            // match, the value comes back unchanged.
            if (createOrderKey(value).equals(createOrderKey(reference_))){
                if (value.contains(DELIMITER) && reference_.contains(DELIMITER)){
                    Set<String> strings = new LinkedHashSet<String>();
                    Collections.addAll(strings, UtilityFunctions.getTokens(value, DELIMITER, true, true));
                    // A single distinct token leaves nothing to reorder.
                    if (strings.size()>1){
                        Set<String> orderReferenceStrings = new LinkedHashSet<String>();
                        Collections.addAll(orderReferenceStrings, UtilityFunctions.getTokens(reference_, DELIMITER, true, true));
                        // Reference tokens keep their order, tokens found only in the value are
                        // appended, and retainAll then drops tokens found only in the reference.
                        // Example: value c,a,d and reference a,b,c give a,c,d.
                        orderReferenceStrings.addAll(strings);
                        orderReferenceStrings.retainAll(strings);
                        return UtilityFunctions.listToString(orderReferenceStrings, DELIMITER, "");
                    }
                }
                return value;
            }
        }
        return value;
    }

    @Override
    public void arrange(ConfigElement requester, ConfigElement reference) {
        if(shouldArrange()){
            List<String> attributeList = requester.getAttributeList();
            List<String> referenceList = reference.getAttributeList();
            Map<String, Object> attributeValueByName = new HashMap<String, Object>();
            for(String attributeName : attributeList){
                // The key must be the name as arrangeItems will rewrite it, or the lookup below
                // would miss it. Two names that rearrange to the same string keep only the last
                // value.
                String arrangedName = arrangeDelimitedValues ? getArrangedDelimitedValue(attributeName, referenceList) : attributeName;
                attributeValueByName.put(arrangedName, requester.getPropValue(attributeName));
            }
            arrangeItems(attributeList, referenceList);
            // Values were copied into the map first because clearing discards them before they are
            // set again in the new order.
            requester.clearAllProps();
            for(String attributeName : attributeList){
                requester.setPropValue(attributeName, attributeValueByName.get(attributeName));
            }
        }
    }

}
