/*
 * Builds a data loader of element type T from a loader spec.
 */
package com.zalrizo.util.dataloader;

public  interface IDataLoaderBuilder <T> {

     IDataLoader<T> build(DataLoaderSpec dataLoaderSpec) throws Exception; 
}
