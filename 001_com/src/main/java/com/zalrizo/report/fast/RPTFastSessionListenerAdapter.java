/*
 * Do-nothing implementation of IRPTFastSessionListener whose callbacks all have empty bodies, so a
 * subclass can override only the connection or request events it needs.
 */
package com.zalrizo.report.fast;

public class RPTFastSessionListenerAdapter implements IRPTFastSessionListener
{
    public RPTFastSessionListenerAdapter()
    {
    }

    @Override
    public void onClientConnected()
    {
    }

    @Override
    public void onClientDisconnected()
    {
    }

    @Override
    public void onRequestReceived(long requestId)
    {
    }

    @Override
    public void onRequestFailed(long requestId, String error)
    {
    }

    @Override
    public void onRequestCompleted(long requestId)
    {
    }
}
