/*
 * Writes each batch of registry changes to the info log under the tag "Registry". A batch produces
 * a begin line, then one line per update classified as replace, remove or add, then an end line.
 * Servants are shown by their Forwarder address, with an empty default.
 */
package com.zalrizo.net.broker;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.log.ILogger;

import java.util.Collection;

public class LoggingRegistryChangeListener
    implements IRegistryChangeListener
{
    protected void beginUpdate (Registry registry, long newVersion) {
        final ILogger out = logger();
        out.write("Registry", "begin update (" + newVersion + ")");
    }

    protected void endUpdate (Registry registry, long newVersion) {
        final ILogger out = logger();
        out.write("Registry", "end update (" + newVersion + ")");
    }

    /**
     * Both servants present means a replacement, only the old one means a removal, and only the
     * new one means an addition; when both are null, no line is written.
     */
    protected void bindingChanged (Registry registry, String name, IServant servantOld, IServant servantNew) {
        final ILogger out = logger();
        if (servantOld != null) {
            if (servantNew != null) {
                out.write("Registry", "replace <" + name + "> old=<" + Forwarder.getServantAddress(servantOld, "") + "> new=<" + Forwarder.getServantAddress(servantNew, "") + ">");
            } else {
                out.write("Registry", "remove <" + name + "> old=<" + Forwarder.getServantAddress(servantOld, "") + ">");
            }
        } else if (servantNew != null) {
            out.write("Registry", "add <" + name + "> new=<" + Forwarder.getServantAddress(servantNew, "") + ">");
        }
    }

    @Override
    public void bindingChanged (Registry registry, long oldVersion, long newVersion, Collection<? extends IUpdate> updates)
    {
        // The begin line carries the old version and the end line the new one. The finally block
        // writes the end line even when logging an update throws.
        beginUpdate(registry, oldVersion);
        try {
            for (IUpdate nfo : updates) {
                bindingChanged(registry, nfo.getName(), nfo.getOldServant(), nfo.getNewServant());
            }
        } finally {
            endUpdate(registry, newVersion);
        }
    }

    ILogger logger () {
        return GlobalSystem.getLogFacility().info();
    }
}
