/*
 * Extends IDirectory with variants that carry modification times and compression flags, as
 * FileDirectoryProxy's cache needs them. Store and append return the backend time, which the proxy
 * treats as failure when negative. Retrieval takes the cached time, and its result may be null.
 */
package com.zalrizo.directory.impl;

import com.zalrizo.directory.DefaultDirectoryResource;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.IDirectory;

import javax.naming.CompoundName;

public interface IDirectoryBackend extends IDirectory {

    public DirectoryResourceCachable retrieveResourceImpl(CompoundName name, long modificationTime, boolean compress) throws DirectoryException;

    public long storeResourceImpl(CompoundName name, DefaultDirectoryResource dir) throws DirectoryException;

    public long appendResourceImpl(CompoundName name, DefaultDirectoryResource dir) throws DirectoryException;

    public DefaultDirectoryResource removeResourceImpl(CompoundName name, boolean compress) throws DirectoryException;

}
