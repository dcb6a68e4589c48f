/*
 * Holds a time-series identifier with its field metadata. The constructor rejects null metadata
 * and wraps it in an RPTTimeSeriesFieldsMetaData. Resource info reads and writes pass straight
 * through to that wrapper, so getFieldsMetaData returns the wrapper rather than the object passed
 * in.
 */
package com.zalrizo.report.timeseries;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.resourceloader.IResourceInfo;

public class RPTTimeSeriesMetaData implements IRPTTimeSeriesMetaData {
	private Object identifier;
	private IFieldsMetaData fieldsMetaData;
	
	/**
	 * The identifier is not checked, so it may be null, and toString then prints it as "null".
	 */
	public RPTTimeSeriesMetaData(Object identifier, IFieldsMetaData fieldsMetaData) {
		if(fieldsMetaData == null) {
			throw new IllegalArgumentException("Fields metadata cannot be null");
		}
		this.identifier = identifier;
		this.fieldsMetaData = new RPTTimeSeriesFieldsMetaData(fieldsMetaData);
	}
	public Object getIdentifier() {
		return identifier;
	}
	public IFieldsMetaData getFieldsMetaData() {
		return fieldsMetaData;
	}
	public IResourceInfo getResourceInfo() {
		return fieldsMetaData.getResourceInfo();
	}
	public void setResourceInfo(IResourceInfo resourceInfo) {
		fieldsMetaData.setResourceInfo(resourceInfo);
	}
	public String toString() {
		return "TimeSeries metadata [Identifier: " + getIdentifier() + " " + "fieldsMetaData: " + getFieldsMetaData() + "]";
	}
}
