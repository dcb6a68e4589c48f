package com.zalrizo.componentrunner;

import java.util.List;

/**
 * Utility class with convenience methods that helps using this library.
 */
public final class CRUtils {
  
  /**
   * Finds among all specified components the first one that is of the
   * specified type and is in READY state. Return null if not found.
   */
  public static <T extends ICRComponent> T findInitializedComponent(
      List<ICRComponent> components, Class<T> componentType) {
    return findComponentWithState(components, componentType,
        CRComponentState.READY);
  }
  
  /**
   * Finds among all specified components the first one that is of the
   * specified type and is in the specified state. Return null if not found.
   */
  public static <T extends ICRComponent> T findComponentWithState(
      List<ICRComponent> components, Class<T> componentType,
      CRComponentState state) {
    // The list must be non-null; order decides which match wins when several qualify.
    for (ICRComponent component : components) {
      // Subclasses match too, since the check is assignability rather than exact class.
      if (componentType.isAssignableFrom(component.getClass())) {
        // A matching type in another state is skipped, not returned.
        if (component.getComponentState() == state) {
          @SuppressWarnings("unchecked")
          T ret = (T) component;
          return ret;
        }
      }
    }
    return null;
  }
}
