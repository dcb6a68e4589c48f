package com.zalrizo.util.xml;

import javax.annotation.CheckForNull;

/**
 * Implemented by the classes that may be loaded from file.
 */
public interface ILoadedFromFile {
  /**
   * The path to the file from which this object was loaded. If it is not {@code null} this object was loaded
   * from file and all the relative paths in file data can be interpreted accordingly.
   *
   * @return the file path or {@code null} if this object was not loaded from file.
   */
  public @CheckForNull String getLoadedResourcePath();
}
