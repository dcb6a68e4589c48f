package com.zalrizo.report;

import java.util.HashMap;

/**
 * Report element creator (element factory) registry.
 */
public class RPTElementCreatorRegistry implements IRPTElementCreatorRegistry {

  /**
   * Singleton instance reference.
   */
  private static IRPTElementCreatorRegistry instance;

  /**
   * Initializes the report element creator registry with the default
   * implementation. This method is not thread-safe and must be called before
   * any of the threads call {@link #getInstance()}.
   */
  public static void initialize() {
    // Throws IllegalStateException if an instance is already installed; call uninitialize first to
    // replace it.
    initialize(new RPTElementCreatorRegistry());
  }

  /**
   * Initializes the report element creator registry with specified implementation.
   *
   * @param elementCreatorRegistry
   *            report element creator registry implementation.
   */
  public static void initialize(IRPTElementCreatorRegistry elementCreatorRegistry) {
    // The check and the assignment are not atomic, so concurrent initialization can install two
    // registries.
    if (isInitialized()) {
      throw new IllegalStateException("Already initialized");
    }
    instance = elementCreatorRegistry;
  }

  /**
   * Returns boolean value for checking that element creator type registry is initialized.
   *
   * @return boolean check result.
   */
  public static boolean isInitialized() {
    // Passing null to initialize leaves the registry uninitialized.
    return getInstance() != null;
  }

  /**
   * Returns singleton instance reference, or <code>null</code> if the
   * registry is not initialized. This method is not thread-safe.
   *
   * @return the singleton instance
   */
  public static IRPTElementCreatorRegistry getInstance() {
    return instance;
  }

  /**
   * Uninitializes current instance. This method is not thread safe and must be
   * called on the last thread, which uses the report element creator registry.
   */
  public static void uninitialize() {
    instance = null;
  }

  /**
   * All registered report element creators.
   */
  private HashMap elementFactories = new HashMap(11);

  /**
   * Returns count of registered element factories.
   * 
   * @return int count of registered element factories.
   */
  public int getRegisteredElementFactoryCount() {
    return elementFactories.size();
  }

  /**
   * Returns array of registered report spec classes.
   * 
   * @return Class[] array of registered report spec classes.
   */
  public Class[] getRegisteredElementSpecClasses() {
    // The array is sized from the map before filling, which assumes no concurrent modification.
    Class[] res = new Class[elementFactories.size()];
    elementFactories.keySet().toArray(res);
    return res;
  }

  /**
   * Registers the specified report element creator.
   * 
   * @param elementFactory
   *            IRPTElementCreator report element creator being registered.
   * @throws IllegalArgumentException
   *             if
   *             <code>elementFactory.getElementSpecClass()</code>
   *             returns a class, which does not implement
   *             {@link IRPTElementSpec}.
   */
  public void registerElementFactory(IRPTElementCreator elementFactory) {
    Class c = elementFactory.getElementSpecClass();
    // The check runs before insertion, so a rejected creator never enters the map.
    if (!IRPTElementSpec.class.isAssignableFrom(c)) {
      throw new IllegalArgumentException(
          "IRPTElementCreator.getElementSpecClass() must return a class, "
              + "which implements " + IRPTElementSpec.class);
    }
    elementFactories.put(c, elementFactory);
  }

  /**
   * Unregisters report element factory for the specified report spec class.
   * 
   * @param elementSpecClass
   *            Class element spec class to unregister its creator.
   */
  public void unregisterElementFactory(Class elementSpecClass) {
    elementFactories.remove(elementSpecClass);
  }

  /**
   * Returns boolean value for checking that element spec class is registered.
   * 
   * @param elementSpecClass
   *            Class element spec class to check registration for.
   * @return boolean check result.
   */
  public boolean isElementFactoryRegisteredFor(Class elementSpecClass) {
    return getElementFactory(elementSpecClass) != null;
  }

  /**
   * Creates element from the specified element specification.
   * 
   * @param elementSpec
   *            element specification.
   * @return IRPTElement created element.
   * @throws RPTReportCreationException
   *             if no element factory is registered for the class of the
   *             specification or its superclasses.
   */
  public IRPTElement createReportElement(IRPTElementSpec elementSpec)
      throws RPTReportCreationException {
    Class c = elementSpec.getClass();
    IRPTElementCreator elementFactory = getElementFactory(c);
    // The error names the element type, looked up through the type registry, which must already be
    // initialized.
    if (elementFactory == null) {
      RPTElementTypeRegistry trs = RPTElementTypeRegistry.getInstance();
      // The type lookup uses the exact spec class, so it can be null when only a superclass is
      // registered.
      throw new RPTReportCreationException(trs.getElementType(c));
    }
    return elementFactory.createReportElement(elementSpec);
  }

  /**
   * Finds element factory for the specified element specification class.
   * 
   * @param elementSpecClass
   *            Class element specification class.
   * @return IRPTElementCreator element factory.
   */
  public IRPTElementCreator getElementFactory(Class elementSpecClass) {
    IRPTElementCreator res = null;
    if (elementSpecClass != null) {
      // Lookup walks up the superclass chain: a creator registered for a base spec class also
      // serves its subclasses. Interfaces are never consulted.
      res =
        (IRPTElementCreator) elementFactories.get(elementSpecClass);
      if (res == null) {
        // The recursion ends at Object's superclass, which is null.
        res = getElementFactory(elementSpecClass.getSuperclass());
      }
    }
    return res;
  }

}
