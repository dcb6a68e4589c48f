/*
 * Loads key=value lines through a PropertiesController into a map, expanding ${name} references
 * and following include lines, then serves typed lookups over that map. The constructor calls
 * reload, which clears the map, loads the source and then reads its own control settings (dump,
 * access logging, set logging, stack-dump names) from the loaded values. Every typed getter goes
 * through getString, which strips a leading "!" and does access logging and stack dumps. Each
 * getter with a default returns that default on a missing name or a parse failure. Values written
 * by set last only until the next reload.
 */
package com.zalrizo.properties;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.SystemUtilities;
import com.zalrizo.util.TimeUnitUtil;
import com.zalrizo.util.sockets.SocketUtils;

import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Properties from file.
 */
public class PropertiesImpl implements Properties {

  /**
   * When true after loading, reload logs every key and value, sorted by key.
   */
  private static final String DUMP_PROPERTY = "properties.dump";
  private static final String LOG_ACCESS_PROPERTY = "properties.logAccess";
  private static final String LOG_ALLOW_SET_PROPERTY = "properties.logAllowSet";
  /**
   * Comma-separated property names; reading any of them through getString logs the current
   * thread's stack.
   */
  private static final String DUMP_STACK_NAMES_PROPERTY = "properties.dumpStack.names";
  /**
   * A line with this name loads its resolved value as another source, in place, instead of storing
   * it.
   */
  private static final String INCLUDE_DIRECTIVE = "include";
  private static final String VARIABLE_START = "${";
  private static final String VARIABLE_END = "}";
  /**
   * Kept so that reload can read the same source again.
   */
  private final String source;
  private final PropertiesController controller;
  private final Map<String, String> values;
  /**
   * Held false while reload reads its own settings, so those reads are not logged as ACCESS.
   */
  private boolean logAccess;
  private boolean logAllowSet;
  /**
   * Sorted in reload so getString can use binary search; null when the property is absent.
   */
  private String[] dumpStackNames;


  // ---------------------------------------------------------------------------

  private static class BadValueException extends Exception {

    static final long serialVersionUID = 1L;

    /**
     * Carries only the position text from resolveVariables; load wraps it into a
     * BadParamValueException with the property name and line number.
     */
    public BadValueException(String message) {
      super(message);
    }
  }

  // ---------------------------------------------------------------------------
  public static Properties createProperties(final String... entries) {
    try {
      // The source string is only a label, because a controller built with entries returns them
      // instead of reading a file.
      return new PropertiesImpl("from code", new DefaultPropertiesController(entries));
    } catch (Exception ex) {
      GlobalSystem.getLogFacility().error().write(ex);
      // The cause is written to the error log above but is not attached to this exception.
      throw new IllegalStateException();
    }
  }

  // ---------------------------------------------------------------------------
  /**
   * General constructor that creates and precalculates cache of properties.
   *
   * @param source access to source of data.
   * @param controller controller that provides access to that source.
   *
   * @throws BadParamValueException in case of problem with property value.
   * @throws BadPropertiesResourceException in case of problem reading properties.
   */
  public PropertiesImpl(final String source, final PropertiesController controller) throws BadParamValueException, BadPropertiesResourceException {
    this.source = source;
    this.controller = controller;

    // The map must exist before reload, which clears and fills it.
    values = new HashMap<>();

    // Loading runs in the constructor, so an unreadable source or an unclosed ${ makes
    // construction fail.
    reload();

  }

  // Internal methods -------------------------------------------------------
  /**
   * Resolving param value with context to have info overriding features.
   *
   * @param key key of the property.
   * @return value of the property or null, if not resolved.
   */
  private String lookupValue(final String key) {
    // Precedence is JVM system property, then already loaded values, then environment variable.
    // Because the map fills line by line, a reference can see only keys from earlier lines or from
    // sources included earlier.
    final String prop = System.getProperty(key);
    if (prop != null) {
      return prop;
    }

    final String innerValue = values.get(key);
    if (innerValue != null) {
      return innerValue;
    }

    final String envValue = System.getenv(key);
    if (envValue != null) {
      return envValue;
    }
    return null;
  }

  // ---------------------------------------------------------------------------
  private String resolveVariables(final String value) throws BadValueException {
    String result = value;

    // Each pass expands one reference and then rescans from the start, so a substituted value may
    // itself contain references.
    for (;;) {
      int startValue = result.indexOf(VARIABLE_START, 0);

      if (startValue == -1) {
        break;
      }

      int endValue;
      // Moves startValue to the last ${ before the first closing brace, so nested references
      // resolve inside out. For "a${x${y}}" with y=z, the first pass replaces ${y} to give
      // "a${xz}", and the next pass looks up "xz".
      for (;;) {

        endValue = result.indexOf(VARIABLE_END, startValue + VARIABLE_START.length());

        if (endValue == -1) {
          // The reported position is the 1-based index of the ${ being matched.
          throw new BadValueException("No closing for ${ in pos " + (startValue + 1));
        }

        int cnt = result.indexOf(VARIABLE_START, startValue + VARIABLE_START.length());
        if (cnt == -1 || cnt >= endValue) {
          break;
        }

        startValue = cnt;
      }

      final String variableName = result.substring(startValue + VARIABLE_START.length(), endValue);
      final String variableValue = lookupValue(variableName);

      if (variableValue == null) {
        // An unknown name ends all expansion. This reference and any later ones stay in the value
        // as literal text, and no exception is raised.
        break;
      }

      result = result.substring(0, startValue) + variableValue + result.substring(endValue + VARIABLE_END.length());
    }

    return result;
  }

  // ---------------------------------------------------------------------------
  private void load(final String path) throws BadParamValueException, BadPropertiesResourceException {
    final String[] contents = controller.getPropertiesAsStrings(path);
    // A null array is treated as an unreadable source.
    if (contents == null) {
      throw new BadPropertiesResourceException(path);
    }

    // The index counts from 1 so it can go into messages as a line number.
    for (int i = 1; i <= contents.length; ++i) {
      final String line = contents[i - 1];
      if (line == null) {
        continue;
      }

      final String cleanLine = line.trim();
      // Only whole lines are comments; a # inside a value is kept.
      if (cleanLine.isEmpty() || cleanLine.charAt(0) == '#') {
        // Either spased or commented line.
        continue;
      }

      final int offset = cleanLine.indexOf("=");
      // Offset 0 means an empty name, so a line with no = and a line that starts with = are both
      // logged and skipped. Only the first = splits, so a value may contain more of them.
      if (offset <= 0) {
        controller.log("ERROR", "Line " + i + " is ignored");
        continue;
      }

      final String name = cleanLine.substring(0, offset).trim();
      final String value;
      try {
        // The value is resolved before the include check, so include paths may use ${...}.
        value = resolveVariables(cleanLine.substring(offset + 1).trim());
      } catch (BadValueException ex) {
        throw new BadParamValueException(name, ex.getMessage() + " (Line " + i + ")");
      }

      if (INCLUDE_DIRECTIVE.equals(name)) {
        // Included keys go into the same map, and any key written later, from either source,
        // overwrites earlier ones.
        load(value);
      } else {
        values.put(name, value);
      }
    }
  }

  // Public Interface -------------------------------------------------------
  @Override
  public void reload() throws BadParamValueException, BadPropertiesResourceException {
    // Clearing first drops keys that have left the source as well as values written by set.
    values.clear();

    logAccess = false;

    load(source);

    if (getBool(DUMP_PROPERTY, false)) {
      controller.log("DUMP", "---Start");
      final String[] keys = values.keySet().toArray(new String[]{});
      Arrays.sort(keys);

      for (final String key : keys) {
        controller.log("DUMP", String.format("%s = %s", key, values.get(key)));
      }
      controller.log("DUMP", "---Finish");
    }

    // The names are split on commas without trimming, so "a, b" yields " b".
    dumpStackNames = getStringList(DUMP_STACK_NAMES_PROPERTY, null);
    if (dumpStackNames != null) {
      Arrays.sort(dumpStackNames);
    }

    logAccess = getBool(LOG_ACCESS_PROPERTY, false);
    logAllowSet = getBool(LOG_ALLOW_SET_PROPERTY, true);
  }

  @Override
  public boolean isSet(String name) {
    // Checks only the map, not system properties or the environment, and does not strip a leading
    // "!" as getString does.
    return values.get(name) != null;
  }

  @Override
  public void set(final String name, final String value) {
    // The name and value are stored as given, with no ${} expansion and no stripping of "!".
    // Logging stays on unless properties.logAllowSet is present and not a true word.
    values.put(name, value);

    if (logAllowSet) {
      controller.log("SET", name + " = " + value);
    }
  }

  @Override
  public String getString(String name) throws NoParamException {
    // Removing "!" lets a name that passed through SubProperties unprefixed reach the unprefixed
    // key.
    if (name != null && name.startsWith("!")) {
      name = name.substring(1);
    }

    // Only the map is read; system properties and the environment take part only in ${} expansion
    // at load time.
    final String value = values.get(name);
    if (logAccess) {
      controller.log("ACCESS", name + " = " + value);
    }

    // Binary search relies on the array sorted in reload.
    if (dumpStackNames != null && Arrays.binarySearch(dumpStackNames, name) >= 0) {
      controller.log("DUMPSTACK FOR PROPERTY", name + ": " + SystemUtilities.getCurrentThreadStack());
    }

    // Access logging and stack dumps above also happen for missing names.
    if (value == null) {
      throw new NoParamException(name);
    }

    return value;
  }

  @Override
  public String getString(final String name, final String defaultValue) {
    try {
      return getString(name);
    } catch (NoParamException npe) {
      return defaultValue;
    }
  }

  @Override
  public String[] getStringList(String name) throws NoParamException {
    // Items are not trimmed, and String.split drops trailing empty items, so "a,,b," gives "a", ""
    // and "b".
    return getString(name).split(",");
  }

  @Override
  public String[] getStringList(String name, String[] defaultValue) {
    try {
      return getStringList(name);
    } catch (NoParamException npe) {
      return defaultValue;
    }
  }

  @Override
  public boolean getBool(String name) throws NoParamException {
    // The match ignores case. Any other value, such as "1", gives false rather than an error, so
    // the default in the overload below applies only when the name is missing.
    String value = getString(name).toLowerCase();
    return "true".equals(value) || "t".equals(value) || "yes".equals(value) || "y".equals(value) || "on".equals(value);
  }

  @Override
  public boolean getBool(String name, boolean defaultValue) {
    try {
      return getBool(name);
    } catch (NoParamException npe) {
      return defaultValue;
    }
  }

  @Override
  public boolean[] getBoolList(String name) throws NoParamException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public boolean[] getBoolList(String name, boolean[] defaultValues) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public double getDouble(String name) throws NoParamException, BadParamValueException {
    final String value = getString(name);
    try {
      // A value that Double.parseDouble rejects is reported as a bad value rather than a missing
      // one.
      return Double.parseDouble(value);
    } catch (NumberFormatException ex) {
      throw new BadParamValueException(name, "As double");
    }
  }

  @Override
  public double getDouble(String name, double defaultValue) {
    try {
      return getDouble(name);
    } catch (NoParamException | BadParamValueException e) {
      return defaultValue;
    }
  }

  @Override
  public int getInt(String name) throws NoParamException, BadParamValueException {
    final String value = getString(name);
    try {
      // Integer.parseInt accepts no surrounding spaces or suffixes, so " 10" or "10k" raises
      // BadParamValueException.
      return Integer.parseInt(value);
    } catch (NumberFormatException ex) {
      throw new BadParamValueException(name, "As int");
    }
  }

  @Override
  public int getInt(String name, int defaultValue) {
    try {
      return getInt(name);
    } catch (NoParamException | BadParamValueException npe) {
      return defaultValue;
    }
  }

  @Override
  public int[] getIntList(String name) throws NoParamException, BadParamValueException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public int[] getIntList(String name, int[] defaultValues) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public long getLong(String name) throws NoParamException, BadParamValueException {
    final String value = getString(name);
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException ex) {
      throw new BadParamValueException(name, "As int");
    }
  }

  @Override
  public long getLong(String name, long defaultValue) {
    try {
      return getLong(name);
    } catch (NoParamException | BadParamValueException npe) {
      return defaultValue;
    }
  }

  @Override
  public long[] getLongList(String name) throws NoParamException, BadParamValueException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public long[] getLongList(String name, long[] defaultValues) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public InetAddress getInetAddress(String name) throws NoParamException, BadParamValueException {
    final String value = getString(name);
    try {
      // A host name may trigger a name-service lookup; an unresolvable host becomes a bad value.
      return InetAddress.getByName(value);
    } catch (UnknownHostException ex) {
      throw new BadParamValueException(name, "As inet address");
    }
  }

  @Override
  public InetAddress getInetAddress(String name, InetAddress defaultValue) {
    try {
      return getInetAddress(name);
    } catch (NoParamException | BadParamValueException npe) {
      return defaultValue;
    }
  }

  @Override
  public SocketAddress getSocketAddress(String name) throws NoParamException, BadParamValueException {
    final String value = getString(name);
    try {
      // Any Throwable from the parser, including runtime errors, becomes BadParamValueException.
      return SocketUtils.socketAddressFromString(value);
    } catch (Throwable t) {
      throw new BadParamValueException(name, "As socket address");
    }
  }

  @Override
  public SocketAddress getSocketAddress(String name, SocketAddress defaultValue) {
    try {
      return getSocketAddress(name);
    } catch (NoParamException | BadParamValueException npe) {
      return defaultValue;
    }
  }

  @Override
  public SocketAddress[] getSocketAddressList(String name) throws NoParamException, BadParamValueException {
    // Items are parsed in order, and a failure on any one fails the whole list.
    final String[] values = getString(name).split(",");
    try {
      SocketAddress[] result = new SocketAddress[values.length];
      for (int i = 0; i < result.length; ++i) {
        result[i] = SocketUtils.socketAddressFromString(values[i]);
      }
      return result;
    } catch (Throwable t) {
      throw new BadParamValueException(name, "As socket addresses");
    }
  }

  @Override
  public SocketAddress[] getSocketAddressList(String name, SocketAddress[] defaultValues) {
    try {
      return getSocketAddressList(name);
    } catch (NoParamException | BadParamValueException npe) {
      return defaultValues;
    }
  }

  @Override
  public long getTimeInterval(String name) throws NoParamException {
    return TimeUnitUtil.valueOf(getString(name), TimeUnit.MICROSECONDS);
  }

  @Override
  public long getTimeInterval(String name, long defaultValue) {
    try {
      return getTimeInterval(name);
    } catch (NoParamException | NumberFormatException npe) {
      return defaultValue;
    }
  }

  @Override
  public Date getGMTDate(String name) throws NoParamException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public Date getGMTDate(String name, Date defaultValue) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public Class<?> getClazz(String name) throws NoParamException, BadParamValueException {
    final String value = getString(name);
    try {
      // Class.forName loads and initializes the named class, so its static initializers run here.
      return Class.forName(value);
    } catch (ClassNotFoundException e) {
      throw new BadParamValueException(name);
    }
  }

  @Override
  public Class<?> getClazz(String name, Class<?> defaultValue) {
    try {
      return getClazz(name);
    } catch (NoParamException | BadParamValueException e) {
      return defaultValue;
    }
  }
}
