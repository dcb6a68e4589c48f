package com.zalrizo.util.metadata;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IStorable;

/**
 * Interface for objects containing information on object data
 * fields which allows to initialize/validate/manipulate those
 * fields.
 */
public interface IMetaData extends IStorable {

	/**
	 * Gets fields meta-information object for this meta-information object
	 * @return fields meta-information
	 */
	public IFieldsMetaData getFieldsMetaData();

	/**
	 * Returns identifier (unique for application) of this meta-data
	 * @return identifier
	 */
	public Object getIdentifier();
}
