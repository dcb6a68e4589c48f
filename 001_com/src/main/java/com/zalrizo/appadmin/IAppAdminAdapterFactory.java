/*
 * Builds the two transport sides of IAppAdmin: an outward adapter for callers, and an inward
 * adapter that exposes a given IAppAdmin and is later destroyed.
 */
package com.zalrizo.appadmin;

import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

public interface IAppAdminAdapterFactory
{
	public IAppAdmin createOutwardAdapter(IOutwardAdapterConfigProvider cfgProvider)
		throws CannotConnectException;

	public void createInwardAdapter(IInwardAdapterConfigProvider cfgProvider, IAppAdmin appAdmin)
		throws CannotConnectException;

    public void destroyInwardAdapter(IAppAdmin appAdmin);
}
