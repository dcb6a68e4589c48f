/*
 * Defaulting action that clears one field by setting its value to null through the helper, and
 * reports that field with a null value list from getFieldsAndValues.
 */
package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * This class implements the action of defaulting which simply clears value of the
 * specified field.
 *
 */
public class DefaulterClearValueAction extends AbstractDefaulterFieldAction{
	public static final Object ACTION_TYPE = "Clear";

	public DefaulterClearValueAction(String fieldName, String comment)	throws DefaulterException {
		super(fieldName, false, comment);
	}

	public Object getActionType() {
		return ACTION_TYPE;
	}

	/**
	 * Two clear actions are equal when the inherited field comparison says so, since this class
	 * adds no state.
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof DefaulterClearValueAction)
			return super.equals(obj);
		else
			return false;
	}
	protected void performActionImpl(IDefaulterHelper helper) throws Exception {
		helper.setValue(getFieldName(), null);
	}

	public Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider dataProvider){
		Map<Object, Object[]> fieldsAndValues=new HashMap<Object, Object[]>();
		// The field maps to null because clearing writes no value from a fixed list.
		fieldsAndValues.put(getFieldName(), null);
		return fieldsAndValues;
	}

}
