/*
 * Builds connected middleware adapters for the directory service from XML adapter properties,
 * choosing the adapter by the "kind" attribute; "RMI" is the only kind accepted in either
 * direction. The inward factory wraps a local directory backend so that the backend can be served.
 * The outward factory returns an adapter that is itself a directory. Both factories call connect()
 * before returning, so a caller gets either a connected adapter or a DirectoryException. A main
 * method starts the default directory system and serves it over RMI.
 */
package com.zalrizo.directory.impl;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.impl.rmi.RMIInwardFileDirectoryAdapter;
import com.zalrizo.directory.impl.rmi.RMIOutwardFileDirectoryAdapter;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIOutwardAdapterConfigProvider;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IMiddlewareAdapter;
import com.zalrizo.util.xml.XMLData;

public class DirectoryAdapterFactory {
    public static IMiddlewareAdapter createInwardDirectoryAdapter(XMLData adapterProperties,
                                                                  IDirectoryBackend directoryBackEnd) throws DirectoryException {
        // A missing "kind" comes back as null, the default passed in getKindAttribute, and is
        // rejected before any adapter is built. A non-null kind other than "RMI" falls through to
        // the DirectoryException at the end.
        String kind = getKindAttribute(adapterProperties);

        if (kind == null)
            throw new IllegalArgumentException("Parameter \"kind\" should be specified");
        if (kind.equals("RMI")) {
            try {
                IMiddlewareAdapter adapter = new RMIInwardFileDirectoryAdapter(new RMIInwardAdapterConfigProvider(adapterProperties), directoryBackEnd);
                // A connect failure is logged at error level and rethrown wrapped, so no
                // unconnected adapter is returned.
                adapter.connect();
                GlobalSystem.getLogFacility().info().write("Created RMI Directory Service with these properties:\n", adapterProperties);
                return adapter;
            }
            catch (CannotConnectException e) {
                GlobalSystem.getLogFacility().error().write(0, e);
                throw new DirectoryException(0, e);
            }
        }
        throw new DirectoryException(0, "inward adapter\"" + kind + "\" cannot be created");
    }

    public static IDirectoryAdapter createOutwardDirectoryAdapter(XMLData adapterProperties) throws DirectoryException {
        String kind = getKindAttribute(adapterProperties);

        if (kind == null)
            throw new IllegalArgumentException("adapterProperties should contain \"kind\" attribute");
        if (kind.equals("RMI")) {
            RMIOutwardFileDirectoryAdapter adapter;

            try {
                adapter = new RMIOutwardFileDirectoryAdapter(new RMIOutwardAdapterConfigProvider(adapterProperties));
                adapter.connect();
            }
            catch (CannotConnectException e) {
                // Unlike the inward path, this failure is logged only at debug level before it is
                // wrapped.
                GlobalSystem.getLogFacility().debug().write(0, e);
                throw new DirectoryException(0, e);
            }
            return adapter;
        } else
            throw new DirectoryException(0, "outward adapter\"" + kind + "\" cannot be created");
    }

    private static String getKindAttribute(XMLData adapterProperties) {
        return adapterProperties.getAttributeStringValue("kind", null);
    }

    public static void main(String[] args) {
        try {
            DirectorySystem.initializeDefault();
            XMLData data = new XMLData();
            data.setAttributeValue("name", "DIRECTORY");
            data.setAttributeValue("rootFolder", "c:\\trading");
            data.setAttributeValue("kind", "RMI");
            // The default directory must implement IDirectoryBackend for this cast to work; a
            // ClassCastException would be caught below.
            DirectoryAdapterFactory.createInwardDirectoryAdapter(data, (IDirectoryBackend) DirectorySystem.getDirectory());
            // Blocks the main thread indefinitely once the adapter is up; nothing ever notifies
            // this lock.
            Object lock = new Object();
            synchronized (lock) {
                lock.wait();
            }
        }
        catch (Throwable exc) {
            System.out.println("Error !!!!");
            exc.printStackTrace();
        }
    }
}
