/*
 * Resolves an adapter's initial reference string. When a middleware adapter was supplied, the
 * string comes from that adapter. Otherwise it is read from the directory under an object name
 * built from the adapter kind and name. Failures never propagate: they are logged and become an
 * empty string.
 */
package com.zalrizo.directory.impl;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IMiddlewareAdapter;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.configprovider.AdapterConfigProvider;
import com.zalrizo.util.xml.XMLData;

public class InitRefProvider implements IInitRefProvider {

    protected IMiddlewareAdapter adapter_;

    /**
     * Without an adapter, every lookup goes through the directory.
     */
    public InitRefProvider() {
        this(null);
    }

    public InitRefProvider(IMiddlewareAdapter adapter) {
        this.adapter_ = adapter;
    }

    public String getInitialReference(XMLData outwardAdapterProperties, int attemptsPerInitRef) throws CannotConnectException {
        // The properties and attempt count are ignored; with no adapter this looks up a null kind and
        // name.
        return getInitialReference(null, null, attemptsPerInitRef);
    }

    public String getInitialReference(final String kindF, final String obj_nameF, int attemptsPerInitRef) {
        String ref;

        try {
            if (null != adapter_) {
                ref = adapter_.getStringReference();
            } else {
                // The anonymous config provider exposes the captured kind and name so that
                // DirectorySystem.getObjectName can derive the directory name; the parameters are
                // final so the inner class can use them.
                IDirectoryResource resource = SimpleDirectoryAccess.retrieveResource(DirectorySystem.getObjectName(new AdapterConfigProvider() {
                            public final String getAdapterKind() {
                                return kindF;
                            }

                            public final String getAdapterName() {
                                return obj_nameF;
                            }
                        }));

                // The stored bytes are decoded to a string. A missing resource yields "", the same
                // as a failure.
                ref = (null != resource) ? UtilityFunctions.bytesToString(resource.getDirectoryValue()):"";
            }
        } catch (Exception exc) {
            ref = "";
            GlobalSystem.getLogFacility().error().write(exc);
        }
        return ref;
    }

}
