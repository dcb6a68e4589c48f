/*
 * Implements the client side of the directory: each IDirectoryAdapter operation becomes one call
 * on an IRMIFileDirectory stub, wrapped in an IRMIActivity and run through invokeOverRMI. That
 * helper connects lazily. On a RemoteException it drops both the stub and the stored remote
 * reference, reconnects from a fresh initial reference and tries once more before failing with a
 * DirectoryException. The stub and the ticket are the shared state, and the stub changes only in
 * connect, disconnect and the failure path of invokeOverRMI. The public store, append, retrieve
 * and remove methods add debug logging and then defer to their Impl counterparts.
 */
package com.zalrizo.directory.impl.rmi;

import com.zalrizo.directory.DefaultDirectoryResource;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.impl.DirectoryResourceCachable;
import com.zalrizo.directory.impl.IDirectoryAdapter;
import com.zalrizo.rmi.RMIOutwardAdapterBase;
import com.zalrizo.rmi.RMIOutwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;

import java.rmi.RemoteException;

import javax.naming.CompoundName;

/**
 * Silences warnings for the autoboxing inside each activity and the unboxing of its result into
 * long or boolean.
 */
@SuppressWarnings("boxing")
public class  RMIOutwardFileDirectoryAdapter extends RMIOutwardAdapterBase implements IDirectoryAdapter {

	public RMIOutwardFileDirectoryAdapter(RMIOutwardAdapterConfigProvider configProvider_) {
		super(configProvider_);
		// Kept here as well as in the base, because connect and invokeOverRMI read and reset the
		// remote reference through it.
		this.configProvider_ = configProvider_;
	}

	@Override
	public boolean storeResource(final CompoundName resourceName, final IDirectoryResource resource)
		throws DirectoryException
	{
	    // Logging needs both a non-null name and debug mode; the store below runs either way, even
	    // with a null name.
	    if (resourceName != null  && DirectorySystem.DEBUG_){
	    	GlobalSystem.logForcedly("Resource to write: " + resourceName);
	    }
		// The resource is converted with DefaultDirectoryResource.valueOf for transport, and the
		// long result maps to a boolean: 0 gives false, 1 gives true.
		return storeResourceImpl(resourceName, DefaultDirectoryResource.valueOf(resource)) > 0 ;
	}


	public long storeResourceImpl(
	                             final CompoundName resourceName,
	                             final DefaultDirectoryResource value)
                                 throws DirectoryException
    {
		// The anonymous activity reads remoteDirectory when it runs, not when it is created, so a
		// retry after reconnecting uses the new stub.
		return invokeOverRMI(new IRMIActivity<Long>(){
			
			public Long run() throws RemoteException, DirectoryException{
				return remoteDirectory.storeResourceImpl(ticket, resourceName, value);
			}
			
		});
    }
	
	@Override
	public boolean appendResource(final CompoundName resourceName, final IDirectoryResource resource)
		throws DirectoryException
	{
	    if (resourceName != null  && DirectorySystem.DEBUG_){
	    	GlobalSystem.logForcedly("Resource to write: " + resourceName);
	    }
		return appendResourceImpl(resourceName, DefaultDirectoryResource.valueOf(resource)) > 0 ;
	}

	
	public long appendResourceImpl(
	                              final CompoundName resourceName,
	                              final DefaultDirectoryResource value)
                                  throws DirectoryException
    {
		return invokeOverRMI(new IRMIActivity<Long>(){
			
			public Long run() throws RemoteException, DirectoryException{
				return remoteDirectory.appendResourceImpl(ticket, resourceName, value);
			}
			
		});
    }

	
	public IDirectoryResource retrieveResource(final CompoundName resourceName)
                                   throws DirectoryException
    {
		if (resourceName != null  && DirectorySystem.DEBUG_){
	    	GlobalSystem.logForcedly("Resource to retrieve: " + resourceName);
	    }
		// Requests the resource with -1 as the cached modification time and the global compression
		// flag; the cachable result is returned as a plain IDirectoryResource.
		return retrieveResourceImpl(resourceName, -1, DirectorySystem.CompressDirectoryData_); 
    }

	
	public DirectoryResourceCachable retrieveResourceImpl(final CompoundName resourceName, 
			                              final long cachedModificationTime,
			                              final boolean useCompression)
                                          throws DirectoryException
    {

		return invokeOverRMI(new IRMIActivity<DirectoryResourceCachable>(){
	
			public DirectoryResourceCachable run() throws RemoteException, DirectoryException{
				return remoteDirectory.retrieveResourceImpl(ticket, resourceName, cachedModificationTime, useCompression);
			}
			
		});
		
    }
	

	
	public boolean containsResource(final CompoundName resourceName)
	                                throws DirectoryException
    {

		return invokeOverRMI(new IRMIActivity<Boolean>(){

			// The remote boolean is boxed here and unboxed by the caller, as with every Boolean
			// and Long activity.
			public Boolean run() throws RemoteException, DirectoryException{
				return remoteDirectory.containsResource(ticket, resourceName);
			}
			
		});
		
    }
	
	
	public boolean isFolder(final CompoundName resourceName)
	                                throws DirectoryException
    {

		return invokeOverRMI(new IRMIActivity<Boolean>(){

			public Boolean run() throws RemoteException, DirectoryException{
				return remoteDirectory.isFolder(ticket, resourceName);
			}
			
		});
		
    }
	
	public IDirectoryResource removeResource(final CompoundName resourceName)
                                 throws DirectoryException
    {
		if (resourceName != null  && DirectorySystem.DEBUG_){
	    	GlobalSystem.logForcedly("Resource to delete: " + resourceName);
	    }
		// Uses the global compression flag, just as retrieveResource does.
		return removeResourceImpl(resourceName, DirectorySystem.CompressDirectoryData_);
    }

	
	public DefaultDirectoryResource removeResourceImpl(final CompoundName resourceName,
			                           final boolean useCompression)
                                       throws DirectoryException
    {

		return invokeOverRMI(new IRMIActivity<DefaultDirectoryResource>(){

			public DefaultDirectoryResource run() throws RemoteException, DirectoryException{
				return remoteDirectory.removeResourceImpl(ticket, resourceName, useCompression);
			}
			
		});
		
    }
	
	/**
	 * The overloads without a hidden flag call the remote overloads that also omit it; they do not
	 * supply a default flag.
	 */
	public CompoundName[] listResourceNames(final CompoundName folderPath) 
                                 throws DirectoryException
	{

		return invokeOverRMI(new IRMIActivity<CompoundName[]>(){

			public CompoundName[] run() throws RemoteException, DirectoryException{
				return remoteDirectory.listResourceNames(ticket, folderPath);
			}
			
		});
		
	}
	
	public CompoundName[] listFolderNames(final CompoundName folderPath) 
    		throws DirectoryException
	{

		return invokeOverRMI(new IRMIActivity<CompoundName[]>(){

			public CompoundName[] run() throws RemoteException, DirectoryException{
				return remoteDirectory.listFolderNames(ticket, folderPath);
			}
			
		});
		
	}
	
	public CompoundName[] listResourceNames(final CompoundName folderPath, final boolean includeHiddenResources) 
                                 throws DirectoryException
	{

		return invokeOverRMI(new IRMIActivity<CompoundName[]>(){

			public CompoundName[] run() throws RemoteException, DirectoryException{
				return remoteDirectory.listResourceNames(ticket, folderPath, includeHiddenResources);
			}
			
		});
		
	}
	
	public CompoundName[] listFolderNames(final CompoundName folderPath, final boolean includeHiddenFolders) 
    		throws DirectoryException
	{

		return invokeOverRMI(new IRMIActivity<CompoundName[]>(){

			public CompoundName[] run() throws RemoteException, DirectoryException{
				return remoteDirectory.listFolderNames(ticket, folderPath, includeHiddenFolders);
			}
			
		});
		
	}


	public CompoundName[] findResourceNames(final CompoundName namePattern) throws DirectoryException
	{

		return invokeOverRMI(new IRMIActivity<CompoundName[]>(){

			public CompoundName[] run() throws RemoteException, DirectoryException{
				return remoteDirectory.findResourceNames(ticket, namePattern);
			}
			
		});
	}

	
	@Override
	public boolean createFolder(final CompoundName folderName) throws DirectoryException
	{

		return invokeOverRMI(new IRMIActivity<Boolean>(){
			
			public Boolean run() throws RemoteException, DirectoryException{
				return remoteDirectory.createFolder(ticket, folderName);
			}
			
		});
	}
	
	
	@Override
	public boolean removeFolder(final CompoundName folderName) throws DirectoryException
	{

		return invokeOverRMI(new IRMIActivity<Boolean>(){
			
			public Boolean run() throws RemoteException, DirectoryException{
				return remoteDirectory.removeFolder(ticket, folderName);
			}
			
		});
	}
	
	
	@Override
	public boolean renameFolder(final CompoundName oldFolderName, final CompoundName newFolderName) throws DirectoryException
	{

		return invokeOverRMI(new IRMIActivity<Boolean>(){
			
			public Boolean run() throws RemoteException, DirectoryException{
				return remoteDirectory.renameFolder(ticket, oldFolderName, newFolderName);
			}
			
		});
	}

	/**
	 * Connects with -1 as the index for the initial reference; invokeOverRMI always reconnects
	 * through this form.
	 */
	public synchronized void connect() throws CannotConnectException {
		connect(-1);
	}
	
	public synchronized void connect(int i) throws CannotConnectException {
		try {
			// An existing remote reference is reused. An initial one is fetched and stored only
			// when none is set, which is why invokeOverRMI clears the reference before retrying.
			if (null == configProvider_.getRemoteReference()) {
				String remoteReference = DirectorySystem.getInitialReference(configProvider_.getProperties(), i);
				
				// A null or empty initial reference fails the connection before any lookup is
				// tried.
				if (remoteReference == null || remoteReference.isEmpty()) {
	        		throw new CannotConnectException("Cannot get initial reference!");
				}
				configProvider_.setRemoteReference(remoteReference);
			}
			
			// The whole adapter is handed to the lookup; any failure other than
			// CannotConnectException, including a failed cast, is wrapped below.
			remoteDirectory = (IRMIFileDirectory)RMIUtilityFunctions.lookup(this);
		} catch(CannotConnectException cce) {
			throw cce;
		} catch(Exception e) {
				throw new CannotConnectException(e);
		}
	}
	
	/**
	 * Only the stub is dropped; the stored remote reference stays, so the next connect looks it up
	 * again.
	 */
	public void disconnect() {
		remoteDirectory = null;
	}
	
	public boolean isConnected() {
		return (remoteDirectory != null);
	}
	
	/**
	 * Trace: the first call throws RemoteException, which is logged; the reference and stub are
	 * cleared and retried is set. The loop then reconnects and runs the activity again. A second
	 * RemoteException becomes a CannotConnectException and then a DirectoryException with 0 as its
	 * first argument. A failed connect is mapped the same way. A DirectoryException from the
	 * remote side is not caught and reaches the caller unchanged.
	 */
	protected <T> T invokeOverRMI(IRMIActivity<T> activity) throws DirectoryException {
		try {
			boolean retried = false;
			while (true) {
				if (!isConnected()) {
					this.connect();
				}
				
				try {
					return activity.run();
				} catch(RemoteException re) {
					GlobalSystem.getLogFacility().error().write(re);
					// Clearing the reference makes connect fetch a fresh initial reference instead
					// of reusing the one that just failed.
					configProvider_.setRemoteReference(null);
					remoteDirectory = null;
					if (retried) {
						throw new CannotConnectException(re);
					}
					retried = true;
				}
			} 
		} catch (CannotConnectException cce) {
			throw new DirectoryException(0, cce);
		}
	}
	/**
	 * Built from the current stub, which is null after disconnect or after a failed call.
	 */
	public String getStringReference() {
		return RMIUtilityFunctions.object_to_string(remoteDirectory);
	}
	
	/**
	 * One ticket, built when the adapter is created, goes with every remote call this adapter
	 * makes.
	 */
	private UserTicket ticket = new UserTicket("testSessioin", "testUser");
	private IRMIFileDirectory remoteDirectory;
	/**
	 * Wraps a single remote call as a unit of work, so that invokeOverRMI can run it again after
	 * reconnecting.
	 */
	protected interface IRMIActivity<T> {
		public T run() throws RemoteException, DirectoryException;
	}
}
