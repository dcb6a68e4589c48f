package com.zalrizo.util.expr.bool;

import java.util.EventListener;

/**
 * This interface must be implemented by classes who are interested in changes
 * of a boolean expression object  
 *
 */
public interface IBoolExprListener extends EventListener {
	/**
	 * Must be called in case when the resolver which resolves field names into
	 * field tags and boolean expression types is changed
	 */
	public void onFieldsMetaDataChanged();
	
	/**
	 * Must be called in case when allowing of arbitrary field names is changed for
	 * boolean expression  
	 */
	public void onArbitraryFieldsAllowedChanged();
}
