/*
 * Implements IDirectory on the client side by forwarding calls to an outward directory adapter.
 * When the system property directoryCacheRoot is set at construction, it also keeps a local
 * DirectoryCache. With a cache, store, append and retrieve use the adapter's Impl variants, which
 * exchange modification times. Writes stamp the cached copy with the time the backend returns, and
 * reads send the cached time, treating a null reply as "use the cached copy". All other
 * operations, including removal, go straight to the adapter and leave the cache untouched.
 */
package com.zalrizo.directory.impl;

import com.zalrizo.directory.DefaultDirectoryResource;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.IDirectory;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import javax.naming.CompoundName;

public class FileDirectoryProxy implements IDirectory {
    private IDirectoryAdapter adapter;
    private DirectoryCache cache = null;

    public FileDirectoryProxy(XMLData adapterProperties) throws DirectoryException {
        // Builds and connects the adapter through DirectoryAdapterFactory, which throws
        // DirectoryException for an unsupported kind.
        this(DirectoryAdapterFactory.createOutwardDirectoryAdapter(adapterProperties));
    }

    public FileDirectoryProxy(IDirectoryAdapter outwardAdapter) throws DirectoryException {
        if (null == outwardAdapter)
            throw new IllegalStateException("FileDirectoryProxy cannot be created, outward adapter is null");
        adapter = outwardAdapter;
        // The property is read only here, so changing it later does not enable or disable caching
        // for an existing proxy.
        String cacheDir = System.getProperty("directoryCacheRoot", null);

        if (cacheDir != null) {
            cache = new DirectoryCache(cacheDir);
        }
    }

    public boolean storeResource(CompoundName name, IDirectoryResource dir) throws DirectoryException {
        if (cache != null) {
            // DefaultDirectoryResource.valueOf converts the caller's resource to the type the Impl
            // methods take. A negative returned time becomes the false result.
            long modificationTime = adapter.storeResourceImpl(name, DefaultDirectoryResource.valueOf(dir));

            cache.storeResourceInCache(name, dir, modificationTime);
            return modificationTime >= 0;
        } else {
            return adapter.storeResource(name, dir);
        }
    }

    public boolean appendResource(CompoundName name, IDirectoryResource dir) throws DirectoryException {
        if (cache != null) {
            long modificationTime = adapter.appendResourceImpl(name, DefaultDirectoryResource.valueOf(dir));

            cache.appendResourceToCache(name, dir, modificationTime);
            return modificationTime >= 0;
        } else {
            return adapter.appendResource(name, dir);
        }
    }

    public IDirectoryResource retrieveResource(CompoundName name) throws DirectoryException {
        if (cache != null) {
            if (DirectorySystem.DEBUG_) {
                GlobalSystem.logForcedly(name + ": Before retrieveResource()");
            }
            // The cached file's time is sent with the request. A null reply means the cached copy
            // is served. A non-null reply replaces the cache entry, stamped with the reply's own
            // modification time. For example, with the cached file stamped 5000, a null reply
            // returns the cached copy, while a reply carrying 7000 is written to the cache and the
            // file is restamped to 7000.
            DirectoryResourceCachable dir = adapter.retrieveResourceImpl(name, cache.getResourceModificationTime(name), DirectorySystem.CompressDirectoryData_);

            if (dir == null) {
                if (DirectorySystem.DEBUG_) {
                    GlobalSystem.logForcedly(name + ": GettingFromCache");
                }
                return cache.retrieveResource(name);
            } else {
                if (DirectorySystem.DEBUG_) {
                    GlobalSystem.logForcedly(name + ": GettingFromBackend");
                }
                cache.storeResourceInCache(name, dir, dir.getModificationTime());
                return dir;
            }
        } else {
            return adapter.retrieveResource(name);
        }
    }


    public boolean containsResource(CompoundName name) throws DirectoryException {
        return adapter.containsResource(name);
    }

    public boolean isFolder(CompoundName name) throws DirectoryException {
        return adapter.isFolder(name);
    }

    public IDirectoryResource removeResource(CompoundName name) throws DirectoryException {
        // Removal always goes to the adapter with the global compression setting; any cached file
        // for the name stays on disk.
        return adapter.removeResourceImpl(name, DirectorySystem.CompressDirectoryData_);
    }

    public CompoundName[] listResourceNames(CompoundName name) throws DirectoryException {
        return adapter.listResourceNames(name);
    }

    public CompoundName[] listFolderNames(CompoundName name) throws DirectoryException {
        return adapter.listFolderNames(name);
    }


    public CompoundName[] listResourceNames(CompoundName name, boolean recursive) throws DirectoryException {
        return adapter.listResourceNames(name, recursive);
    }

    public CompoundName[] listFolderNames(CompoundName name, boolean recursive) throws DirectoryException {
        return adapter.listFolderNames(name, recursive);
    }

    public CompoundName[] findResourceNames(CompoundName regexPath) throws DirectoryException {
        return adapter.findResourceNames(regexPath);
    }

    public boolean createFolder(CompoundName name) throws DirectoryException {
        return adapter.createFolder(name);
    }

    public boolean removeFolder(CompoundName name) throws DirectoryException {
        return adapter.removeFolder(name);
    }

    public boolean renameFolder(CompoundName oldName, CompoundName newName) throws DirectoryException {
        return adapter.renameFolder(oldName, newName);
    }

}
