/*
 * Callback notified when a data shipper component changes its active or leader state.
 */
package com.zalrizo.eltrader.engine.hybriddb;

public interface IELTDataShipperComponentListener
{
    public void onStateChanged(boolean didComponentWentActive, boolean wasComponentLeaderBeforeTransition);
}
