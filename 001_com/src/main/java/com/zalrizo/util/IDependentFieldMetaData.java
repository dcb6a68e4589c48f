package com.zalrizo.util;

/**
 * Marks a "dependent" metadata. Such a metadata's value may only be specified *indirectly* (as may be
 * the case with a checksum field, for instance). Thus, this metadata object requires data on the
 * fieldmetadatas with which it has dependency (e.g., a dependency with the field metadatas whose data
 * it must reflect).
 */
public interface IDependentFieldMetaData extends IFieldMetaData, IFieldsMetaDataAware
{
	/**
	 * Provides the field set whose values this field is derived from.
	 */
	public void setFieldsMetaData(IFieldsMetaData fmd);
}
