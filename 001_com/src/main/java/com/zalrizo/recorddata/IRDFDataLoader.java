/*
 * Loads data for a named facility into the given provider.
 */
package com.zalrizo.recorddata;

public interface IRDFDataLoader {

  public void load(ILoadedRDFDataProvider pLoadedDataProvider, String pRecordFacility) throws Exception;
}
