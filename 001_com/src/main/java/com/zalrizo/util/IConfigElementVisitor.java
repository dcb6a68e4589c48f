package com.zalrizo.util;

/**
 * Surrogate interface to attach control for processing of custom XML configs.
 */
public interface IConfigElementVisitor {
  /**
   * Called around each element's processing; parent may be absent at the root.
   */
  public void beforeVisit(ConfigElement parent, ConfigElement element);
  public void afterVisit(ConfigElement parent, ConfigElement element);
}
