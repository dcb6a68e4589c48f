/*
 * Receives loaded updates for a facility as integer-string pairs.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.Pair;

public interface ILoadedRDFDataProvider {

	public void handleDataUpdate(String pRecordFacility, Iterable<Pair<Integer, String>> pUpdates);
}
