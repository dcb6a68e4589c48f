/*
 * Defines a defaulter action that copies one field's value into another field of the working copy
 * through the helper. The constructor requires a non-null source field name and passes the target
 * name, the only-if-undefined flag and the comment to the superclass. When performed,
 * performActionImpl reads the source value and writes it to the target unchanged. runDryImpl only
 * checks that the source field exists in the helper's field metadata, and getFieldsAndValues
 * reports both field names as involved.
 */
package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.DefaulterValidationException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.dryrun.AbstractDryRunDefaulterHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple action &quot;copy field value&quot; implementation for
 * model defaulter. 
 * Upon performing, this action sets specified fields of the working copy  
 * to the value, specified via the field name parameter. 
 */
public class DefaulterCopyValueAction extends AbstractDefaulterFieldAction {

	/** Constant object specifying action type */
	public final static Object ACTION_TYPE = "Copy";
	
	/**
	 * Name of the field read from. It is set once by the constructor and is never null afterwards.
	 */
	private String sourceFieldName;

	public DefaulterCopyValueAction(String sourceFieldName, String fieldName, boolean ifUndefinedOnly, String comment) throws DefaulterException {
		super(fieldName, ifUndefinedOnly, comment);
		// A null source name is rejected with a field-name-empty error, so the other members use
		// the name without null checks; an empty string is not rejected here.
		if (sourceFieldName != null) {
			this.sourceFieldName = sourceFieldName;
		} else {
			throw DefaulterException.createFieldNameIsEmptyError();
		}
	}
	
	public Object getActionType() {
		return ACTION_TYPE;
	}
	
	public String getSourceFieldName() {
		return sourceFieldName;
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof DefaulterCopyValueAction) {
			DefaulterCopyValueAction another = (DefaulterCopyValueAction)obj;
			// Equality needs equal superclass state and the same source field name. For example,
			// two actions that both write field B but read from different sources are unequal.
			return super.equals(obj) &&
				   getSourceFieldName().equals(another.getSourceFieldName());
		} else {
			return false;
		}
	}

	/**
	 * When a helper is given, the current target and source values appear in brackets after their
	 * names, as in prefix[5] from "A"[7]. The only-if-empty suffix is added just for if-undefined
	 * actions.
	 */
	public String toString(IFieldsMetaData target, IDefaulterHelper helper) {
		StringBuffer buf = new StringBuffer(getNamePrefix());
		if (helper != null) {
			buf.append('[').append(helper.getValue(getFieldName())).append(']');
		}
		buf.append(" from \"").append(getSourceFieldName()).append('\"');
		if (helper != null) {
			buf.append('[').append(helper.getValue(getSourceFieldName())).append(']');
		}		
		if (getIfUndefinedOnly()) {
			buf.append(" only if it's empty");
		}
		return buf.toString();
	}
	
	/**
	 * The value is passed through as it is, including null. This method itself does not look at
	 * the if-undefined flag.
	 */
	protected void performActionImpl(IDefaulterHelper helper) throws Exception {
		Object val = helper.getValue(sourceFieldName);
		helper.setValue(getFieldName(), val);
	}

	public Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider dataProvider) {
		Map<Object, Object[]> map = new HashMap<Object, Object[]>();
		// Both names map to null, so callers get the set of involved fields without value lists.
		map.put(getFieldName(), null);
		if (getSourceFieldName() != null) {
			map.put(getSourceFieldName(), null);
		}
		return map;
	}
	
	protected void runDryImpl(IDefaulterHelper helper) throws DefaulterException {
		// The dry run validates only metadata: the source field must be known, while the target
		// field is not checked here.
		Object fmd = helper.getFieldsMetaData().getFieldMetaDataById(sourceFieldName);
		if (fmd == null) {
			// Dry-run helpers supply their own metadata identifier for the message; other helpers
			// fall back to the identifier of their field metadata.
			Object fmdID = helper instanceof AbstractDryRunDefaulterHelper ? 
					((AbstractDryRunDefaulterHelper)helper).getFieldsMetaDataIdentifier() :
					helper.getFieldsMetaData().getIdentifier();
			throw new DefaulterValidationException("Field \"" + sourceFieldName + "\" is unknown in metadata \"" + fmdID + "\".");
		}
	}
}
