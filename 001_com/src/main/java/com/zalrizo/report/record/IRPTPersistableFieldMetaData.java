package com.zalrizo.report.record;

import com.zalrizo.util.IFieldMetaData;

/**
 * <code>IRPTPersistableFieldMetaData</code> is an extension of the field meta-data (<code>IFieldMetaData</code>)
 * that tells whether the field is persistable or non-persistable.
 *
 */
public interface IRPTPersistableFieldMetaData extends IFieldMetaData {
	
	/**
	 * If field can be persisted, this method must return <code>true</code>
	 * @return <code>true</code> if field can be persisted
	 */
	public boolean isPersistable();

}
