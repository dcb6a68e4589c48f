/*
 * Serves the remote directory contract on the server side by forwarding each incoming call to an
 * IDirectoryBackend. The config provider goes to RMIInwardAdapterBase, and this class keeps only
 * the backend. Every method drops the UserTicket and passes its other arguments on in the order
 * received. Return values and DirectoryException therefore come straight from the backend, and the
 * backend's own handling of null, missing or duplicate names decides each outcome.
 */
package com.zalrizo.directory.impl.rmi;

import com.zalrizo.directory.DefaultDirectoryResource;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.impl.DirectoryResourceCachable;
import com.zalrizo.directory.impl.IDirectoryBackend;
import com.zalrizo.rmi.RMIInwardAdapterBase;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.util.UserTicket;

import java.rmi.RemoteException;

import javax.naming.CompoundName;

public class RMIInwardFileDirectoryAdapter extends RMIInwardAdapterBase implements IRMIFileDirectory {

	/**
	 * The backend is stored without a null check and every method dereferences it, so a non-null
	 * backend is a precondition.
	 */
	public RMIInwardFileDirectoryAdapter(RMIInwardAdapterConfigProvider configProvider, IDirectoryBackend backend) {
		super(configProvider);
		this.backend = backend;
	}
	
	 
	@Override
	public long storeResourceImpl(final UserTicket ticket, final CompoundName resourceName,
	                              final DefaultDirectoryResource resource)
	                              throws RemoteException,
	                              			DirectoryException
	{
		// The ticket is not consulted; the backend sees only the name and resource, and its long
		// result goes back to the remote caller as is.
		return backend.storeResourceImpl(resourceName, resource);
	}

	@Override
	public long appendResourceImpl(final UserTicket ticket, final CompoundName resourceName,
	                              final DefaultDirectoryResource resource)
	                              throws RemoteException,
	                              			DirectoryException
	{
		return backend.appendResourceImpl(resourceName, resource);
	}

	
	@Override
	public DirectoryResourceCachable retrieveResourceImpl(final UserTicket ticket, 
			                             final CompoundName resourceName, 
			                             final long cachedModificationTime, 
			                             final boolean useCompression
			                            )
		                              throws RemoteException,
		                                     DirectoryException
	{
		// cachedModificationTime and useCompression pass through untouched, so any not-modified or
		// compression handling belongs to the backend.
		return backend.retrieveResourceImpl(resourceName, cachedModificationTime, useCompression);
	}


	public boolean containsResource(final UserTicket ticket, final CompoundName resourceName)
		                              throws RemoteException,
		                                     DirectoryException
	{
		return backend.containsResource(resourceName);
	}
	
	public boolean isFolder(final UserTicket ticket, final CompoundName resourceName)
		                              throws RemoteException,
		                                     DirectoryException
	{
		return backend.isFolder(resourceName);
	}
	
	@Override
	public DefaultDirectoryResource removeResourceImpl(final UserTicket ticket, 
			final CompoundName resourceName,
			boolean useCompression)
		throws RemoteException,
			DirectoryException
	{
		// The resource the backend returns for the removed name is what the client receives.
		return backend.removeResourceImpl(resourceName, useCompression);
	}


	/**
	 * The two-argument listing overloads call the backend's single-argument forms rather than
	 * supplying a hidden flag themselves.
	 */
	@Override
	public CompoundName[] listResourceNames(final UserTicket ticket, CompoundName folderName)
		throws RemoteException,
		       DirectoryException
	{
		return backend.listResourceNames(folderName);
	}
	
	@Override
	public CompoundName[] listFolderNames(final UserTicket ticket, CompoundName folderName)
		throws RemoteException,
		       DirectoryException
	{
		return backend.listFolderNames(folderName);
	}
	
	/**
	 * These flagged overloads pass includeHidden through to the matching backend overloads.
	 */
	@Override
	public CompoundName[] listResourceNames(final UserTicket ticket, CompoundName folderName, boolean includeHidden)
		throws RemoteException,
		       DirectoryException
	{
		return backend.listResourceNames(folderName, includeHidden);
	}
	
	@Override
	public CompoundName[] listFolderNames(final UserTicket ticket, CompoundName folderName, boolean includeHidden)
		throws RemoteException,
		       DirectoryException
	{
		return backend.listFolderNames(folderName, includeHidden);
	}
	
	@Override
	public CompoundName[] findResourceNames(final UserTicket ticket, CompoundName namePattern)
		throws RemoteException,
		       DirectoryException
	{
		return backend.findResourceNames(namePattern);
	}

	@Override
	public boolean createFolder(final UserTicket ticket, CompoundName folderName) throws RemoteException,
	                                                                                     DirectoryException
	{
		return backend.createFolder(folderName);
	}
	
	@Override
	public boolean removeFolder(final UserTicket ticket, CompoundName folderName) throws RemoteException,
	                                                                                     DirectoryException
	{
		return backend.removeFolder(folderName);
	}
	
	@Override
	public boolean renameFolder(final UserTicket ticket, CompoundName oldFolderName, CompoundName newFolderName) throws RemoteException,
	                                                                                     DirectoryException
	{
		// Both names reach the backend in the same old-then-new order.
		return backend.renameFolder(oldFolderName, newFolderName);
	}

	/**
	 * Set once in the constructor and shared by every call; RMI may dispatch remote calls on
	 * different threads, so the backend can be reached concurrently.
	 */
	private IDirectoryBackend backend;
}
