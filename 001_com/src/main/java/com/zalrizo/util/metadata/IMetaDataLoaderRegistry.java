package com.zalrizo.util.metadata;

/** Interface for registries (stores of loaders) of {@link IMetaDataLoader}s.
 */
public interface IMetaDataLoaderRegistry {

	/** Add loader to registry
	 * @param loader loader to be registered.
	 */
	public void registerLoader(IMetaDataLoader loader);

	/** Returns metadata loader for specified type.
	 * 
	 * @param type metadata type identifier
	 * @return metadata loader (or <code>null</code> if no loader registered for
	 *         specified <code>type</code>)
	 */
	public IMetaDataLoader getLoader(String type);

	/** Returns all registered loaders.
	 *     
	 * @return array of all registered metadata loaders
	 */
	public IMetaDataLoader[] getAllRegisteredLoaders();

}
