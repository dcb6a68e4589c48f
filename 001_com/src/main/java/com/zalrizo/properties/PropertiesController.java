package com.zalrizo.properties;

/**
 * Decouples the property parser from where lines come from and where diagnostics go.
 */
public interface PropertiesController {

  /**
   * Logs some event.
   *
   * @param tag event type.
   * @param message event descripion.
   */
  void log(String tag, String message);

  /**
   * Gets the properties to be parsed by properties system.
   *
   * @param source source of params.
   * @return lines with params.
   */
  String[] getPropertiesAsStrings(String source);
}
