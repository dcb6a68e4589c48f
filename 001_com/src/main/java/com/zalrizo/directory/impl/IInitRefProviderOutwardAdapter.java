package com.zalrizo.directory.impl;

import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.IMiddlewareAdapter;

/**
 * Outward side that can also connect, with a number of attempts per initial reference.
 */
public interface IInitRefProviderOutwardAdapter extends IInitRefProvider, IMiddlewareAdapter{
    public boolean isConnected() throws CannotConnectException;
    public void connect(int attemptsPerInitRef) throws CannotConnectException;
}
