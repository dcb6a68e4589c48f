/*
 * Holds one named data loader configuration: the builder class name, a map of string parameters,
 * and a primary key field list derived from the "primaryKeys" parameter.
 */
package com.zalrizo.util.dataloader;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import java.util.Map;

public class DataLoaderSpec implements IDataLoaderSpec {
	private static final String PRIMARY_KEYS_PARAM = "primaryKeys";
	
	private String builderClass;
	private Map<String,String> parameters;
	private String name;
	
	public DataLoaderSpec(String name, String builderClass, Map<String,String> parameters ){
		this.name = name;
		this.builderClass = builderClass;
		this.parameters = parameters;
	}
	
	public String getBuilderClass() {
		return this.builderClass;
	}

	public String getName(){
		return this.name;
	}
	
	public Map<String, String> getParameters() {		
		return this.parameters;
	}
	
	/**
	 * Tokenizes the primaryKeys parameter on commas. It logs an error and returns null when the
	 * parameter is missing or empty, or when it yields no tokens, so callers must check for null.
	 */
	public String[] getPrimaryKeys() {
		String primaryKeys = getParameters().get(PRIMARY_KEYS_PARAM);
		if (primaryKeys == null || primaryKeys.isEmpty()){
			GlobalSystem.getLogFacility().error().write("DBTableDataLoaderBuilder \"" + getName() + "\", empty parameter: " + PRIMARY_KEYS_PARAM);
			return null;
		}
		String[] primaryKeysFields = UtilityFunctions.getTokens(primaryKeys, ",", true, true);
		if (primaryKeysFields == null || primaryKeysFields.length == 0){
			GlobalSystem.getLogFacility().error().write("DBTableDataLoaderBuilder \"" + getName() + "\", no primary keys found in \"" + primaryKeys + "\""); 
			return null;
		}
		return primaryKeysFields;
	}
}
