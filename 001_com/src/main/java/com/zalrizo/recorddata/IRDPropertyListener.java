/*
 * Callback that receives a property's name with its old and new values.
 */
package com.zalrizo.recorddata;

public interface IRDPropertyListener {
	void onPropertyChanged(String pPropertyName, Object pOldValue, Object pNewValue);
}
