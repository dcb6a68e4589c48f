package com.zalrizo.properties;

import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Date;

/**
 * Represents service configuration.
 */
public interface Properties {

  // Custom exceptions ------------------------------------------------------
  /**
   * Exception that is thrown by getXxx method in case of attemt of referencing
   * unknown parameter. Note, that it is a checked exception!
   */
  public static class NoParamException extends Exception {

    /**
     * Each exception is a public static nested class, so callers catch it as
     * Properties.NoParamException and similar.
     */
    static final long serialVersionUID = 1L;

    public NoParamException(String name) {
      super(String.format("No '%s' parameter found", name));
    }
  }

  /**
   * Thrown when a value is present but cannot be converted to the requested type, or when a ${...}
   * reference is malformed.
   */
  public static class BadParamValueException extends Exception {

    static final long serialVersionUID = 1L;

    public BadParamValueException(String name) {
      super(String.format("Bad '%s' parameter value", name));
    }

    public BadParamValueException(String name, String reason) {
      super(String.format("Bad '%s' parameter value. %s", name, reason));
    }
  }

  /**
   * Thrown when the source returns no lines at all; the source name is put into the message.
   */
  public static class BadPropertiesResourceException extends Exception {

    static final long serialVersionUID = 1L;

    public BadPropertiesResourceException(String source) {
      super(String.format("Bad resoucne '%s'", source));
    }
  }

  // Actual interface -------------------------------------------------------
  /**
   * Reinstates parameters from source.
   *
   * @throws BadParamValueException if '${...}' construction in a line is
   * incorrect (e.g. not closed). Not thrown in case if referenced properties
   * does not exist.
   *
   * @throws BadPropertiesResourceException if configuration was unavailable
   * from source given.
   *
   */
  void reload() throws BadParamValueException, BadPropertiesResourceException;

  /**
   * Checks whether a particular param is set.
   *
   * @param name name of parameter
   * @return true if set
   * */
  boolean isSet(String name);

  /**
   * Retrieves a single string parameter by its name.
   *
   * @param name name of parameter
   * @return string value for given name
   * @throws NoParamException if parameter with given name was not found
   */
  String getString(String name) throws NoParamException;

  /**
   * Retrieves a single string parameter by its name, providing default value if it wasn't found.
   *
   * @param name name of parameter
   * @param defaultValue the value that should be used if parameter wasn't found
   * @return string value for given name or default value
   */
  String getString(String name, String defaultValue);

  /**
   * Retrieves list of string parameter by name of that list. Retrieves a
   * multi-valued parameter as array of values.
   *
   * The string represents a comma separated list of individual strings.
   *
   * @param name name of property
   * @return list of strings
   *
   * @throws NoParamException if parameter is absent.
   */
  String[] getStringList(String name) throws NoParamException;

  /**
   * Retrieves list of string parameter by name of that list. If property was not found,
   * returns default value. Retrieves a multi-valued parameter as array of
   * values.
   *
   * The string represents a comma separated list of individual strings.
   *
   * If property was not found, returns default value.
   *
   * @param name name of property
   * @param defaultValue default value if property not found
   * @return parameter value
   */
  String[] getStringList(String name, String[] defaultValue);

  /**
   * For getBool, true, t, yes, y and on in any case count as true, and every other present value
   * is false, not an error.
   */
  boolean getBool(String name) throws NoParamException;

  /**
   * The default applies only when the parameter is absent. A present value that is not a known
   * true word still yields false.
   */
  boolean getBool(String name, boolean defaultValue);

  boolean[] getBoolList(String name) throws NoParamException;

  boolean[] getBoolList(String name, boolean[] defaultValues);

  /**
   * The single-argument numeric getters throw BadParamValueException on unparsable text, and the
   * defaulted forms return the default for that case too.
   */
  int getInt(String name) throws NoParamException, BadParamValueException;

  int getInt(String name, int defaultValue);

  double getDouble(String name) throws NoParamException, BadParamValueException;

  double getDouble(String name, double defaultValue);


  /**
   * List variants split the value on commas.
   */
  int[] getIntList(String name) throws NoParamException, BadParamValueException;

  int[] getIntList(String name, int[] defaultValues);

  long getLong(String name) throws NoParamException, BadParamValueException;

  long getLong(String name, long defaultValue);

  long[] getLongList(String name) throws NoParamException, BadParamValueException;

  long[] getLongList(String name, long[] defaultValues);

  /**
   * Gets address of internet host by its name.
   *
   * @param name name of value.
   * @return address of the host.
   * @throws NoParamException if parameter was not found
   * @throws BadParamValueException if parameter is not InetAddress
   */
  InetAddress getInetAddress(String name) throws NoParamException, BadParamValueException;

  /**
   * Gets address of internet host by its name.
   * If property was not found, default value provided is used.
   *
   * @param name name of value.
   * @param defaultValue default value.
   * @return address of the host.
   */
  InetAddress getInetAddress(String name, InetAddress defaultValue);

  /**
   * Socket addresses are parsed by SocketUtils. Any failure is reported as BadParamValueException.
   */
  SocketAddress getSocketAddress(String name) throws NoParamException, BadParamValueException;

  SocketAddress getSocketAddress(String name, SocketAddress defaultValue);

  SocketAddress[] getSocketAddressList(String name) throws NoParamException, BadParamValueException;

  SocketAddress[] getSocketAddressList(String name, SocketAddress[] defaultValues);

  /**
   * Retrieves a particular single timeinterval param value.
   *
   * @param name name of param
   * @return value for param
   * @throws NoParamException
   */
  long getTimeInterval(String name) throws NoParamException;

  /**
   * Retrieves a particular single timeinterval param value.
   *
   * @param name name of param
   * @param defaultValue default value if parameter was not found
   * @return value for param
   */
  long getTimeInterval(String name, long defaultValue);


  /**
   * Date retrieval is declared here, but PropertiesImpl throws UnsupportedOperationException for
   * it.
   */
  Date getGMTDate(String name) throws NoParamException;

  Date getGMTDate(String name, Date defaultValue);

  /**
   * Retrieves a class which is, in other words, resolvable by Class.forName
   *
   * @throws NoParamException
   * @throws BadParamValueException
   */
  Class<?> getClazz(String name) throws NoParamException, BadParamValueException;

  /**
   * Retrieves a class which is, in other words, resolvable by Class.forName.
   * If it is not found or not resolvable, default value is returned.
   */
  Class<?> getClazz(String name, Class<?> defaultValue);

  /**
   * Assigns some new value to some property.
   *
   * @param name name of property
   * @param value new value
   */
  void set(String name, String value);
}
