package com.zalrizo.util;

import com.zalrizo.directory.DefaultDirectoryResource;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.util.task.IPreloadedTaskHelper;
import com.zalrizo.util.task.ITask;
import com.zalrizo.util.task.PreloadedTaskExecutor;
import com.zalrizo.util.xml.XMLData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * Singleton class for loading resources.
 * @see ILoader
 * @see ResourcePath
 */
public class ResourceLoader implements IResourceLister{
	/**
	 * Name of the system property holding the root directory of the resource cache; caching is enabled only if it is set.
	 */
	public static final String RESOURCE_CACHE_ROOT= "resourceCache"; //$NON-NLS-1$
	/**
	 * Orders files by last-modified time, oldest first; Long.compare avoids the overflow an int
	 * subtraction of two long times could cause. FileLoader.listResourceNames sorts its listing
	 * with it.
	 */
	public static final Comparator<File> LAST_MODIFIED_TIME_COMPARATOR= new Comparator<File>(){
		@Override
		public int compare(File o1, File o2){
			return Long.compare(o1.lastModified(), o2.lastModified());
		}
	};

	/**
	 * Shared Ant-style matcher; isPattern asks it whether a path holds wildcards such as * or ?,
	 * which decides whether findResources searches or just returns the path.
	 */
	private static final PathMatcher pathMatcher= new AntPathMatcher();

	public static final String PROTOCOL_PATH_DELIMITER= "://";//$NON-NLS-1$

	/**
	 * The single instance behind getInstance and every static helper; it stays null until
	 * initialize succeeds, and initialize refuses to replace it once it is set.
	 */
	protected static ResourceLoader Instance_;
	/**
	 * Set by startPreloading and cleared by stopPreloaderTaskExecutor; volatile, so a change is
	 * visible to loadResource calls on other threads.
	 */
	private volatile PreloadedTaskExecutor preloader;

	static{
		// Registers the default instance at class load, so callers can use getInstance without
		// calling initialize themselves. If setup throws, Instance_ stays null and getInstance
		// reports the loader as not initialized.
		try{
			initialize();
		}catch(ResourceLoaderException e){
		}
	}

	/**
	 * One chunk in readFully's chain: buffer_ holds bytes and infillCounter_ counts how many of
	 * them are filled, from 0 up to buffer_.length.
	 */
	private static final class BufferItem{
		int infillCounter_;
		byte[] buffer_;

		/**
		 * Zero or negative sizes are rejected, so every chunk has room for at least one byte and
		 * readFully never asks for a zero-length read into a fresh chunk.
		 */
		public BufferItem(int size){
			if(size > 0){
				this.buffer_= new byte[size];
				this.infillCounter_= 0;
			}else{
				throw new IllegalArgumentException("size <= 0"); //$NON-NLS-1$
			}
		}

		public final int available(){
			return buffer_.length - infillCounter_;
		}

		/**
		 * True when infillCounter_ has reached the buffer length, meaning no room is left;
		 * readFully then starts a new chunk.
		 */
		public final boolean empty(){
			return buffer_.length == infillCounter_;
		}

		/**
		 * Fraction of the chunk already filled, from 0.0 to 1.0; readFully compares it with its
		 * 0.95 threshold.
		 */
		public final double infillRate(){
			return (double)infillCounter_ / (double)buffer_.length;
		}
	}

	/**
	 * Protected so a subclass instance can be handed to initialize(ResourceLoader); otherwise
	 * instances come only from initialize().
	 */
	protected ResourceLoader(){
		super();
	}

	/**
	 * Reads a stream to its end into a chain of BufferItem chunks, then copies them into one array
	 * of exactly the bytes read. in.available() steers chunk sizes: a new chunk is started when
	 * the stream reports more than fits and the current chunk is at least 95% full, or when the
	 * current chunk is full.
	 */
	private static byte[] readFully(InputStream in) throws IOException{
		if(in == null){
			throw new IOException("Cannot read from null input stream."); //$NON-NLS-1$
		}

		// Tuning for the chunk chain: the first chunk holds 1024 bytes, each regular new chunk is
		// 5% larger than the previous regular one, and a chunk counts as nearly full at 95%.
		int initialCapacity= 1024;//defaultBufferSize
		double extendRate= 1.05d;//defaultExtendRate
		double lazyPeriod= 0.95d;//defaultLazyPeriod

		// boundary is 0.95 squared, about 0.9025. With the first regular size (int)(1024 * 1.05) =
		// 1075, a reported backlog below (int)(1075 * 0.9025) = 970 bytes gets a 1075-byte chunk,
		// and a larger backlog gets a chunk of exactly its size.
		double boundary= lazyPeriod * lazyPeriod;
		List<BufferItem> dataStorage= new LinkedList<BufferItem>();
		int dataStorageCapacity= (int)(initialCapacity * extendRate);

		BufferItem current= new BufferItem(initialCapacity);
		dataStorage.add(current);
		int availableInStream, totalRead= 0, rc= 0;
		while(true){
			availableInStream= in.available();
			// Example with a 3000-byte stream whose available() reports the remaining bytes: the
			// first pass reads 1024 into the first chunk; the second sees 1976 waiting and a full
			// chunk, so it adds a 1976-byte chunk and fills it; the third sees 0 waiting and a
			// full chunk, adds a 256-byte chunk, and read returns -1. The result holds 1024 + 1976
			// = 3000 bytes.
			if(((availableInStream > current.available()) && current.infillRate() >= lazyPeriod)){

				// Small backlogs get the next regular size, which then grows by 5% (1075, then
				// 1128 and so on); large ones get a chunk sized to the backlog so a single read
				// can take all of it.
				if(availableInStream < (int)(dataStorageCapacity * boundary)){
					current= new BufferItem(dataStorageCapacity);
					dataStorageCapacity= (int)(dataStorageCapacity * extendRate);
				}else{
					current= new BufferItem(availableInStream);
				}
				dataStorage.add(current);
			}else if(current.empty()){
				current= new BufferItem(initialCapacity / 4);
				dataStorage.add(current);
			}

			// Reads at most the reported backlog when there is one, and never more than the
			// chunk's free room; with no backlog reported it offers the whole free room and blocks
			// until data arrives or the stream ends.
			rc= in.read(current.buffer_, current.infillCounter_, availableInStream > 0 ? Math.min(availableInStream, current.available()) : current.available());
			if(rc == -1){
				break;
			}

			current.infillCounter_+= rc;
			totalRead+= rc;
		}

		// The stream is closed here once it has ended, so callers hand the stream over and must
		// not read it afterwards.
		in.close();
		byte[] data= new byte[totalRead];
		int position= 0;
		// Chunks are copied in the order they were filled, taking only the filled part of each, so
		// a trailing unfilled chunk adds nothing.
		for(ListIterator<BufferItem> it= dataStorage.listIterator(); it.hasNext();){
			current= it.next();
			System.arraycopy(current.buffer_, 0, data, position, current.infillCounter_);
			position+= current.infillCounter_;
		}
		return data;
	}

	/**
	 * Rebuilds the registry from nothing; the clears let a repeated call start empty instead of
	 * failing on duplicate protocols. Registration order matters: directory, file and classpath
	 * are the fallback order for paths without a registered protocol.
	 */
	protected void setup() throws ResourceLoaderException{
		loadersByProtocol.clear();
		nonStrictLoaders.clear();

		addLoader(new DirectoryLoader());
		addLoader(new FileLoader());
		addLoader(new ClasspathLoader());

		// When the resourceCache property names a root folder, the cached URL loaders keep their
		// copies under root/http, root/https and root/ftp; without it they get no cache.
		String resourceCacheRoot= System.getProperty(RESOURCE_CACHE_ROOT);
		if(resourceCacheRoot != null){
			System.out.println(RESOURCE_CACHE_ROOT + " is set to " + resourceCacheRoot); //$NON-NLS-1$
		}

		addLoader(new UrlLoader("http", "http", resourceCacheRoot != null ? new FileSystemBasedResourceCache(resourceCacheRoot + "/http") : null));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		addLoader(new UrlLoader("httpnc", "http", null));//$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
		addLoader(new UrlLoader("https", "https", resourceCacheRoot != null ? new FileSystemBasedResourceCache(resourceCacheRoot + "/https") : null));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		addLoader(new UrlLoader("httpsnc", "https", null));//$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
		addLoader(new UrlLoader("ftp", "ftp", resourceCacheRoot != null ? new FileSystemBasedResourceCache(resourceCacheRoot + "/ftp") : null));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		addLoader(new UrlLoader("ftpnc", "ftp", null));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The static block already calls this, so an explicit call after a successful class load
	 * throws already-initialized.
	 */
	public static void initialize() throws ResourceLoaderException{
		initialize(new ResourceLoader());
	}

	/**
	 * setup runs before Instance_ is assigned, so a failing setup leaves the loader uninitialized
	 * and a later call can try again, while a second successful initialization is refused.
	 */
	public static void initialize(ResourceLoader resourceLoader) throws ResourceLoaderException{
		if(isInitialized()){
			throw ResourceLoaderException.createResourceLoaderAlreadyInitialized();
		}else{
			resourceLoader.setup();
			Instance_= resourceLoader;
		}
	}

	/**
	 * Switches loadResource to go through a PreloadedTaskExecutor; Instance_ must already be set.
	 * The helper is attached before the executor is initialized from preloadersDescription, and
	 * the executor is stored on Instance_ before it starts. The registered initializer stops and
	 * clears it through stopPreloaderTaskExecutor.
	 */
	public static void startPreloading(XMLData preloadersDescription){
		PreloadedTaskExecutor exec= new PreloadedTaskExecutor();
		exec.setTaskHelper(new ResourceLoadTaskHelper());
		exec.initialize(preloadersDescription);
		Instance_.preloader= exec;
		exec.start();

		GlobalSystem.registerInitializer(new IInitializer(){
			@Override
			public void initialize(){
				Instance_.stopPreloaderTaskExecutor();
			}
		});
	}

	public static boolean isInitialized(){
		return Instance_ != null;
	}

	/**
	 * Throws rather than returning null, so every static helper fails with a
	 * ResourceLoaderException before initialization.
	 */
	public static ResourceLoader getInstance() throws ResourceLoaderException{
		if(isInitialized()){
			return Instance_;
		}else{
			throw (ResourceLoaderException)ResourceLoaderException.createResourceWasNotInitialized().fillInStackTrace();
		}
	}

	/**
	 * Goes through loadResource, so it uses the preloader while one is running.
	 */
	public static byte[] load(String pathToResource) throws ResourceLoaderException{
		return getInstance().loadResource(pathToResource);
	}

	public static String loadAsString(String pathToResource) throws ResourceLoaderException{
		return UtilityFunctions.bytesToString(load(pathToResource));
	}

	/**
	 * Unlike load, streams never go through the preloader.
	 */
	public static InputStream getInputStream(String pathToResource) throws ResourceLoaderException{
		return getInstance().getResourceInputStream(pathToResource);
	}

	public static void save(String pathToResource, byte[] data) throws ResourceLoaderException{
		save(pathToResource, data, false);
	}

	/**
	 * Both save forms pass fixBareFileName as false, so a path without a protocol throws instead
	 * of going to the directory loader.
	 */
	public static void save(String pathToResource, byte[] data, boolean append) throws ResourceLoaderException{
		if(append){
			getInstance().appendResource(pathToResource, data);
		}else{
			getInstance().saveResource(pathToResource, data);
		}
	}

	public static boolean isPattern(String pathToResource){
		return pathMatcher.isPattern(pathToResource);
	}

	/**
	 * Checks whether the given pathToResource denotes a resource that exists. The loading will not be performed.
	 *
	 * @param pathToResource
	 *           full-name, including folder information/patch, of resource that should be loaded.
	 * @return {@code true} if specified pathToResource exists, otherwise {@code false}.
	 * @throws ResourceLoaderException
	 */
	public static boolean doesResourceExist(String pathToResource) throws ResourceLoaderException{
		// Uses the non-strict search, so a bare or unknown-protocol path is checked against every
		// non-strict loader.
		return doesResourceExist(pathToResource, false);
	}

	/**
	 * Checks whether the given pathToResource denotes a resource that exists. The loading will not be performed.
	 *
	 * @param pathToResource
	 *           full-name, including folder information/patch, of resource that should be loaded.
	 * @param assumeStrictFormat
	 *           if {@code true}, non-strict loaders are not asked when no loader is registered for the path's protocol.
	 * @return {@code true} if specified pathToResource exists, otherwise {@code false}.
	 * @throws ResourceLoaderException
	 */
	public static boolean doesResourceExist(String pathToResource, boolean assumeStrictFormat) throws ResourceLoaderException{
		// A malformed path (null, empty, or with more than one protocol delimiter) makes the
		// method return false instead of throwing.
		ResourcePath resourcePath= null;
		try{
			resourcePath= new ResourcePath(pathToResource);
		}catch(ResourceLoaderException e){
		}

		if(resourcePath != null){
			ResourceLoader resourceLoader= getInstance();
			ILoader loader= resourceLoader.getLoader(resourcePath.getProtocol());
			if(loader != null){
				return loader.doesResourceExist(resourcePath.getPath());
			}else if(!assumeStrictFormat){
				for(ILoader nsLoader : resourceLoader.nonStrictLoaders){
					if(nsLoader.doesResourceExist(resourcePath.getPath())){
						return true;
					}
				}
			}
		}

		return false;
	}

	public static void remove(String pathToResource) throws ResourceLoaderException{
		// Only the loader for the exact protocol is used, with no non-strict fallback; a missing
		// resource is reported as not found before the loader's remove is called.
		ResourcePath resourcePath= new ResourcePath(pathToResource);
		ILoader loader= getInstance().getLoader(resourcePath.getProtocol());
		if(loader != null){
			if(loader.doesResourceExist(resourcePath.getPath())){
				loader.remove(resourcePath.getPath());
			}else{
				throw (ResourceLoaderException)ResourceLoaderException.createResourceNotFoundException(pathToResource).fillInStackTrace();
			}
		}else{
			throw (ResourceLoaderException)ResourceLoaderException.createLoaderNotRegisteredException(pathToResource).fillInStackTrace();
		}
	}

	public static boolean isAbsolutePath(String pathToResource) throws ResourceLoaderException{
		for(String protocol : getInstance().loadersByProtocol.keySet()){
			if(pathToResource.startsWith(protocol + PROTOCOL_PATH_DELIMITER)){
				return true;
			}
		}

		return false;
	}

	public static String getProtocol(String pathToResource){
		return pathToResource.substring(0, pathToResource.indexOf(PROTOCOL_PATH_DELIMITER));
	}

	/**
	 * Keyed by protocol name in registration order; isAbsolutePath walks its keys.
	 */
	private final Map<String, ILoader> loadersByProtocol= new LinkedHashMap<String, ILoader>();
	/**
	 * The non-strict subset of loadersByProtocol, in registration order; getPotentialLoaders and
	 * doesResourceExist fall back to it.
	 */
	private final List<ILoader> nonStrictLoaders= new ArrayList<ILoader>();

	/**
	 * Rejects a second loader for the same protocol. Strictness is read once here, and that
	 * reading decides whether the loader joins the fallback list.
	 */
	public void addLoader(ILoader loader) throws ResourceLoaderException{
		if(getLoader(loader.getProtocolName()) != null){
			throw (ResourceLoaderException)ResourceLoaderException.createLoaderAlreadyRegisteredException(loader.getProtocolName()).fillInStackTrace();
		}else{
			loadersByProtocol.put(loader.getProtocolName(), loader);
			if(!loader.isStrict()){
				nonStrictLoaders.add(loader);
			}
		}
	}

	public ILoader getLoader(String protocol){
		return loadersByProtocol.get(protocol);
	}

	Iterable<ILoader> getPotentialLoaders(String protocol){
		ILoader strictLoader= getLoader(protocol);
		return strictLoader != null ? Collections.<ILoader>singleton(strictLoader) : nonStrictLoaders;
	}

	/**
	 * Loads resource, specified by 'pathToResource', and returns data.
	 *
	 * @param pathToResource
	 *           full-name, including folder information/patch, of resource that should be loaded.
	 * @return resource data.
	 * @throws ResourceLoaderException
	 */
	public byte[] loadResource(String pathToResource) throws ResourceLoaderException{
		// A null path skips the preloader so that ResourcePath reports it as malformed directly;
		// while preloading runs, other paths become a ResourceLoadTask that ends in
		// loadFromLoaders.
		return preloader == null || pathToResource == null ? loadFromLoaders(pathToResource) : preloader.execute(new ResourceLoadTask(pathToResource));
	}

	private byte[] loadFromLoaders(String pathToResource) throws ResourceLoaderException{
		ResourcePath resourcePath= new ResourcePath(pathToResource);
		String protocol= resourcePath.getProtocol();
		String path= resourcePath.getPath();

		// The first loader that returns data wins. A ResourceLoaderException from a candidate is
		// kept, each one replacing the one before, and the next candidate is tried;
		// UnsupportedOperationException is skipped without being kept. If none succeeds, the last
		// kept exception or a not-found for the full path is thrown.
		ResourceLoaderException lastException= null;
		for(ILoader loader : getPotentialLoaders(protocol)){
			try{
				return loader.load(path);
			}catch(ResourceLoaderException e){
				lastException= e;
			}catch(UnsupportedOperationException ig){
			}
		}
		throw lastException != null ? lastException : (ResourceLoaderException)ResourceLoaderException.createResourceNotFoundException(pathToResource).fillInStackTrace();
	}

	public InputStream getResourceInputStream(String pathToResource) throws ResourceLoaderException{
		ResourcePath resourcePath= new ResourcePath(pathToResource);
		String protocol= resourcePath.getProtocol();
		String path= resourcePath.getPath();

		// Same candidate loop as loadFromLoaders; the caller owns the returned stream and must
		// close it.
		ResourceLoaderException lastException= null;
		for(ILoader loader : getPotentialLoaders(protocol)){
			try{
				return loader.getInputStream(path);
			}catch(ResourceLoaderException e){
				lastException= e;
			}catch(UnsupportedOperationException ig){
			}
		}
		throw lastException != null ? lastException : (ResourceLoaderException)ResourceLoaderException.createResourceNotFoundException(pathToResource).fillInStackTrace();
	}

	public void saveResource(String pathToResource, byte[] data) throws ResourceLoaderException{
		saveResource(pathToResource, data, false, false);
	}

	public void appendResource(String pathToResource, byte[] data) throws ResourceLoaderException{
		saveResource(pathToResource, data, false, true);
	}

	public void saveResource(String pathToResource, byte[] data, boolean fixBareFileName) throws ResourceLoaderException{
		saveResource(pathToResource, data, fixBareFileName, false);
	}

	/**
	 * Saves resource.
	 *
	 * @param pathToResource
	 *           full-name, including folder information/patch, of resource that should be saved.
	 * @param fixBareFileName
	 *           whether a resource name without protocol name should be saved through the 'directory' loader instead of failing.
	 * @throws ResourceLoaderException
	 *
	 * @see ILoader#save(String, byte[], boolean)
	 */
	public void saveResource(String pathToResource, byte[] data, boolean fixBareFileName, boolean append) throws ResourceLoaderException{
		ResourcePath resourcePath= new ResourcePath(pathToResource);
		if(resourcePath.getProtocol() == null || resourcePath.getProtocol().length() < 1){
			if(fixBareFileName){
				resourcePath= new ResourcePath(DirectoryLoader.PROTOCOL, resourcePath.getPath());
			}else{
				throw (ResourceLoaderException)ResourceLoaderException.createCouldNotSaveWithoutProtocolName(pathToResource).fillInStackTrace();
			}
		}

		ILoader loader= getLoader(resourcePath.getProtocol());
		if(loader != null){
			loader.save(resourcePath.getPath(), data, append);
		}else{
			throw (ResourceLoaderException)ResourceLoaderException.createLoaderNotRegisteredException(pathToResource).fillInStackTrace();
		}
	}

	@Override
	public String[] listResourceNames(String folder) throws ResourceLoaderException{
		return listResourceNames(folder, false);
	}

	public String[] listResourceNames(String folder, boolean includeHiddenIfPossible) throws ResourceLoaderException{
		ResourcePath resourcePath= new ResourcePath(folder);
		String protocol= resourcePath.getProtocol();
		String path= resourcePath.getPath();

		// Unlike loading, the first exception is kept, not the last. Loaders in this class report
		// unsupported listing with a ResourceLoaderException, so that can be the one thrown.
		ResourceLoaderException lastException= null;
		for(ILoader loader : getPotentialLoaders(protocol)){
			try{
				String[] directoryContent= loader.listResourceNames(path, includeHiddenIfPossible);
				protocol= loader.getProtocolName();
				for(int a= 0; a < directoryContent.length; a++){
					directoryContent[a]= protocol + PROTOCOL_PATH_DELIMITER + directoryContent[a];
				}
				return directoryContent;
			}catch(ResourceLoaderException e){
				if(lastException == null){
					lastException= e;
				}
			}catch(UnsupportedOperationException ig){
			}
		}
		throw lastException != null ? lastException : (ResourceLoaderException)ResourceLoaderException.createResourceNotFoundException(folder).fillInStackTrace();
	}

	/**
	 * Needs a loader for the exact protocol; without one the path is reported as not found.
	 */
	public boolean isFolder(String pathToResource) throws ResourceLoaderException{
		ResourcePath resourcePath= new ResourcePath(pathToResource);
		ILoader loader= getLoader(resourcePath.getProtocol());
		if(loader != null){
			return loader.isFolder(resourcePath.getPath());
		}else{
			throw (ResourceLoaderException)ResourceLoaderException.createResourceNotFoundException(pathToResource).fillInStackTrace();
		}
	}

	public void rename(String pathToCurrentFile, String pathToNewFile) throws ResourceLoaderException{
		ResourcePath oldResourcePath= new ResourcePath(pathToCurrentFile);
		ResourcePath newResourcePath= new ResourcePath(pathToNewFile);
		// Both paths must carry the same protocol, so a rename cannot move a resource between
		// loaders. Two bare paths pass this check but then find no loader for the empty protocol
		// after setup and are reported as not found.
		if(!oldResourcePath.getProtocol().equals(newResourcePath.getProtocol())){
			throw (ResourceLoaderException)ResourceLoaderException.createCouldNotRename(pathToCurrentFile, pathToNewFile).fillInStackTrace();
		}
		
		ILoader loader= getLoader(oldResourcePath.getProtocol());
		if(loader != null){
			loader.rename(oldResourcePath.getPath(), newResourcePath.getPath());
		}else{
			throw (ResourceLoaderException)ResourceLoaderException.createResourceNotFoundException(pathToCurrentFile).fillInStackTrace();
		}
	}

	public String[] findResources(String pathWithWildcards) throws ResourceLoaderException{
		// A path without wildcards is returned unchanged as the only result, with no check that it
		// exists.
		if(isPattern(pathWithWildcards)){
			ResourcePath resourcePath= new ResourcePath(pathWithWildcards);
			String protocol= resourcePath.getProtocol();
			String pattern= resourcePath.getPath();

			ResourceLoaderException lastException= null;
			List<String> foundResources= new ArrayList<String>();
			// Unlike loading, every candidate is asked and all matches are collected, each
			// prefixed with its loader's protocol; one loader's failure does not discard another's
			// matches. Other Throwables are wrapped as not found, and the last failure is thrown
			// only when nothing matched.
			for(ILoader loader : getPotentialLoaders(protocol)){
				try{
					String[] paths= loader.findResourceNames(pattern);
					String loaderProtocol= loader.getProtocolName();
					for(String path : paths){
						foundResources.add(loaderProtocol + PROTOCOL_PATH_DELIMITER + path);
					}
				}catch(ResourceLoaderException e){
					lastException= e;
				}catch(Throwable e){
					lastException= ResourceLoaderException.createResourceNotFoundException(pathWithWildcards, e);
				}
			}

			if(!foundResources.isEmpty()){
				return foundResources.toArray(new String[foundResources.size()]);
			}else{
				throw lastException != null ? lastException : (ResourceLoaderException)ResourceLoaderException.createResourceNotFoundException(pathWithWildcards).fillInStackTrace();
			}
		}else{
			return new String[]{pathWithWildcards};
		}
	}

	/**
	 * Afterwards loadResource loads directly again. It acts on Instance_, not on the receiver.
	 */
	public void stopPreloaderTaskExecutor(){
		if(Instance_.preloader != null){
			Instance_.preloader.stop();
			Instance_.preloader= null;
		}
	}

	/**
	 * Interface for class that performs loading of resources.
	 *
	 * @see ResourcePath
	 * @see ResourceLoader
	 * @see ResourceLoader#addLoader(ILoader)
	 * @see ResourceLoader#getLoader(String)
	 */
	public interface ILoader extends IResourceLister{
		/**
		 * Returns the protocol name for this loader. A strict loader is used only for paths with exactly this protocol; non-strict loaders are also tried
		 * for paths whose protocol has no registered loader.
		 * @return loader's protocol name.
		 */
		public String getProtocolName();

		/**
		 * Performs loading of the resource specified by the given path.
		 * @param pathToResource
		 *           full-name, including folder information/patch, of resource that should be loaded.
		 * @return loaded resource data.
		 * @throws ResourceLoaderException
		 *            if resource was not found or could not be loaded.
		 */
		public byte[] load(String pathToResource) throws ResourceLoaderException;

		/**
		 * Retrieves the input stream to read content of resource specified by the given path. The caller is responsible for closing the stream, after receiving it.
		 * @param pathToResource
		 *           full-name, including folder information/patch, of the target resource.
		 * @return stream to read the content of the specified resource from.
		 * @throws ResourceLoaderException
		 *            if corresponding resource does not exist.
		 * @exception UnsupportedOperationException
		 *               if this loader does not support stream retrieval.
		 */
		public InputStream getInputStream(String pathToResource) throws ResourceLoaderException;

		/**
		 * Saves data specified of the given path.
		 * @param pathToResource
		 *           full-name, including folder information/patch, of the resource to save.
		 * @param resourceData
		 *           data to save.
		 * @param append
		 *           indicates that specified data should be appended to the resource instead of rewriting all its content.
		 * @throws ResourceLoaderException
		 *            if the specified resource is read-only or could not be saved.
		 */
		public void save(String pathToResource, byte[] resourceData, boolean append) throws ResourceLoaderException;

		/**
		 * Checks whether resource, specified by its path, exists or not.
		 * @param pathToResource
		 *           full-name, including folder information/patch, of the resource to check for existence.
		 * @return {@code true} if the corresponding resource exists, {@code false} otherwise.
		 * @throws ResourceLoaderException
		 */
		public boolean doesResourceExist(String pathToResource) throws ResourceLoaderException;

		/**
		 * Removes resource.
		 * @param pathToResource
		 *           full-name, including folder information/patch, of resource that should be removed.
		 * @throws ResourceLoaderException
		 */
		public void remove(String pathToResource) throws ResourceLoaderException;

		/**
		 * Performs listing of resources situated at specified folder.
		 * @param folder
		 *           full-name, including folder information/patch, of resource-folder that should be listed.
		 * @throws ResourceLoaderException
		 *            if the folder could not be listed.
		 * @exception UnsupportedOperationException
		 *               if this loader does not support content listing.
		 */
		public String[] listResourceNames(String folder, boolean includeHiddenIfPossible) throws ResourceLoaderException;

		/**
		 * Performs searching of resources matching specified pattern.
		 * @param pathWithWildcards
		 *           pattern to match resources names.
		 * @throws ResourceLoaderException
		 *            if the search failed.
		 * @see ILoader#listResourceNames(String, boolean)
		 */
		public String[] findResourceNames(String pathWithWildcards) throws ResourceLoaderException;

		/**
		 * Checks whether given path denotes a folder.
		 * @param pathToResource
		 *           full-name, including folder information/patch, of the resource to check for folderness.
		 * @return {@code true} if corresponding resource is folder, {@code false} otherwise.
		 * @throws ResourceLoaderException
		 */
		public boolean isFolder(String pathToResource) throws ResourceLoaderException;

		/**
		 * Both names are protocol-less paths handled by this same loader.
		 */
		public void rename(String nameOfOldOne, String nameOfNewOne) throws ResourceLoaderException;

		/**
		 * Read once by addLoader to decide whether the loader joins nonStrictLoaders; in this
		 * class only UrlLoader answers true.
		 */
		public boolean isStrict();
	}

	/**
	 * Base for the loaders here: stores the protocol name, is non-strict unless overridden, and
	 * builds streams from load.
	 */
	public static abstract class Loader implements ILoader{
		protected static final int BUFFER_SIZE= 512;

		protected String protocol_;

		protected Loader(String protocol){
			this.protocol_= protocol;
		}

		@Override
		public String getProtocolName(){
			return protocol_;
		}

		@Override
		public String toString(){
			return getClass().getName() + " [protocol is " + getProtocolName() + "]";//$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public boolean isStrict(){
			return false;
		}

		@Override
		public InputStream getInputStream(String pathToResource) throws ResourceLoaderException{
			return new ByteArrayInputStream(load(pathToResource));
		}
	}

	/**
	 * Serves the 'directory' protocol through SimpleDirectoryAccess; being non-strict and
	 * registered first, it is the first fallback for bare paths after setup.
	 */
	public static class DirectoryLoader extends Loader implements ILoader{
		public static final String PROTOCOL= "directory";//$NON-NLS-1$

		public DirectoryLoader(){
			super(PROTOCOL);
		}

		@Override
		public byte[] load(String pathToResource) throws ResourceLoaderException{
			try{
				// When DirectorySystem is not initialized no lookup is made and the resource
				// counts as not found, so the fallback loop moves on to the next loader.
				IDirectoryResource resource= DirectorySystem.isInitialized() ? SimpleDirectoryAccess.retrieveResource(pathToResource) : null;
				if(resource != null){
					return resource.getDirectoryValue();
				}else{
					throw (ResourceLoaderException)ResourceLoaderException.createResourceNotFoundException(ResourcePath.toExternalForm(getProtocolName(), pathToResource)).fillInStackTrace();
				}
			}catch(DirectoryException e){
				throw (ResourceLoaderException)ResourceLoaderException.createResourceNotFoundException(ResourcePath.toExternalForm(getProtocolName(), pathToResource), e).fillInStackTrace();
			}
		}

		@Override
		public void save(String pathToResource, byte[] resourceData, boolean append) throws ResourceLoaderException{
			try{
				if(append){
					SimpleDirectoryAccess.appendResource(pathToResource, new DefaultDirectoryResource(resourceData));
				}else{
					SimpleDirectoryAccess.storeResource(pathToResource, new DefaultDirectoryResource(resourceData));
				}
			}catch(DirectoryException e){
				// code 2 denotes a read-only resource
				if(e.getCode() == 2){
					throw (ResourceLoaderException)ResourceLoaderException.createCouldNotSaveToReadOnlyResource(ResourcePath.toExternalForm(getProtocolName(), pathToResource), e).fillInStackTrace();
				}else{
					throw (ResourceLoaderException)ResourceLoaderException.createCouldNotSaveTo(ResourcePath.toExternalForm(getProtocolName(), pathToResource), e).fillInStackTrace();
				}
			}catch(IllegalStateException e){
				throw (ResourceLoaderException)ResourceLoaderException.createCouldNotSaveTo(ResourcePath.toExternalForm(getProtocolName(), pathToResource), e).fillInStackTrace();
			}
		}

		@Override
		public boolean doesResourceExist(String pathToResource) throws ResourceLoaderException{
			try{
				// Returns false instead of throwing when the directory system is not initialized
				// or the lookup fails; the && keeps SimpleDirectoryAccess from being called before
				// initialization.
				return DirectorySystem.isInitialized() && SimpleDirectoryAccess.containsResource(pathToResource);
			}catch(DirectoryException e){
				return false;
			}
		}

		@Override
		public void remove(String pathToResource) throws ResourceLoaderException{
			try{
				SimpleDirectoryAccess.remove(pathToResource);
			}catch(DirectoryException e){
				throw (ResourceLoaderException)ResourceLoaderException.createCouldNotRemove(ResourcePath.toExternalForm(getProtocolName(), pathToResource), e).fillInStackTrace();
			}catch(IllegalStateException e){
				throw (ResourceLoaderException)ResourceLoaderException.createCouldNotRemove(ResourcePath.toExternalForm(getProtocolName(), pathToResource), e).fillInStackTrace();
			}
		}

		@Override
		public String[] listResourceNames(String folder) throws ResourceLoaderException{
			return listResourceNames(folder, false);
		}

		@Override
		public String[] listResourceNames(String folder, boolean includeHiddenIfPossible) throws ResourceLoaderException{
			// Returns resource names and folder names together; when one list is null the other is
			// returned as is, so if both are null the result is null.
			String[] content;
			try{
				content= SimpleDirectoryAccess.listResourceNames(folder, includeHiddenIfPossible);
				String[] folders= SimpleDirectoryAccess.listFolderNames(folder, includeHiddenIfPossible);
				if(content == null){
					return folders;
				}else if(folders == null){
					return content;
				}else{
					return UtilityFunctions.uniteArrays(content, folders);
				}
			}catch(DirectoryException e){
				throw new ResourceLoaderException(e);
			}
		}

		@Override
		public String[] findResourceNames(String pattern) throws ResourceLoaderException{
			try{
				return SimpleDirectoryAccess.findResourceNames(pattern);
			}catch(DirectoryException e){
				throw new ResourceLoaderException(e);
			}
		}

		@Override
		public boolean isFolder(String pathToResource) throws ResourceLoaderException{
			try{
				return SimpleDirectoryAccess.isFolder(pathToResource);
			}catch(DirectoryException e){
				throw new ResourceLoaderException(e);
			}
		}

		@Override
		public void rename(String nameOfOldOne, String nameOfNewOne) throws ResourceLoaderException{
			try{
				SimpleDirectoryAccess.renameResource(nameOfOldOne, nameOfNewOne);
			}catch(DirectoryException e){
				throw new ResourceLoaderException(e);
			}
		}
	}

	public static class FileLoader extends Loader implements ILoader{
		public static final String PROTOCOL= "file";//$NON-NLS-1$
		/**
		 * Spring resolver backed by a FileSystemResourceLoader, so findResourceNames matches
		 * patterns against the file system; one resolver is shared by all FileLoader instances.
		 */
		private static final PathMatchingResourcePatternResolver resolver= new PathMatchingResourcePatternResolver(new FileSystemResourceLoader());

		public FileLoader(){
			super(PROTOCOL);
		}

		@Override
		public byte[] load(String pathToResource) throws ResourceLoaderException{
			try{
				// readFully closes the stream that getInputStream opens.
				return readFully(getInputStream(pathToResource));
			}catch(IOException e){
				throw (ResourceLoaderException)ResourceLoaderException.createResourceNotFoundException(ResourcePath.toExternalForm(getProtocolName(), pathToResource), e).fillInStackTrace();
			}
		}

		@Override
		public InputStream getInputStream(String pathToResource) throws ResourceLoaderException{
			try{
				// The path is parsed again by ResourcePath, whose malformed-path exception passes
				// straight through. Any IOException, including FileNotFoundException and whatever
				// checkResourcePathCharacterCase throws, is reported as not found.
				File fileResource= new File(new ResourcePath(pathToResource).getPath());
				UtilityFunctions.checkResourcePathCharacterCase(fileResource, pathToResource);
				return new FileInputStream(fileResource);
			}catch(IOException e){
				throw (ResourceLoaderException)ResourceLoaderException.createResourceNotFoundException(ResourcePath.toExternalForm(getProtocolName(), pathToResource), e).fillInStackTrace();
			}
		}

		@Override
		public void save(String pathToResource, byte[] resourceData, boolean append) throws ResourceLoaderException{
			// An existing file that cannot be written is refused up front, and a missing one gets
			// its parent folders created first. append is passed to FileOutputStream, which then
			// adds to the end instead of truncating.
			File fileResource= new File(pathToResource);
			if(fileResource.exists()){
				if(!fileResource.canWrite()){
					throw (ResourceLoaderException)ResourceLoaderException.createCouldNotSaveToReadOnlyResource(ResourcePath.toExternalForm(getProtocolName(), pathToResource), (Exception)null).fillInStackTrace();
				}
			}else if(fileResource.getParentFile() != null){
				fileResource.getParentFile().mkdirs();
			}

			try{
				OutputStream out= new FileOutputStream(fileResource.getPath(), append);
				out.write(resourceData);
				out.close();
			}catch(IOException e){
				throw (ResourceLoaderException)ResourceLoaderException.createCouldNotSaveTo(ResourcePath.toExternalForm(getProtocolName(), pathToResource), e).fillInStackTrace();
			}
		}

		@Override
		public boolean doesResourceExist(String pathToResource) throws ResourceLoaderException{
			return new File(pathToResource).exists();
		}

		@Override
		public void remove(String pathToResource) throws ResourceLoaderException{
			// File.delete signals failure only by returning false, for example for a missing file
			// or a non-empty folder, and that becomes a could-not-remove exception.
			if(!new File(pathToResource).delete()){
				throw (ResourceLoaderException)ResourceLoaderException.createCouldNotRemove(ResourcePath.toExternalForm(getProtocolName(), pathToResource)).fillInStackTrace();
			}
		}

		@Override
		public String[] listResourceNames(String folder) throws ResourceLoaderException{
			return listResourceNames(folder, false);
		}

		@Override
		public String[] listResourceNames(String folder, boolean includeHiddenIfPossible) throws ResourceLoaderException{
			// Hidden entries are left out unless includeHiddenIfPossible is set. Entries come back
			// oldest first, as paths joined from folder and name, so folder 'logs' gives
			// 'logs/a.txt' where / is the separator. A folder that does not exist throws not
			// found.
			File dir= new File(folder);
			if(dir.exists()){
				File[] content= includeHiddenIfPossible ? dir.listFiles() : dir.listFiles(
					new FileFilter(){
						@Override
						public boolean accept(File pathname){
							return !pathname.isHidden();
						}
					});
				String[] fixedContent= new String[content.length];
				if(content.length > 0){
					Arrays.sort(content, LAST_MODIFIED_TIME_COMPARATOR);

					for(int a= 0; a < fixedContent.length; a++){
						fixedContent[a]= content[a].getPath();
					}
				}

				return fixedContent;
			}else{
				throw (ResourceLoaderException)ResourceLoaderException.createResourceNotFoundException(folder).fillInStackTrace();
			}
		}

		@Override
		public String[] findResourceNames(String pattern) throws ResourceLoaderException{
			try{
				// Each match is returned as a canonical file path; a match not backed by a file
				// makes getFile throw an IOException, which is wrapped.
				Resource[] resources= resolver.getResources(pattern);
				String[] paths= new String[resources.length];

				for(int a= 0; a < resources.length; a++){
					paths[a]= resources[a].getFile().getCanonicalPath();
				}
				return paths;
			}catch(IOException e){
				throw new ResourceLoaderException(e);
			}
		}

		@Override
		public boolean isFolder(String pathToResource) throws ResourceLoaderException{
			return new File(pathToResource).isDirectory();
		}

		@Override
		public void rename(String nameOfOldOne, String nameOfNewOne) throws ResourceLoaderException{
			new File(nameOfOldOne).renameTo(new File(nameOfNewOne));
		}
	}

	/**
	 * Reads from the classpath only; saving, removal, listing, searching, folder checks and
	 * renaming all throw an unsupported-operation ResourceLoaderException.
	 */
	public static class ClasspathLoader extends Loader implements ILoader{
		public static final String PROTOCOL= "classpath";//$NON-NLS-1$

		public ClasspathLoader(){
			super(PROTOCOL);
		}

		@Override
		public byte[] load(String pathToResource) throws ResourceLoaderException{
			try{
				InputStream resource= getInputStream(pathToResource);
				if(resource != null){
					return readFully(resource);
				}else{
					throw (ResourceLoaderException)ResourceLoaderException.createResourceNotFoundException(ResourcePath.toExternalForm(getProtocolName(), pathToResource)).fillInStackTrace();
				}
			}catch(IOException e){
				throw (ResourceLoaderException)ResourceLoaderException.createResourceNotFoundException(ResourcePath.toExternalForm(getProtocolName(), pathToResource), e).fillInStackTrace();
			}
		}

		@Override
		public void save(String pathToResource, byte[] resourceData, boolean append) throws ResourceLoaderException{
			throw (ResourceLoaderException)ResourceLoaderException.createUnsupportedOperation().fillInStackTrace();
		}

		@Override
		public boolean doesResourceExist(String pathToResource) throws ResourceLoaderException{
			// The leading / makes Class.getResource resolve from the classpath root rather than
			// this class's package, so 'conf/a.xml' is looked up as '/conf/a.xml'.
			return ResourceLoader.class.getResource("/" + pathToResource) != null;//$NON-NLS-1$
		}

		@Override
		public void remove(String pathToResource) throws ResourceLoaderException{
			throw (ResourceLoaderException)ResourceLoaderException.createUnsupportedOperation().fillInStackTrace();
		}

		@Override
		public String[] listResourceNames(String folder) throws ResourceLoaderException{
			return listResourceNames(folder, false);
		}

		@Override
		public String[] listResourceNames(String folder, boolean includeHiddenIfPossible) throws ResourceLoaderException{
			throw (ResourceLoaderException)ResourceLoaderException.createUnsupportedOperation().fillInStackTrace();
		}

		@Override
		public String[] findResourceNames(String pattern) throws ResourceLoaderException{
			throw (ResourceLoaderException)ResourceLoaderException.createUnsupportedOperation().fillInStackTrace();
		}

		@Override
		public boolean isFolder(String pathToResource) throws ResourceLoaderException{
			throw (ResourceLoaderException)ResourceLoaderException.createUnsupportedOperation().fillInStackTrace();
		}

		@Override
		public void rename(String nameOfOldOne, String nameOfNewOne) throws ResourceLoaderException{
			throw (ResourceLoaderException)ResourceLoaderException.createUnsupportedOperation().fillInStackTrace();
		}

		@Override
		public InputStream getInputStream(String pathToResource) throws ResourceLoaderException{
			// Throws not found instead of returning null, so load always gets a stream to read
			// fully and close.
			InputStream resource= ResourceLoader.class.getResourceAsStream("/" + pathToResource);//$NON-NLS-1$
			if(resource == null){
				throw (ResourceLoaderException)ResourceLoaderException.createResourceNotFoundException(ResourcePath.toExternalForm(getProtocolName(), pathToResource)).fillInStackTrace();
			}
			return resource;
		}
	}

	/**
	 * Serves byte arrays put in memory with setResource under the 'fromcode' protocol; setup does
	 * not register it, so it answers only after addLoader. Only loading, streaming and existence
	 * checks are supported.
	 */
	public static class FromCodeLoader extends Loader implements ILoader{
		public static final String PROTOCOL= "fromcode";//$NON-NLS-1$

		private final HashMap<String, byte[]> resources= new HashMap<String, byte[]>();

		public FromCodeLoader(){
			super(PROTOCOL);
		}

		/**
		 * A later call for the same location replaces the earlier content; the array is stored as
		 * given, and load returns that same array.
		 */
		public void setResource(String location, byte[] content){
			resources.put(location, content);
		}

		@Override
		public byte[] load(String pathToResource) throws ResourceLoaderException{
			byte[] res= resources.get(pathToResource);
			if(res != null){
				return res;
			}else{
				throw (ResourceLoaderException)ResourceLoaderException.createResourceNotFoundException(ResourcePath.toExternalForm(getProtocolName(), pathToResource)).fillInStackTrace();
			}
		}

		@Override
		public void save(String pathToResource, byte[] resourceData, boolean append) throws ResourceLoaderException{
			throw (ResourceLoaderException)ResourceLoaderException.createUnsupportedOperation().fillInStackTrace();
		}

		@Override
		public boolean doesResourceExist(String pathToResource) throws ResourceLoaderException{
			return resources.containsKey(pathToResource);
		}

		@Override
		public void remove(String pathToResource) throws ResourceLoaderException{
			throw (ResourceLoaderException)ResourceLoaderException.createUnsupportedOperation().fillInStackTrace();
		}

		@Override
		public String[] listResourceNames(String folder) throws ResourceLoaderException{
			return listResourceNames(folder, false);
		}

		@Override
		public String[] listResourceNames(String folder, boolean includeHiddenIfPossible) throws ResourceLoaderException{
			throw (ResourceLoaderException)ResourceLoaderException.createUnsupportedOperation().fillInStackTrace();
		}

		@Override
		public String[] findResourceNames(String pattern) throws ResourceLoaderException{
			throw (ResourceLoaderException)ResourceLoaderException.createUnsupportedOperation().fillInStackTrace();
		}

		@Override
		public boolean isFolder(String pathToResource) throws ResourceLoaderException{
			throw (ResourceLoaderException)ResourceLoaderException.createUnsupportedOperation().fillInStackTrace();
		}

		@Override
		public void rename(String nameOfOldOne, String nameOfNewOne) throws ResourceLoaderException{
			throw (ResourceLoaderException)ResourceLoaderException.createUnsupportedOperation().fillInStackTrace();
		}

		@Override
		public InputStream getInputStream(String pathToResource) throws ResourceLoaderException{
			// Streams come from the same map that load reads.
			return new ByteArrayInputStream(load(pathToResource));
		}
	}

	/**
	 * Fetches resources over a URL scheme. protocol is the name used in resource paths, while
	 * urlScheme goes into the real URL, which is how 'httpnc' maps to http. A non-null cache
	 * supplies copies that are not older than the remote resource, or any copy when the network
	 * fails.
	 */
	public static class UrlLoader extends Loader implements ILoader{
		private final String urlScheme;
		private final IResourceCache cache;

		public UrlLoader(String protocol, String urlScheme, IResourceCache cache){
			super(protocol);
			this.urlScheme= urlScheme;
			this.cache= cache;
		}

		@Override
		public byte[] load(String pathToResource) throws ResourceLoaderException{
			// Cache entries are keyed by the path with everything up to its first @ removed, while
			// the URL uses the full path.
			String pathInCache= getPathInCache(pathToResource);
			String fullPath= getFullPath(pathToResource);
			try{
				URLConnection connection= new URL(fullPath).openConnection();
				long cacheTimestamp= cache != null ? cache.getLastModified(pathInCache) : 0l;
				long resourceTimestamp= connection.getLastModified();
				byte[] data;
				// The cached copy is used only when both times are known (positive) and the cache
				// is not older. Example: cache file modified at 2000 and server Last-Modified 1500
				// gives the cached copy; a server without Last-Modified reports 0, so the resource
				// is downloaded and the cache rewritten.
				if(cache != null && cacheTimestamp >= resourceTimestamp && cacheTimestamp > 0 && resourceTimestamp > 0){
					data= cache.getCachedResource(pathInCache);
				}else{
					data= readFully(connection.getInputStream());
					if(cache != null){
						cache.storeResource(pathInCache, data);
					}
				}

				return data;
			}catch(IOException e){
				// On a network or read failure any cached copy is served with a warning; if
				// reading the cache fails as well, the original network exception is reported.
				if(cache != null && cache.getLastModified(getPathInCache(pathToResource)) > 0){
					try{
						GlobalSystem.getLogFacility().warning().write("Resource at '" + fullPath + "' is unavailable. Cached resource will be used."); //$NON-NLS-1$ //$NON-NLS-2$
						return cache.getCachedResource(pathInCache);
					}catch(IOException ig){
						throw (ResourceLoaderException)ResourceLoaderException.createResourceNotFoundException(ResourcePath.toExternalForm(getProtocolName(), pathToResource), e).fillInStackTrace();
					}
				}

				throw (ResourceLoaderException)ResourceLoaderException.createResourceNotFoundException(ResourcePath.toExternalForm(getProtocolName(), pathToResource), e).fillInStackTrace();
			}
		}

		@Override
		public void save(String pathToResource, byte[] resourceData, boolean append) throws ResourceLoaderException{
			throw (ResourceLoaderException)ResourceLoaderException.createUnsupportedOperation().fillInStackTrace();
		}

		@Override
		public boolean doesResourceExist(String pathToResource) throws ResourceLoaderException{
			String fullPath= getFullPath(pathToResource);
			try{
				// The opened stream is closed at once. A network failure still counts as existing
				// when a cached copy is present.
				new URL(fullPath).openStream().close();
				return true;
			}catch(IOException e){
				return cache != null && cache.getLastModified(getPathInCache(pathToResource)) > 0;
			}
		}

		public String getFullPath(String protocolTolessResourcePath){
			return urlScheme + PROTOCOL_PATH_DELIMITER + protocolTolessResourcePath;
		}

		/**
		 * Example: 'x@host/a.png' gives 'host/a.png', and a path without @ is used unchanged;
		 * paths that differ only before the first @ share one cache entry.
		 */
		public String getPathInCache(String protocolTolessResourcePath){
			final String TRANSFORMATIONS_PREFIX= "@";//$NON-NLS-1$

			int transformationsIndex= protocolTolessResourcePath.indexOf(TRANSFORMATIONS_PREFIX);
			return transformationsIndex < 0 ? protocolTolessResourcePath : protocolTolessResourcePath.substring(transformationsIndex + 1);
		}

		/**
		 * Strict, so URL loaders are never tried as fallbacks for bare or unknown-protocol paths.
		 */
		@Override
		public boolean isStrict(){
			return true;
		}

		@Override
		public void remove(String pathToResource) throws ResourceLoaderException{
			throw (ResourceLoaderException)ResourceLoaderException.createUnsupportedOperation().fillInStackTrace();
		}

		@Override
		public String[] listResourceNames(String folder) throws ResourceLoaderException{
			return listResourceNames(folder, false);
		}

		@Override
		public String[] listResourceNames(String folder, boolean includeHiddenIfPossible) throws ResourceLoaderException{
			throw (ResourceLoaderException)ResourceLoaderException.createUnsupportedOperation().fillInStackTrace();
		}

		@Override
		public String[] findResourceNames(String pattern) throws ResourceLoaderException{
			throw (ResourceLoaderException)ResourceLoaderException.createUnsupportedOperation().fillInStackTrace();
		}

		@Override
		public boolean isFolder(String pathToResource) throws ResourceLoaderException{
			throw (ResourceLoaderException)ResourceLoaderException.createUnsupportedOperation().fillInStackTrace();
		}

		@Override
		public void rename(String nameOfOldOne, String nameOfNewOne) throws ResourceLoaderException{
			throw (ResourceLoaderException)ResourceLoaderException.createUnsupportedOperation().fillInStackTrace();
		}
	}

	public static class ResourcePath{
		protected String protocol_= "";//$NON-NLS-1$
		protected String path_= "";//$NON-NLS-1$

		/**
		 * Null or empty input throws a malformed-path exception.
		 */
		public ResourcePath(String pathToResource) throws ResourceLoaderException{
			parsePath(pathToResource);
		}

		/**
		 * Takes both parts as given, without validation; saveResource uses it to attach the
		 * directory protocol to a bare path.
		 */
		public ResourcePath(String protocol, String path){
			this.protocol_= protocol;
			this.path_= path;
		}

		public String getProtocol(){
			return protocol_;
		}

		public String getPath(){
			return path_;
		}

		protected void parsePath(String pathToResource) throws ResourceLoaderException{
			if(pathToResource != null && pathToResource.length() >= 1){
				int protocolNameDelimeterIndex= pathToResource.indexOf(PROTOCOL_PATH_DELIMITER);
				if(protocolNameDelimeterIndex > 0 && pathToResource.indexOf(PROTOCOL_PATH_DELIMITER, protocolNameDelimeterIndex + PROTOCOL_PATH_DELIMITER.length()) > 0){
					throw (ResourceLoaderException)ResourceLoaderException.createMalformedResourcePath(pathToResource).fillInStackTrace();
				}else{
					if(protocolNameDelimeterIndex < 0){
						path_= pathToResource;
					}else{
						protocol_= pathToResource.substring(0, protocolNameDelimeterIndex);
						path_= pathToResource.substring(protocolNameDelimeterIndex + PROTOCOL_PATH_DELIMITER.length());
					}
				}
			}else{
				throw (ResourceLoaderException)ResourceLoaderException.createMalformedResourcePath(pathToResource).fillInStackTrace();
			}
		}

		public String toExternalForm(){
			return toExternalForm(getProtocol(), getPath());
		}

		public static String toExternalForm(String protocol, String path){
			return protocol != null && protocol.length() > 1 ? protocol + PROTOCOL_PATH_DELIMITER + path : path;
		}

		public static String extractInternalPath(String path){
			return path.substring(path.indexOf(PROTOCOL_PATH_DELIMITER) + PROTOCOL_PATH_DELIMITER.length());
		}

		@Override
		public String toString(){
			return toExternalForm();
		}
	}

	/**
	 * Keeps cached copies as files under rootPath, one per resource path, and uses each file's
	 * modification time as the cache timestamp.
	 */
	public static class FileSystemBasedResourceCache implements IResourceCache{
		private final String rootPath;

		public FileSystemBasedResourceCache(String rootPath){
			this.rootPath= rootPath;
		}

		@Override
		public long getLastModified(String resourcePath){
			File cachedFile= new File(convertToFileName(resourcePath));
			// 0 marks a missing entry; UrlLoader treats any positive value as a usable copy.
			return cachedFile.exists() ? cachedFile.lastModified() : 0l;
		}

		@Override
		public byte[] getCachedResource(String resourcePath) throws IOException{
			return readFully(new FileInputStream(convertToFileName(resourcePath)));
		}

		@Override
		public void storeResource(String resourcePath, byte[] data) throws IOException{
			File cachedFile= new File(convertToFileName(resourcePath));
			// Parent folders are created only when the file is new; an existing file is
			// overwritten in place.
			if(!cachedFile.exists()){
				cachedFile.getParentFile().mkdirs();
			}
			OutputStream out= new FileOutputStream(cachedFile);
			out.write(data);
			out.close();
		}

		protected String convertToFileName(String resourcePath){
			// Example: root 'cache/http' and 'host/a.png' give 'cache/http/host/a.png'.
			return rootPath + "/" + resourcePath;//$NON-NLS-1$
		}
	}

	/**
	 * Unit of work the preload executor runs for one resource path.
	 */
	public static class ResourceLoadTask implements ITask<byte[], ResourceLoaderException>{
		private final String resourcePath;

		public ResourceLoadTask(String resourcePath){
			this.resourcePath= resourcePath;
		}

		@Override
		public byte[] execute() throws ResourceLoaderException{
			// Calls loadFromLoaders directly, not loadResource, so running a task never submits
			// another task to the executor.
			return getInstance().loadFromLoaders(resourcePath);
		}

		@Override
		public String toString(){
			return "ResourceLoadTask{" + "resourcePath='" + resourcePath + '\'' + '}';//$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public boolean equals(Object o){
			if(this == o)
				return true;
			if(o == null || getClass() != o.getClass())
				return false;
			ResourceLoadTask that= (ResourceLoadTask)o;
			// Equality and hash use only the path, so two tasks for the same resource are
			// interchangeable; ResourceLoadTaskHelper uses the task itself as its key.
			return resourcePath.equals(that.resourcePath);
		}

		@Override
		public int hashCode(){
			return resourcePath.hashCode();
		}
	}

	/**
	 * Storage used by UrlLoader: getLastModified returns 0 for an absent entry and a positive time
	 * otherwise, which UrlLoader compares with the remote Last-Modified.
	 */
	public interface IResourceCache{
		public long getLastModified(String resourcePath);

		public byte[] getCachedResource(String resourcePath) throws IOException;

		public void storeResource(String resourcePath, byte[] data) throws IOException;
	}

	/**
	 * Lets PreloadedTaskExecutor turn a task into its resource path string and back, and makes key
	 * and task the same object.
	 */
	private static class ResourceLoadTaskHelper implements IPreloadedTaskHelper<ResourceLoadTask, ResourceLoadTask>{

		@Override
		public String taskToString(ResourceLoadTask preloadedTask){
			return preloadedTask.resourcePath;
		}

		@Override
		public ResourceLoadTask taskFromString(String input){
			return new ResourceLoadTask(input);
		}

		@Override
		public ResourceLoadTask getKey(ResourceLoadTask task){
			return task;
		}

		@Override
		public ResourceLoadTask getTaskFromKey(ResourceLoadTask key){
			return key;
		}

	}

	/**
	 * Loads a resource, prints its text, and saves a copy whose path has '.bak' appended; the path
	 * needs a protocol, since save refuses bare paths.
	 */
	private static void backupResource(String resourcePath) throws ResourceLoaderException{
		System.out.println("Read from: " + resourcePath);//$NON-NLS-1$
		byte[] data= load(resourcePath);
		System.out.println(UtilityFunctions.bytesToString(data));
		System.out.println("Save to: " + resourcePath + ".bak");//$NON-NLS-1$ //$NON-NLS-2$
		save(resourcePath + ".bak", data, false);//$NON-NLS-1$
	}

	public static void main(String[] args){
		try{
			String rootPath= "file://";
			DateFormat format= new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			String[] files= ResourceLoader.getInstance().listResourceNames(rootPath + "c:\\ProgramData", true);
			for(String file : files){
				long lastModified= new File(file.substring(rootPath.length())).lastModified();
				System.out.println(file + " --> " + format.format(lastModified));
			}
			System.out.println("Totally " + files.length + " files");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
