package com.zalrizo.util.metadata;

import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.util.HashMap;

/** Singleton registry of {@link IMetaDataLoader}s.
 * 
 *  On Initialization can load data from resources according
 *  given its type. Global so can be accessed from common place
 *  which provides access to all registered loaders.
 *  
 *  This class groups and provides access to
 *  separate metadata loaders for various metadata types.
 */

public class MetaDataLoaderRegistry {

	private static final String loaderListTag = "MetaDataLoaderList";
	private static final String loaderTag     = "MetaDataLoader";


	private MetaDataLoaderRegistry() {
	}

	/** Should be called before first use of this class.
	 *  
	 * @throws BadResourceException if resource with given name
	 *         doesn't exist or contains invalid content
	 */
	public static void initialize(String resource) throws BadResourceException {
		// initialize may be called only once until uninitialize() is called; this check and
		// assignment are not synchronized.
		if (instance != null) {
			throw new IllegalStateException("Already initialized");
		}
		// The instance is published before loading, so if loadFromResource throws, the registry
		// stays initialized with whatever loaders were registered before the failure.
		instance = new MetaDataLoaderRegistry();
		instance.loadFromResource(resource);
	}

	/**
	 * @return true if was initialized
	 */
	public static boolean isInitialized() {
		return instance != null;
	}

	/**
	 * Clears sole instance.
	 * After returns class will be in the state equivalent to initial.
	 */
	public static void uninitialize() {
		instance = null;
	}

	public static MetaDataLoaderRegistry getInstance() {
		return instance;
	}

	/** Add loader to registry
	 * @param loader loader to be registered.
	 */
	public void registerLoader(IMetaDataLoader loader) {
		// A later loader with the same type replaces the earlier one, so loaders declared further
		// on override included ones.
		loadersByType.put(loader.getType(), loader);  
	}

	/** Returns metadata loader for specified type.
	 * 
	 * @param type metadata type identifier
	 * @return metadata loader (or <code>null</code> if no loader registered for
	 *         specified <code>type</code>)
	 */
	public IMetaDataLoader getLoader(String type) {
		return (IMetaDataLoader)loadersByType.get(type);
	}
	
	/** Returns all registered loaders.
	 *     
	 * @return array of all registered metadata loaders
	 */
	public IMetaDataLoader[] getAllRegisteredLoaders() {
	  return 
	    (IMetaDataLoader[]) loadersByType.values().
	        toArray(new IMetaDataLoader[loadersByType.size()]);
	}

	private HashMap loadersByType = new HashMap();

	/**
	 * Included resources are loaded recursively before this resource's own loaders, so its own
	 * declarations override them; a resource that includes itself, directly or through others,
	 * recurses without end.
	 */
	private void loadFromResource(String resourceName)
	throws BadResourceException {
		byte[] configData = null;
		try {
			configData = ResourceLoader.load(resourceName);
		} catch (ResourceLoaderException exc) {
			throw new BadResourceException(exc);
		}
		// Decodes with the platform default charset.
		String configStr = new String(configData);

		// retrieve loader list part
		XMLData loaderListData =
			XMLData.valueOf(configStr).getDocumentPart(loaderListTag);

		if (loaderListData == null) {
			throw new BadResourceException(
					XMLException.createElementNotFound(loaderListTag));
		}

		// first load contained and included resources
		XMLData[] includeData = loaderListData.getChildrenByTagName(includeTag);
		for (int i = 0; i < includeData.length; i++) {
			String incResourceName = includeData[i]
					.getAttributeStringValue(resourceAttr, null);
			if (incResourceName == null) {
				throw new BadResourceException(XMLException
						.createAttributeNotFoundInElement(resourceAttr,
								includeTag));
			}
			this.loadFromResource(incResourceName);
		}

		// next initialize MetaDataLoaders declared in this resource directly
		XMLData[] loaderData = loaderListData.getChildrenByTagName(loaderTag);
		for (int i = 0; i < loaderData.length; i++) {
			String implClass = loaderData[i].getAttributeStringValue(
					implementationClassAttr, null);
			if (implClass == null) {
				throw new BadResourceException(XMLException
						.createAttributeNotFoundInElement(
								implementationClassAttr, loaderTag));
			}

			IMetaDataLoader loader = (IMetaDataLoader) UtilityFunctions
					.instantiateObject(implClass);
			// A null result from instantiateObject is skipped silently, so a bad class name does
			// not stop the remaining loaders from loading.
			if (loader != null) { // means instance was created successfully
				this.registerLoader(loader);
			}
		}
	}
	
	private static final String resourceAttr    = "resource";
	private static final String implementationClassAttr = "implementationClass";
	private static final String includeTag      = "Include";
	
	private static MetaDataLoaderRegistry instance;
}
