package com.zalrizo.util;

import java.util.Enumeration;

/**
 *
 * Class to store persistent user preferences (in a separate registry).
 * <br>
 * Includes functionality to automatically store/retrieve history attributes
 * for the following:
 * <li> File chooser input
 * <li> File chooser path
 * <li> Dialog sizes
 * <li> Frame states (iconified/maximized/normal)
 * <li> Frame locations
 * <li> Accumulated dialog options
 * <li> Sort options
 * <br>
 * Other uses include persistent storage of the following:
 * <li> User Preferences/Settings
 *
 */
public class UserPreferences
{
   /**
    * Prefixes for history keys; a caller prepends one to its own identifier so different kinds of
    * history never share a key.
    */
   public static final String INPUT_HISTORY_PREFIX = "Input_history_";
   public static final String PATH_HISTORY_PREFIX = "Path_history_";
   public static final String SIZE_HISTORY_PREFIX = "Size_history_";
   public static final String FRAME_STATE_HISTORY_PREFIX = "State_history_";
   public static final String LOCATION_HISTORY_PREFIX = "Location_history_";
   public static final String OPTION_HISTORY_PREFIX = "Option_history_";
   public static final String SORT_HISTORY_PREFIX = "Sort_history_";

   /**
    * Overloads without a persistent flag use the persistent registry; DEFAULT_TRANSIENT is its
    * opposite.
    */
   private static final boolean DEFAULT_PERSISTENT = true;
   private static final boolean DEFAULT_TRANSIENT = !DEFAULT_PERSISTENT;
   
   /**
    * Protected so callers go through getInstance, while subclasses can still construct.
    */
   protected UserPreferences()
   {
   }

   /**
    * Get the <code>UserPreferences</code> instance.
    *
    * @return                       The singleton instance
    */
   public static UserPreferences getInstance()
   {
      // Creation and initialization are unsynchronized here, so two threads arriving together can
      // each create an instance; only initialize itself is synchronized.
      if (Instance_ == null)
         Instance_ = new UserPreferences();
      // Checked on every call, so an instance left uninitialized by uninitialize is initialized
      // again on the next getInstance.
      if (!isInitialized())
         Instance_.initialize();
      return Instance_;
   }

   /**
    * Get the <code>UserPreferences</code> instance.  Unlike
    * {{@link UserPreferences#getInstance()}, this method will not ensure that
    * an initializaiton sequence has been executed for the instance, should
    * the instance need to be created.
    *
    * @return                       The singleton instance
    */
   public static UserPreferences getInstanceNoInitialization()
   {
      // Returns the shared instance without touching the global registry, so reads and writes
      // before initialize see whatever the registries hold.
      if (Instance_ == null)
         Instance_ = new UserPreferences();
      return Instance_;
   }

   /**
    * Initialize <code>UserPreferences</code>.
    */
   public synchronized void initialize()
      throws IllegalArgumentException
   {
      // Repeat calls return at once, so the global registry is initialized no more than once per
      // initialize/uninitialize cycle.
      if (isInitialized())
         return;
      GlobalSystem.initializeGlobalRegistry();
      Initialized_ = true;
   }

   /**
    * Uninitialize UserPreferences.
    */
   public synchronized void uninitialize()
   {
      if (!isInitialized())
         return;

      // Only this class's sub-registry is cleared in each registry, so other users of the global
      // registries keep their entries.
      GlobalRegistry.getPersistentInstance().getSubRegistry("User preferences").clear();
      GlobalRegistry.getTransientInstance().getSubRegistry("User preferences").clear();

      // Cleared last, so a failing clear leaves the flag set and a later uninitialize tries again.
      Initialized_ = false;
   }

   /**
    * Reinitialize UserPreferences.
    */
   public synchronized void reinitialize()
   {
      // Works on the shared instance rather than this, so it acts the same whichever reference it
      // is called on.
      Instance_.uninitialize();
      Instance_.initialize();
   }

   /**
    * Test the initialization state.
    *
    * @return                       <code>true</code>, if initialized
    */
   public static boolean isInitialized()
   {
      // Static flag shared by every instance, including ones made through subclasses.
      return Initialized_;
   }
   
   /**
    * Store a preference value.
    *
    * @param persistent             boolean value, <code>true</code> if value stored persistently
    * @param key                    User preference key
    * @param value                  Value corresponding to key.
    */
   public void putBoolean(boolean persistent, String key, boolean value)
   {
      // Primitive values are boxed so storeValue can pick the matching typed register call.
      storeValue(persistent, key, new Boolean(value));
   }

   /**
    * Store a preference value.
    *
    * @param persistent             boolean value, <code>true</code> if value stored persistently
    * @param key                    User preference key
    * @param value                  Value corresponding to key.
    */
   public void putLong(boolean persistent, String key, long value)
   {
      storeValue(persistent, key, new Long(value));
   }

   /**
    * Store a preference value.
    *
    * @param persistent             boolean value, <code>true</code> if value stored persistently
    * @param key                    User preference key
    * @param value                  Value corresponding to key.
    */
   public void putDouble(boolean persistent, String key, double value)
   {
      storeValue(persistent, key, new Double(value));
   }

   /**
    * Store a preference value.
    *
    * @param persistent             boolean value, <code>true</code> if value stored persistently
    * @param key                    User preference key
    * @param value                  Value corresponding to key.
    */
   public void putInt(boolean persistent, String key, int value)
   {
      storeValue(persistent, key, new Integer(value));
   }

   /**
    * Store a preference value.
    *
    * @param persistent             boolean value, <code>true</code> if value stored persistently
    * @param key                    User preference key
    * @param value                  Value corresponding to key.
    */
   public void putChar(boolean persistent, String key, char value)
   {
      storeValue(persistent, key, new Character(value));
   }

   /**
    * Store a preference value.
    *
    * @param persistent             boolean value, <code>true</code> if value stored persistently
    * @param key                    User preference key
    * @param value                  Value corresponding to key.
    */
   public void putString(boolean persistent, String key, String value)
   {
      storeValue(persistent, key, value);
   }
   

   /**
    * Store a preference value.
    *
    * @param key                    User preference key
    * @param value                  Value corresponding to key.
    */
   public void putBoolean(String key, boolean value)
   {
      // Stores persistently; use the three-argument form for transient storage.
      putBoolean(DEFAULT_PERSISTENT, key, value);
   }

   /**
    * Store a preference value.
    *
    * @param key                    User preference key
    * @param value                  Value corresponding to key.
    */
   public void putLong(String key, long value)
   {
      putLong(DEFAULT_PERSISTENT, key, value);
   }
   
   /**
    * Store a preference value.
    *
    * @param key                    User preference key
    * @param value                  Value corresponding to key.
    */
   public void putDouble(String key, double value)
   {
      putDouble(DEFAULT_PERSISTENT, key, value);
   }

   /**
    * Store a preference value.
    *
    * @param key                    User preference key
    * @param value                  Value corresponding to key.
    */
   public void putInt(String key, int value)
   {
      putInt(DEFAULT_PERSISTENT, key, value);
   }

   /**
    * Store a preference value.
    *
    * @param key                    User preference key
    * @param value                  Value corresponding to key.
    */
   public void putChar(String key, char value)
   {
      putChar(DEFAULT_PERSISTENT, key, value);
   }

   /**
    * Store a preference value.
    *
    * @param key                    User preference key
    * @param value                  Value corresponding to key.
    */
   public void putString(String key, String value)
   {
      putString(DEFAULT_PERSISTENT, key, value);
   }

   /**
    * Store a preference value.
    *
    * @param key                    User preference key
    * @param value                  Value corresponding to key.
    */
   public void put(String key, Object value)
   {
      // A null value only removes any existing persistent entry for the key.
      put(DEFAULT_PERSISTENT, key, value);
   }

   /**
    * Store a preference value.
    *
    * @param persistent             boolean value, <code>true</code> if value stored persistently
    * @param key                    User preference key
    * @param value                  Value corresponding to key.
    */
   public void put(boolean persistent, String key, Object value)
   {
      storeValue(persistent, key, value);
   }
   
   /**
    * Store a preference <code>Object</code>. A <code>null</code> value
    * only removes the existing entry.
    *
    * @param persistent             boolean value, <code>true</code> if value stored persistently
    * @param key                    User preference key
    * @param value                  Value to be stored
    */
   private void storeValue(boolean persistent, String key, Object value)
   {
      // Both registries keep values under the same "User preferences" sub-registry name, so a key
      // can exist in each at once.
      Registry subRegistry; 
      
      if (persistent) 
         subRegistry = GlobalRegistry.getPersistentInstance().getSubRegistry(
            "User preferences");
      else 
         subRegistry = GlobalRegistry.getTransientInstance().getSubRegistry(
            "User preferences");

      // Remove any existing entry before registering the new value.
      subRegistry.unregister(key);
      
      // Wrapper types are unboxed into typed register calls so the typed getters can read them
      // back; the order of tests matters only for exact types, since these wrappers never overlap.
      if (value instanceof Integer)
         subRegistry.register(key, ((Integer) value).intValue());
      else if (value instanceof Double)
         subRegistry.register(key, ((Double) value).doubleValue());
      else if (value instanceof Long)
         subRegistry.register(key, ((Long) value).longValue());
      else if (value instanceof Boolean)
         subRegistry.register(key, ((Boolean) value).booleanValue());
      else if (value instanceof Character)
         subRegistry.register(key, ((Character) value).charValue());
      else if (value instanceof String)
         subRegistry.register(key, (String) value);
      else if (value != null)
         subRegistry.register(key, value);
   }

   /**
    * Extract a preference value.
    *
    * @param key                    User preference key
    * @param defaultValue           Default value to return if no one was found for the key
    *
    * @return                       value for <code>key</code>
    */
   public boolean getBoolean(String key, boolean defaultValue)
   {
      return getBoolean(DEFAULT_PERSISTENT, key, defaultValue);
   }   

   /**
    * Extract a preference value.
    *
    * @param persistent             boolean value, <code>true</code> if value stored persistently
    * @param key                    User preference key
    * @param defaultValue           Default value to return if no one was found for the key
    *
    * @return                       value for <code>key</code>
    */
   public boolean getBoolean(boolean persistent, String key, boolean defaultValue)
   {
      // A persistent read falls back to the transient registry when the key is not persistent, so
      // a transient value with the same key can answer a persistent lookup.
      if (persistent && containsPersistent(key))
         return GlobalRegistry.getPersistentInstance().getSubRegistry(
            "User preferences")
               .getBooleanValue(key, defaultValue);
      
      // Reached for transient reads and for persistent misses; returns defaultValue when neither
      // registry holds the key.
      return GlobalRegistry.getTransientInstance().getSubRegistry(
         "User preferences")
            .getBooleanValue(key, defaultValue);
   }

   /**
    * Extract a preference value.
    * By default, this will retrieve from the persistent registry.
    *
    * @param key                    User preference key
    * @param defaultValue           Default value to return if no one was found for the key
    *
    * @return                       value for <code>key</code>
    */
   public long getLong(String key, long defaultValue)
   {
      return getLong(DEFAULT_PERSISTENT, key, defaultValue);
   }
   
   /**
    * Extract a preference value.
    *
    * @param persistent             boolean value, <code>true</code> if value stored persistently
    * @param key                    User preference key
    * @param defaultValue           Default value to return if no one was found for the key
    *
    * @return                       value for <code>key</code>
    */
   public long getLong(boolean persistent, String key, long defaultValue)
   {
      if (persistent && containsPersistent(key))
         return GlobalRegistry.getPersistentInstance().getSubRegistry(
            "User preferences")
               .getLongValue(key, defaultValue);
      
      return GlobalRegistry.getTransientInstance().getSubRegistry(
         "User preferences")
            .getLongValue(key, defaultValue);
   }

   /**
    * Extract a preference value.
    *
    * @param key                    User preference key
    * @param defaultValue           Default value to return if no one was found for the key
    *
    * @return                       value for <code>key</code>
    */
   public double getDouble(String key, double defaultValue)
   {
      return getDouble(DEFAULT_PERSISTENT, key, defaultValue);
   }
   
   /**
    * Extract a preference value.
    *
    * @param persistent             boolean value, <code>true</code> if value stored persistently
    * @param key                    User preference key
    * @param defaultValue           Default value to return if no one was found for the key
    *
    * @return                       value for <code>key</code>
    */
   public double getDouble(boolean persistent, String key, double defaultValue)
   {
      if (persistent && containsPersistent(key))
         return GlobalRegistry.getPersistentInstance().getSubRegistry(
            "User preferences")
               .getDoubleValue(key, defaultValue);
      
      return GlobalRegistry.getTransientInstance().getSubRegistry(
         "User preferences")
            .getDoubleValue(key, defaultValue);
   }

   /**
    * Extract a preference value.
    *
    * @param key                    User preference key
    * @param defaultValue           Default value to return if no one was found for the key
    *
    * @return                       value for <code>key</code>
    */
   public String getString(String key, String defaultValue)
   {
      return getString(DEFAULT_PERSISTENT, key, defaultValue);
   }
   
   /**
    * Extract a preference value.
    *
    * @param persistent             boolean value, <code>true</code> if value stored persistently
    * @param key                    User preference key
    * @param defaultValue           Default value to return if no one was found for the key
    *
    * @return                       value for <code>key</code>
    */
   public String getString(boolean persistent, String key, String defaultValue)
   {
      if (persistent && containsPersistent(key))
         return GlobalRegistry.getPersistentInstance().getSubRegistry(
            "User preferences")
               .getStringValue(key, defaultValue);
      
      return GlobalRegistry.getTransientInstance().getSubRegistry(
         "User preferences")
            .getStringValue(key, defaultValue);
   }
   
   /**
    * Extract a preference value.
    * By default, this will retrieve from the persistent registry.
    *
    * @param key                    User preference key
    * @param defaultValue           Default value to return if no one was found for the key
    *
    * @return                       value for <code>key</code>
    */
   public int getInt(String key, int defaultValue)
   {
      return getInt(DEFAULT_PERSISTENT, key, defaultValue);
   }
   
   /**
    * Extract a preference value.
    *
    * @param persistent             boolean value, <code>true</code> if value stored persistently
    * @param key                    User preference key
    * @param defaultValue           Default value to return if no one was found for the key
    *
    * @return                       value for <code>key</code>
    */
   public int getInt(boolean persistent, String key, int defaultValue)
   {
      if (persistent && containsPersistent(key))
         return GlobalRegistry.getPersistentInstance().getSubRegistry(
            "User preferences")
               .getIntValue(key, defaultValue);
      
      return GlobalRegistry.getTransientInstance().getSubRegistry(
         "User preferences")
            .getIntValue(key, defaultValue);
   }

   /**
    * Extract a preference value.
    *
    * @param key                    User preference key
    * @param defaultValue           Default value to return if no one was found for the key
    *
    * @return                       value for <code>key</code>
    */
   public char getChar(String key, char defaultValue)
   {
      return getChar(DEFAULT_PERSISTENT, key, defaultValue);
   }
   
   /**
    * Extract a preference value.
    *
    * @param persistent             boolean value, <code>true</code> if value stored persistently
    * @param key                    User preference key
    * @param defaultValue           Default value to return if no one was found for the key
    *
    * @return                       value for <code>key</code>
    */
   public char getChar(boolean persistent, String key, char defaultValue)
   {
      if (persistent && containsPersistent(key))
         return GlobalRegistry.getPersistentInstance().getSubRegistry(
            "User preferences")
               .getCharValue(key, defaultValue);
      
      return GlobalRegistry.getTransientInstance().getSubRegistry(
         "User preferences")
            .getCharValue(key, defaultValue);
   }
   
   /**
    * Extract a preference value.
    *
    * @param key                    User preference key
    *
    * @return                       value for <code>key</code>
    */
   public boolean getBoolean(String key)
   {
      return getBoolean(key, false);
   }

   /**
    * Extract a preference value.
    *
    * @param key                    User preference key
    *
    * @return                       value for <code>key</code>
    */
   public long getLong(String key)
   {
      // Long.MIN_VALUE is the "not found" marker, so a stored Long.MIN_VALUE cannot be told apart
      // from a missing key.
      return getLong(key, Long.MIN_VALUE);
   }

   /**
    * Extract a preference value.
    *
    * @param key                    User preference key
    *
    * @return                       value for <code>key</code>
    */
   public double getDouble(String key)
   {
      // NaN marks "not found"; test it with Double.isNaN, since NaN never equals itself.
      return getDouble(key, Double.NaN);
   }

   /**
    * Extract a preference value.
    *
    * @param key                    User preference key
    *
    * @return                       value for <code>key</code>
    */
   public int getInt(String key)
   {
      // Integer.MIN_VALUE marks "not found", so a stored Integer.MIN_VALUE looks like a missing
      // key.
      return getInt(key, Integer.MIN_VALUE);
   }

   /**
    * Extract a preference value.
    *
    * @param key                    User preference key
    *
    * @return                       value for <code>key</code>
    */
   public char getChar(String key)
   {
      // The zero char marks "not found".
      return getChar(key, (char) 0);
   }

   /**
    * Extract a preference value.
    *
    * @param key                    User preference key
    *
    * @return                       value for <code>key</code>
    */
   public String getString(String key)
   {
      // The empty string marks "not found", so a stored empty string looks the same as a missing
      // key.
      return getString(key, "");
   }

   /**
    * Extract a preference <code>Object</code>.
    * By default, this will retrieve from the persistent registry.
    *
    * @param key                    User preference key
    *
    * @return                       <code>Object</code> value for <code>key</code>
    */
   public Object get(String key)
   {
      return get(DEFAULT_PERSISTENT, key);
   }
   
   /**
    * Extract a preference <code>Object</code>.
    *
    * @param persistent             boolean value, <code>true</code> if value stored persistently
    * @param key                    User preference key
    *
    * @return                       <code>Object</code> value for <code>key</code>
    */
   public Object get(boolean persistent, String key)
   {
      // Same fallback as the typed getters: a persistent miss reads the transient registry.
      if (persistent && containsPersistent(key))
         return GlobalRegistry.getPersistentInstance().getSubRegistry(
            "User preferences").getValue(key);
      else
         return GlobalRegistry.getTransientInstance().getSubRegistry(
            "User preferences").getValue(key);
   }

   /**
    * Remove a preference setting and its value.
    *
    * @param persistent             boolean value, <code>true</code> if value stored persistently
    * @param key                    User preference key
    */
   public void remove(boolean persistent, String key)
   {
      // Unlike the getters there is no fallback; only the chosen registry loses the key.
      if (persistent)
         GlobalRegistry.getPersistentInstance().getSubRegistry(
            "User preferences").unregister(key);
      else
         GlobalRegistry.getTransientInstance().getSubRegistry(
            "User preferences").unregister(key);
   }
   
   /**
    * Remove a preference setting and its value.
    *
    * @param key                    User preference key
    */
   public void remove(String key)
   {
      remove(DEFAULT_PERSISTENT, key);
   }

   /**
    * Determine if persistent registry contains <code>Object</code> by key.
    *
    * @param key                    User preference key
    *
    * @return                       <code>true</code>, if the key is present in the registry
    */
   public boolean containsPersistent(String key)
   {
      return GlobalRegistry.getPersistentInstance().getSubRegistry(
         "User preferences").isRegistered(key);
   }

   /**
    * Determine if transient registry contains <code>Object</code> by key.
    *
    * @param key                    User preference key
    *
    * @return                       <code>true</code>, if the key is present in the registry
    */
   public boolean containsTransient(String key)
   {
      return GlobalRegistry.getTransientInstance().getSubRegistry(
         "User preferences").isRegistered(key);
   }

   /**
    * Fetch the registered keys from the registry.
    *
    * @param persistent             <code>true</code> to read the persistent registry
    *
    * @return                       registry iterated key collection
    */
   public Enumeration<String> getKeys(boolean persistent)
   {
      // Keys of one registry only; keys held in both registries are not merged.
      if (persistent)
         return GlobalRegistry.getPersistentInstance().getSubRegistry(
            "User preferences").getKeys();
      else
         return GlobalRegistry.getTransientInstance().getSubRegistry(
            "User preferences").getKeys();
   }

   /**
    * Fetch the registered keys from the registry.
    * By default, this will retrieve from the persistent registry.
    *
    * @return                       registry iterated key collection
    */
   public Enumeration<String> getKeys()
   {
      return getKeys(DEFAULT_PERSISTENT);
   }

   /**
    * Initialization flag
    */
   protected static boolean Initialized_ = false;

   /**
    * UserPreferences instance singleton
    */
   protected static UserPreferences Instance_;
}
