package com.zalrizo.util.resourceloader;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.text.TextFormatter;

import java.util.HashMap;
import java.util.Map;

/**
 * Resource schema configured by named variables.
 * 
 */
public class VariableConfiguredResourceSchema implements IConfigurableResourceSchema {

  /**
   * Holds variable names and values; the inner provider reads this map live.
   */
  private Map<String, String> variables = new HashMap<String, String>();
  private IValueProvider<String, String> valueProvider = new ValueProvider();

  /*
   *  (non-Javadoc)
   * @see com.zalrizo.util.resourceloader.IConfigurableResourceSchema#putVariable(java.lang.String,java.lang.String)
   */
  public void putVariable(final String name, final String value) {
    variables.put(name, value);
  }

  /*
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Shows the class name and all current variables.
    return this.getClass().getName() + ":" + variables.toString();
  }

  /**
   * Replaces the variable references in the given text with their values.
   */
  protected final String applyVariables(String uri) {
    // Each reference is resolved through the provider, which looks names up in the variables map.
    return TextFormatter.defaultFormat(uri, valueProvider);
  }

  /**
   * Returns the value of the given variable.
   */
  protected final String getVariableValue(String name) {
    // Returns null for a name that was never put.
    return variables.get(name);
  }

  /**
   * Internal class providing value to TextFormatter to apply variables on the URI. 
   * 
   */
  private class ValueProvider implements IValueProvider<String, String> {
    /**
     * @see com.zalrizo.util.IValueProvider#getValue(Object)
     */
    public String getValue(String name) {
      
      // Reads the outer map, so variables added later are seen by later formatting.
      return variables.get(name);
    }


  }

}
