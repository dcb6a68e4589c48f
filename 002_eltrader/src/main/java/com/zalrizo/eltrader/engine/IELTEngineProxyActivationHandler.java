/*
 * Declares four void callbacks, named for before and after engine proxy activation and
 * deactivation.
 */
package com.zalrizo.eltrader.engine;

public interface IELTEngineProxyActivationHandler {
    public void onPreEngineProxyActivation();
    public void onPostEngineProxyActivation();
    public void onPreEngineProxyDeactivation();
    public void onPostEngineProxyDeactivation();
}
