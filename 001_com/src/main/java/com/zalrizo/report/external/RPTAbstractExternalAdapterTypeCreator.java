/*
 * Holds the configuration shared by adapter creators and leaves createExternalAdapter to
 * subclasses. Subclasses can read back the stored parameters by name.
 */
package com.zalrizo.report.external;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;

import java.util.HashMap;

public abstract class RPTAbstractExternalAdapterTypeCreator implements IRPTExternalAdapterTypeCreator {
	
	private String adapterType = null;
	private String fieldsMetaDataResource = null;
	
	/**
	 * Raw map from parameter name to string value.
	 */
	private HashMap parameterValues = new HashMap();
	
	public String 
		getAdapterType() {
		return adapterType;
	}
	
	public void 
		setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}
	
	public void
		setParameterValue(String name, String value) {
		// Setting a name again overwrites its earlier value.
		parameterValues.put(name, value);
	}
	
	public String
		getParameterValue(String name) {
		// Yields null for a name that was never set.
		return (String)parameterValues.get(name);
	}
	
	// Returns null when no resource is set or the metadata could not be loaded.
	public IFieldsMetaData
		getFieldsMetaData() {
		IFieldsMetaData fieldsMetaData = null;
		if (fieldsMetaDataResource != null) {
			// A fresh loader is built on each call, so nothing is cached and the resource is read
			// again every time.
			XMLBaseFieldsMetaData xmlFieldsMetaData = new RPTExternalAdapterFieldsMetaData(fieldsMetaDataResource);			
			try {
				fieldsMetaData = xmlFieldsMetaData.getFieldsMetaData();
			} catch (Exception e) {
				// Errors are logged rather than thrown.
				GlobalSystem.getLogFacility().error().write(e);
			}
		}
		return fieldsMetaData;
	}
	
	public void 
		setFieldsMetaDataResource(String fieldsMetaDataResource) {
		this.fieldsMetaDataResource = fieldsMetaDataResource;
	}
}
