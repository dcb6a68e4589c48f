/*
 * Reorders a ConfigElement's child elements to follow the order of a reference element's children.
 * Children are matched by name or, when the name is null, by identifier.
 */
package com.zalrizo.util.configelement;

import com.zalrizo.util.ConfigElement;

import java.util.ArrayList;
import java.util.List;

public class SubElementsOrderManager extends OrderManager<ConfigElement>{

    public SubElementsOrderManager(boolean arrangeEnabled){
        super(arrangeEnabled);
    }
    
    @Override
    protected IOrderKeyProvider<ConfigElement> createDefalutOrderKeyProvider(){
        return new IOrderKeyProvider<ConfigElement>(){

            public Object getKey(ConfigElement e){
                Object identifier = e.getName();
                if (identifier == null){
                    identifier = e.getIdentifier();
                }
                return identifier;
            }
            
        };
    }

    @Override
    public void arrange(ConfigElement requester, ConfigElement reference) {
        if (shouldArrange()){

            // Sorting a copy leaves the requester's own list untouched until its children are
            // removed and added back in the sorted order.
            List<ConfigElement> newSubElements = new ArrayList<ConfigElement>(requester.getSubElementsList());

            arrangeItems(newSubElements, reference.getSubElementsList());
            
            // clean all sub elements and add new one in the new order
            requester.removeAllChildren();
            for(ConfigElement subElement : newSubElements){
                requester.addChild(subElement);
            }
        }
    }

}
