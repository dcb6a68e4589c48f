package com.zalrizo.util;

/**
 * Generic loader for handler entities (as chain / forHandler / cache).
 */
public interface  IEntityLoader<Entity> {
	/**
	 * Returns entity by entity path
	 * @param path          entity path (chain, forhandler or cache)
	 * @return              IChain, IForHandler or ICache
	 * @throws BadResourceException    if error occurs during load
	 */
	public Entity load(String path) throws BadResourceException;

	/**
	 * Saves entity
	 * @param path           entity path (chain, forHandler or cache)
	 * @throws BadResourceException  if error occurs during save
	 */
	public void save(String path, Entity entity) throws BadResourceException;

	/**
	 * Returns whether the entities are equal.
	 * @param entity1       first entity
	 * @param entity2       second entity
	 * @return              true if equal, false otherwise
	 */
	public boolean areEntitiesEqual(Entity entity1, Entity entity2);

}
