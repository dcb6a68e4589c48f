package com.zalrizo.util.dataloader;

import java.util.List;

/**
 * One loader per DataLoaderSpec, made by an IDataLoaderBuilder.
 */
public interface IDataLoader<T> {
	
	/**
	 * This method will be called once you need to load data.
	 * @return typically this is equivalent to directly calling {@link IUpdateableDataLoader#get()}
	 * @throws Exception
	 */
	List<T> load() throws Exception;
	/**
	 * @return {@link DataLoaderSpec} specifying this {@link IDataLoader} 
	 */
	DataLoaderSpec getSpec();

}
