/*
 * Contract for factories that build external adapters from a spec once a type name, named string
 * parameters and a field-metadata resource are set.
 */
package com.zalrizo.report.external;

import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.util.IFieldsMetaData;

public interface IRPTExternalAdapterTypeCreator {
	
	public String
		getAdapterType();
	
	public void
		setAdapterType(String typeName);
		
	/**
	 * Failures to build are reported as RPTReportCreationException.
	 */
	public RPTExternalAdapter
		createExternalAdapter(RPTExternalAdapterSpec sourceInfo) throws RPTReportCreationException;
	
	public void
		setParameterValue(String parameterName, String parameterVal);
	
	public IFieldsMetaData
		getFieldsMetaData();
	
	public void
		setFieldsMetaDataResource(String resourceName);
	
}
