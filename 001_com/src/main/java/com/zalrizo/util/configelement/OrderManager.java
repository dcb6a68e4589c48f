/*
 * Sorts a list of items to follow the order of a reference list, matching items by an order key.
 * getComparator maps each reference key to its position and compares positions, arrangeItems sorts
 * with it, and subclasses implement arrange over ConfigElement data. Keys come from an optional
 * custom provider, with the default provider as fallback.
 */
package com.zalrizo.util.configelement;

import com.zalrizo.util.ConfigElement;
import com.zalrizo.util.map.ObjectToIntHashMap;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class OrderManager<T>{
	
    private boolean arrangeEnabled;

    private IOrderKeyProvider<T> customOrderKeyProvider, defaultOrderKeyProvider;

    public OrderManager(boolean arrangeEnabled){
        this.arrangeEnabled = arrangeEnabled;
        // This is called from the constructor, so an override runs before subclass fields are set
        // and must not depend on them.
        this.defaultOrderKeyProvider = createDefalutOrderKeyProvider();
    }
    
	public boolean shouldArrange(){
		return arrangeEnabled;
	}
	
    protected IOrderKeyProvider<T> createDefalutOrderKeyProvider(){
        return new IOrderKeyProvider<T>(){

            public Object getKey(T element){
                return element;
            }
            
        };
    }
	
    public void setCustomOrderKeyProvider(IOrderKeyProvider<T> customOrderKeyProvider){
        this.customOrderKeyProvider = customOrderKeyProvider;
    }
    
	protected Comparator<T> getComparator(final List<T> reference){
		
		Comparator<T> comparator;
		
        if (shouldArrange()){
            
            // position of each reference item, keyed by its order key
            final ObjectToIntHashMap orderMap_ = new ObjectToIntHashMap();
            int order = 0;
            for (T item : reference){
                orderMap_.put(createOrderKey(item), order);
                order++;
            }

            comparator = new Comparator<T>(){

                public int compare(T arg0, T arg1){
                    // A result of Integer.MIN_VALUE is taken as a key absent from the reference
                    // and becomes size(), so unmatched items sort after matched ones. Example:
                    // reference [b,a] gives b=0 and a=1, and an unknown x gets 2.
                    int first = orderMap_.get(createOrderKey(arg0));
                    if (first == Integer.MIN_VALUE){
                        first = orderMap_.size();
                    }
                    int second = orderMap_.get(createOrderKey(arg1));
                    if (second == Integer.MIN_VALUE){
                        second = orderMap_.size();
                    }
                    // Both positions lie between 0 and size, so the difference cannot overflow,
                    // and signum yields -1, 0 or 1.
                    return (int)Math.signum(first-second);
                }
            };
        }else{
        	// Every pair compares equal, which leaves the list in its current order.
        	comparator = new Comparator<T>(){

    			public int compare(T o, T o1){
    				return 0;
    			}
        		
        	};
        }
        
        return comparator;
	}

    public Object createOrderKey(T element){
        Object orderKey = null;
        if (customOrderKeyProvider!=null){
            orderKey = customOrderKeyProvider.getKey(element);
        }
        // The default provider answers only when the custom one is absent or returns null.
        if (orderKey==null && defaultOrderKeyProvider!=null){
            orderKey = defaultOrderKeyProvider.getKey(element);
        }
        return orderKey;
    }

	protected void arrangeItems(List<T> movableItems, List<T> reference) {
		// Collections.sort is stable, so items with equal positions, such as several unmatched
		// ones, keep their relative order.
		Collections.sort(movableItems, getComparator(reference));
	}

    public abstract void arrange(ConfigElement requester, ConfigElement reference);
    
    public static interface IOrderKeyProvider<T> {
        
        public Object getKey(T element);
    }
}
