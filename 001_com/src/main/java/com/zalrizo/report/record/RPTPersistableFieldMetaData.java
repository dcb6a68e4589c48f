/*
 * Field metadata with a persistable flag, which is false by default; the package-level factory
 * builds instances with the flag already set to true.
 */
package com.zalrizo.report.record;

import com.zalrizo.util.BaseFieldMetaData;

public class RPTPersistableFieldMetaData extends BaseFieldMetaData implements IRPTPersistableFieldMetaData {
	
	private boolean persistable = false;

	public RPTPersistableFieldMetaData() {
	}
	
	static RPTPersistableFieldMetaData createPersistableFieldMetaData(String identifier, int type) {
		return new RPTPersistableFieldMetaData(identifier, type, true);
	}
	
	private RPTPersistableFieldMetaData(String identifier, int type, boolean persistable) {
		super(identifier, type);
		setPersistable(persistable);
	}
	
	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case, so null or any other
	 * text clears the flag.
	 */
	public void setPersistable(String data) {
		setPersistable(Boolean.parseBoolean(data));
	}
	
	public void setPersistable(boolean persistable) {
		this.persistable = persistable;
	}

	@Override
	public boolean isPersistable() {
		return persistable;
	}
}
