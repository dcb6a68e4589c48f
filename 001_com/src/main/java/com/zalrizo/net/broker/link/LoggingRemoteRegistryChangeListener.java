/*
 * Writes each binding change to the global info log under the "RemoteRegistry" tag, naming the
 * change by which of the old and new values are present.
 */
package com.zalrizo.net.broker.link;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.log.ILogger;

/**
 * Logs each change of a binding in a remote registry.
 */
public class LoggingRemoteRegistryChangeListener implements IRemoteRegistryChangeListener
{
    public void remoteBindingChanged(ICommunicationOutput context, String remoteRegistryKey, String oldValue, String newValue)
    {
        final ILogger out = GlobalSystem.getLogFacility().info();
        // The "on <context>" suffix is left off when no output is given.
        final String where = (context != null) ? " on <" + context + ">" : "";

        // Both values present means replace, only old means remove, only new means add; when both
        // are null nothing is logged. For example, old=null and new="b" logs "add <key> new=<b>".
        if (oldValue != null) {
            if (newValue != null) {
                out.write("RemoteRegistry", "replace <" + remoteRegistryKey + "> old=<" + oldValue + "> new=<" + newValue + ">" + where);
            } else {
                out.write("RemoteRegistry", "remove <" + remoteRegistryKey + "> old=<" + oldValue + ">" + where);
            }
        } else if (newValue != null) {
            out.write("RemoteRegistry", "add <" + remoteRegistryKey + "> new=<" + newValue + ">" + where);
        }
    }
}
