/*
 * Declares the remote contract a file directory offers over Java RMI: a server object implements
 * it and clients call it through a stub. Each operation takes a UserTicket first, then one or more
 * names as CompoundName values. Every method declares RemoteException, as RMI requires of a remote
 * interface, alongside DirectoryException for directory failures. Arguments and results that are
 * not remote objects, such as DefaultDirectoryResource and CompoundName arrays, cross between
 * client and server by serialization, so each side works on its own copy.
 */
package com.zalrizo.directory.impl.rmi;

import com.zalrizo.directory.DefaultDirectoryResource;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.impl.DirectoryResourceCachable;
import com.zalrizo.util.UserTicket;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.naming.CompoundName;

public interface IRMIFileDirectory extends Remote {

	/**
	 * The client adapter reads a returned value above zero as a successful store.
	 */
	public long storeResourceImpl(UserTicket ticket, CompoundName resourceName,
		                      DefaultDirectoryResource resource)
	                              throws RemoteException,
	                              	DirectoryException;
	
	/**
	 * Has the same shape as storeResourceImpl, and the client adapter applies the same above-zero
	 * test to its result.
	 */
	public long appendResourceImpl(UserTicket ticket, CompoundName resourceName,
		                      DefaultDirectoryResource resource)
	                              throws RemoteException,
	                              	DirectoryException;

	/**
	 * The caller sends the modification time it already holds and a compression flag; the server
	 * adapter hands both to its backend unchanged.
	 */
	public DirectoryResourceCachable retrieveResourceImpl(UserTicket ticket, CompoundName resourceName, long cachedModificationTime, boolean useCompression)
		                              throws RemoteException,
		                              	DirectoryException;

	public boolean containsResource(final UserTicket ticket, final CompoundName resourceName)
		                              throws RemoteException,
		                              	DirectoryException;
	
	public boolean isFolder(final UserTicket ticket, final CompoundName resourceName)
		                              throws RemoteException,
		                              	DirectoryException;

	/**
	 * Returns the removed resource to the caller as a serialized copy.
	 */
	public DefaultDirectoryResource removeResourceImpl(final UserTicket ticket, CompoundName resourceName, boolean useCompression)
		throws RemoteException, DirectoryException;
	
	/**
	 * Resources and folders each have two listing overloads; these take includeHidden, while the
	 * ones below leave the hidden-entry choice to the implementation.
	 */
	public CompoundName[] listResourceNames(final UserTicket ticket, CompoundName resourceName, boolean includeHidden)
		throws RemoteException, DirectoryException;

	public CompoundName[] listFolderNames(final UserTicket ticket, CompoundName resourceName, boolean includeHidden)
		throws RemoteException, DirectoryException;

	public CompoundName[] listResourceNames(final UserTicket ticket, CompoundName resourceName)
		throws RemoteException, DirectoryException;
	
	public CompoundName[] listFolderNames(final UserTicket ticket, CompoundName resourceName)
		throws RemoteException, DirectoryException;

	/**
	 * The pattern travels as a CompoundName like any other name.
	 */
	public CompoundName[] findResourceNames(final UserTicket ticket, CompoundName namePattern)
		throws RemoteException,
		       DirectoryException;

	public boolean createFolder(final UserTicket ticket, CompoundName folderName) throws RemoteException,
	                                                                                     DirectoryException;
	
public boolean removeFolder(final UserTicket ticket, CompoundName folderName) 
	throws RemoteException, DirectoryException;

/**
 * The old name comes first, then the new one.
 */
public boolean renameFolder(final UserTicket ticket, CompoundName oldFolderName, CompoundName newFolderName) 
	throws RemoteException, DirectoryException;
}
