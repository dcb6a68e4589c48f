package com.zalrizo.util.resourceloader;

/**
 * A implementation of this interface offers method for configurating a resource schema.
 */
public interface IConfigurableResourceSchema {
  /**
   * Adding a name that already exists replaces its value.
   */
  void putVariable(String name, String value);
}
