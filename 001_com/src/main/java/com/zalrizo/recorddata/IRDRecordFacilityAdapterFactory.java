package com.zalrizo.recorddata;

import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

/**
 * Creates outward adapters that return a facility, and attaches inward adapters to an existing
 * facility; both may fail with CannotConnectException.
 */
public interface IRDRecordFacilityAdapterFactory {
	IRDRecordFacility createOutwardAdapter(IOutwardAdapterConfigProvider pAdapterDescription)
		throws CannotConnectException;

	void createInwardAdapter(IInwardAdapterConfigProvider pAdapterDescription, IRDRecordFacility pRecordFacility)
		throws CannotConnectException;

	/**
	 * Tear-down is keyed by the facility, not the adapter description.
	 */
	void destroyInwardAdapter(IRDRecordFacility pRecordFacility);
}
