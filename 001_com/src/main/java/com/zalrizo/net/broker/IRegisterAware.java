/*
 * Callbacks for being registered under a name in a Registry, or removed from it.
 */
package com.zalrizo.net.broker;

public interface IRegisterAware
{
    void onRegister(Registry reg, String name);
    void onUnregister(Registry reg, String name);
}
