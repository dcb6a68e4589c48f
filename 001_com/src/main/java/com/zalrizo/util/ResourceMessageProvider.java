/*
 * Looks up message strings in a properties bundle read through ResourceLoader, either from an
 * explicit resource path or from the .properties file named after a class. Load or parse failures
 * are logged and rethrown as FileNotFoundException naming the path. The no-argument form holds no
 * bundle, so every lookup returns null.
 */
package com.zalrizo.util;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class ResourceMessageProvider implements IStringResourceProvider {

  protected ResourceBundle messages_;
  
  public ResourceMessageProvider() {
    super();
  }

  public ResourceMessageProvider(String resourcePath) throws FileNotFoundException {
    try {
      ByteArrayInputStream stream = new ByteArrayInputStream(ResourceLoader.load(resourcePath));
      messages_ = new PropertyResourceBundle(stream);
    } catch (Exception e) {
      GlobalSystem.getLogFacility().error().write(e);
      throw new FileNotFoundException(resourcePath);
    }
  }
  
  public ResourceMessageProvider(Class type) throws FileNotFoundException {
    this(createResourceName(type));
  }

  public String getStringResource(String identifier) {
    return messages_ != null ? messages_.getString(identifier) : null;
  }

  protected static String createResourceName(Class type) {
    return "classpath://" + type.getName().replace('.', '/') + ".properties";
  }
}
