package com.zalrizo.report.tree;

import java.util.HashMap;

/** Register of application wide {@link RPTGrouperFactory}s.
 *    Initialization and uninitialization of the singleton instance are mutually exclusive.
 *
 *      @see RPTGrouperFactory
 */
public class RPTGrouperFactoryRegistry {
  /** The singleton instance of the factory registry.*/
  private static RPTGrouperFactoryRegistry currentInstance;

  /** Initializes the singleton with a new, empty factory registry.
   *      <p/>Steps taken by this method:<BR>
   *       <code>RPTGrouperFactoryRegistry.initialize(new RPTGrouperFactoryRegistry());</code> */
  public static void initialize() {
    // The new registry starts empty, so callers register factories after this returns; throws
    // IllegalStateException if a registry is already installed.
    RPTGrouperFactoryRegistry.initialize(new RPTGrouperFactoryRegistry());
  }

  /** Initializes the singleton with the given factory registry.
   *    Does not modify the given instance of the factory registry.
   *    @param  registry  The registry to initialize with.
   *    @throws  IllegalStateException If the registry already is initialized.
   *      @see #uninitialize() */
  public static synchronized void initialize(RPTGrouperFactoryRegistry registry) {
    // The check and the assignment happen under the class lock, which is shared with uninitialize,
    // so two initializers cannot both pass the check.
    if (isInitialized()) {
      throw new IllegalStateException("Already initialized");
    }
    // The registry is stored by reference, so factories registered on it later are visible through
    // getInstance.
    currentInstance = registry;
  }

  /** Determines whether the singleton instance of the registry exists.
   *    @return  <code>true</code> if and only if the singleton instance of the registry exists.
   *      @see #initialize(RPTGrouperFactoryRegistry) */
  public static boolean isInitialized() {
    // Reads without the class lock, so a concurrent initialize or uninitialize can change the
    // answer right after it returns.
    return RPTGrouperFactoryRegistry.getInstance() != null;
  }

  /** Returns the singleton instance of the registry.
   *    @return  <code>null</code> if no RPTGrouperFactoryRegistry instance has been registered globally.
   *      @see #initialize(RPTGrouperFactoryRegistry) */
  public static RPTGrouperFactoryRegistry getInstance() {
    // Returns null until initialize runs and again after uninitialize, so callers must check for
    // null before use.
    return RPTGrouperFactoryRegistry.currentInstance;
  }

  /** Uninitializes the singleton instance of the registry.
   *      @see #isInitialized() */
  public static synchronized void uninitialize() {
    // Does not clear the factories of the old instance, and callers holding that instance can
    // still use it.
    currentInstance = null;
  }

  /** All registered {@link RPTGrouperFactory}s. */
  private HashMap grouperFactories = new HashMap(11); 

  /** Returns the number of registered grouper factories.
   *    @return Number of registered grouper factories.
   *      @see #registerGrouperFactory(RPTGrouperFactory) */
  public int getRegisteredGrouperFactoryCount() {
    return grouperFactories.size();
  }

  /** Registers the given factory in the registry. If a factory has already been registered using the
   *    factory identifier, the existing factory is replaced.
   *    @param factory The factory to register.
   *      @see #getRegisteredGrouperFactoryCount() */
  public void registerGrouperFactory(RPTGrouperFactory factory) {
    // Keyed by identifier, so a factory with an equal identifier replaces the earlier one and the
    // count does not grow.
    grouperFactories.put(factory.getIdentifier(), factory);
  }

  /** Removes the factory from the registry.
   *    @param factory Factory to unregister. */
  public void unregisterGrouperFactory(RPTGrouperFactory factory) {
    // Removal is by identifier, so this also removes a different factory that was registered under
    // an equal identifier.
    unregisterGrouperFactory(factory.getIdentifier());
  }

  /** Removes the registered {@link RPTGrouperFactory} with ID identifier.
   *    @param identifier ID of the {@link RPTGrouperFactory} to remove. */
  public void unregisterGrouperFactory(Object identifier) {
    // An unknown identifier leaves the map unchanged.
    grouperFactories.remove(identifier);
  }

  /** Indicates whether a given factory is registered in the registry.
   *    @return <code>true</code> if a factory with the same ID is present, else <code>false</code>
   *    @param factory Factory to check whether present. */
  public boolean isGrouperFactoryRegistered(RPTGrouperFactory factory) {
    // Compares identifiers only; a different factory object with the same identifier also counts
    // as registered.
    return grouperFactories.containsKey(factory.getIdentifier());
  }

  /** Returns an array of registered {@link RPTGrouperFactory} keys.
   *    @return All the keys of registered {@link RPTGrouperFactory}s. */
  public Object[] getGrouperFactoryKeys() {
    // Presizing the array lets toArray fill it in place; the key order follows the HashMap and is
    // not stable.
    Object[] keys = new Object[grouperFactories.size()];
    grouperFactories.keySet().toArray(keys);
    return keys;
  }

  /** Returns {@link RPTGrouperFactory} with key ID.
   *    @param identifier The key of the {@link RPTGrouperFactory} to return.
   *    @return The factory. */
  public RPTGrouperFactory getGrouperFactory(Object identifier) {
    // Returns null when no factory is registered under this identifier.
    return (RPTGrouperFactory) grouperFactories.get(identifier);
  }
}
