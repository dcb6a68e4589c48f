package com.zalrizo.util.dataloader;

import java.util.Map;

/**
 * This interface specifies configuration information for {@link IDataLoader}s
 */
public interface IDataLoaderSpec {
	/**
	 * @return the name of a class to be used to construct {@link IDataLoader}
	 */
	String getBuilderClass();
	
	/**
	 * @return the name specifying this {@link IDataLoaderSpec}
	 */
	String getName();
	/**
	 * @return the parameters used by {@link IDataLoader}s builders
	 */
	Map<String,String> getParameters();
	
	/**
	 * @return the primary key for constructed {@link IDataLoader}
	 */
	String[] getPrimaryKeys();

}
