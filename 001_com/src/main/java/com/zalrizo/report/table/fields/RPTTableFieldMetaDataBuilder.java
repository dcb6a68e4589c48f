/*
 * Builds a table field metadata instance and fills in the field class name from the subclass's
 * default when none was set.
 */
package com.zalrizo.report.table.fields;

/**
 * Base builder for table field metadata.
 */
public abstract class RPTTableFieldMetaDataBuilder<FieldMetaData extends RPTTableFieldMetaData>{
	protected final FieldMetaData instance_;
	
	protected RPTTableFieldMetaDataBuilder(FieldMetaData instance){
		this.instance_ = instance;
	}
	
	public RPTTableFieldMetaDataBuilder setType(int type){
		instance_.setType(type);
		return this;
	}
	
	public FieldMetaData finish(){
		// An explicit class name is kept; otherwise a default of RPTTableExprField, for example,
		// yields that class's fully qualified name.
		if (instance_.getClassName() == null) {
			instance_.setClassName(getDefaultFieldClass().getName());
		}
		return instance_;
	}
	
	protected abstract Class<? extends RPTTableFieldBase> getDefaultFieldClass();
}
