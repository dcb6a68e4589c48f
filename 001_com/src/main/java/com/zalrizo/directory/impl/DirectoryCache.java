/*
 * Keeps local file copies of directory resources in one FileDirectory rooted at the cache folder.
 * Each file's timestamp is set to the modification time the backend reported, so a later read can
 * tell the backend which version is held locally.
 */
package com.zalrizo.directory.impl;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.IDirectoryResource;

import java.io.File;

import javax.naming.CompoundName;

public class DirectoryCache {
    private FileDirectory directory;

    public DirectoryCache(String cacheDir) {
        directory = new FileDirectory(cacheDir);
    }

    public long getResourceModificationTime(CompoundName name) throws DirectoryException {
        // A null name reports -1. Otherwise the value is File.lastModified, which is 0 when no
        // cached file exists.
        long res = -1;

        if (name != null) {
            File file = directory.getFile(name);

            res = file.lastModified();
        }
        return res;
    }

    public void storeResourceInCache(CompoundName name, IDirectoryResource dir, long modificationTime) throws DirectoryException {
        // A null name or a null resource skips caching silently.
        if (name != null && dir != null) {
            directory.storeResource(name, dir);
            File file = directory.getFile(name);

            // Writing the file sets the local write time, so the file is restamped with the
            // backend time for getResourceModificationTime to return.
            file.setLastModified(modificationTime);
        }
    }

    public void appendResourceToCache(CompoundName name, IDirectoryResource dir, long modificationTime) throws DirectoryException {
        if (name != null && dir != null) {
            directory.appendResource(name, dir);
            File file = directory.getFile(name);

            file.setLastModified(modificationTime);
        }
    }

    public IDirectoryResource retrieveResource(CompoundName name) throws DirectoryException {
        return directory.retrieveResource(name);
    }
}
