/*
 * Names a field in a time series, either a common field, which has no entity, or an entity field,
 * which is held with its entity identifier. A null entity identifier marks a common field, and the
 * accessors, toString, hashCode and equals all branch on that.
 */
package com.zalrizo.report.timeseries;

public class RPTTimeSeriesFieldIdentifier implements IRPTTimeSeriesFieldIdentifier {

	Object fieldId_;
	Object entityId_;
	
	/**
	 * common field identifier
	 * */
	public RPTTimeSeriesFieldIdentifier(Object fieldId) {
		fieldId_ = fieldId;
	}
	
	/**
	 * entityId_ can be null
	 * */
	public RPTTimeSeriesFieldIdentifier(Object entityId, Object fieldId) {
		// Passing a null entityId gives the same common field as the one-argument constructor.
		entityId_ = entityId;
		fieldId_ = fieldId;
	}
	
	
	/**
	 * @see com.zalrizo.report.timeseries.IRPTTimeSeriesFieldIdentifier#isCommonField()
	 */
	@Override
	public boolean isCommonField() {
		return (entityId_ == null);
	}
	
	/**
	 * @see com.zalrizo.report.timeseries.IRPTTimeSeriesFieldIdentifier#getCommonFieldIndentifier()
	 */
	@Override
	public Object getCommonFieldIndentifier() {
		return isCommonField() ? fieldId_ : null;
	}
	
	/**
	 * @see com.zalrizo.report.timeseries.IRPTTimeSeriesFieldIdentifier#getEntityIndentifier()
	 */
	@Override
	public Object getEntityIndentifier() {
		return entityId_;
	}
	
	/**
	 * @see com.zalrizo.report.timeseries.IRPTTimeSeriesFieldIdentifier#getEntityFieldIndentifier()
	 */
	@Override
	public Object getEntityFieldIndentifier() {
		return isCommonField() ? null : fieldId_;
	}
	
	@Override
	public String toString() {
		// For entity "A" and field "price" the result is "A.price"; a common field prints only its
		// field id.
		return (entityId_ != null) ? entityId_.toString() + "." + fieldId_ : fieldId_.toString();
	}
	
	@Override
	public int hashCode() {
		// fieldId_ is dereferenced here and in equals and toString, so a null field id throws
		// NullPointerException.
		return fieldId_.hashCode() + ((entityId_ != null) ? entityId_.hashCode() : 0);
	}
	
	/**
	 * full equality rule is applied here
	 * */
	@Override
	public boolean equals(Object another) {
		if(another == this) {
			return true;
		}
		if(!(another instanceof RPTTimeSeriesFieldIdentifier)) {
			return false;
		}
		RPTTimeSeriesFieldIdentifier aAnother = (RPTTimeSeriesFieldIdentifier)another;
		return (fieldId_.equals(aAnother.fieldId_) && 
				(((entityId_ == null) && (aAnother.entityId_ == null)) ||
						((entityId_ != null) && entityId_.equals(aAnother.entityId_))));
	}

}
