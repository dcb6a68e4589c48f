package com.zalrizo.util;

import com.zalrizo.directory.DefaultDirectoryResource;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A utility class to work with the Properties files. <n> The standard
 * java.util.Properties class has an ugly implementation of ordered keys.
 * The Properties file is conceptually saved as a HashTable, but when the keys
 * are retrieved by the method keys(), these are in an arbitrarily order.
 * Another inconvenience of the java.util.Properties class is that it saves
 * the information in a lexical or alphabetical order when it is serialized
 * to a file.
 * <p>
 * Another problem with Properties class is that it saves Date/Time.
 * Properties class adds Date/Time to a properties file as a comment to the
 * top of the file.
 * <p>
 * Our class implements a solution to those problems stated above. We keep our
 * keys in a LinkedList, e.g. ordered list, and we add methods to set up the
 * order in which the keys are retrieved. Also another list can replace the
 * ordered keys when the keys are listed or the properties are saved.
 * <p>
 * On loading the class first checks whether the passed name is a resource
 * of the System Directory. If it is, the class reads the resource from there.
 * If there are some problems, it reports about errors first, and then it
 * tries to load the resource as a file (a "prefix://" part of the name is
 * dropped).
 * */
public class Configurator<K, V> extends HashMap<K, V> {
  /**
   * <b>Use serialVersionUID for interoperability.</b>
   * <p>
   */
  private static final long serialVersionUID = 1L;

  /**
   * <b>Configurator</b>
   * <p>
   * A default resource name (e.g. a default prefix in the System Directory) for Configurator
   * configuration.
   * <p>
   * Value : <b>Configurator</b>
   * <p>
   */
  public static final String CFG_CONFIGURATOR = "Configurator";

  /**
   * <b> A file header text saved on top of serialized properties file.</b>
   * <p>
   * The file-header comment is added to the top of the file when the Properties
   * are saved to a file. The standard class Properties also adds a DateTime to
   * the top of the file. The method setAllowToStoreDate turns this function <b>ON</b>
   * if its <b>boolean</b> parameter is TRUE. The default is TRUE.
   * <p>
   * Value : "InfoReach configuration file"
   * <p>
   * 
   * @see com.zalrizo.util.Configurator#storeDate
   */
  private static final String FILE_HEADER_TEXT = "InfoReach configuration file";

  /**
   * <b>,;\t|</b>
   * <p>
   * Default Separators for tokenizing the array properties
   * <p>
   */
  private static final String DEFAULT_ARRAY_SEPARATORS = ",;\t|";

  /**
   * <b>#include </b>
   * <p>
   * A comment line starting with this directive during configuration loading
   * means to load the named configuration and to use its properties as defaults.
   * <p>
   * 
   * @see com.zalrizo.util.Configurator#readProperties(Reader)
   */
  private static final String INCLUDE_DIRECTIVE = "#include ";

  /**
   * <b>=: \t\r\n\f</b>
   * <p>
   * A list of default key-value separators converted from the standard Properties class.
   * <p> Value : '=', ':', ' ', '\t', '\r', '\n', '\f'
   * <p>
   * 
   * @see com.zalrizo.util.Configurator#keyValueSeparators
   */
  public static final String DEFAULT_KEY_VALUE_SEPARATORS = "=: \t\r\n\f";

  /**
   * <b>=:</b>
   * <p>
   * A list of strict key-value separators.
   * <p> Value = '=', ':'
   * <p>
   * 
   * @see com.zalrizo.util.Configurator#keyValueSeparators
   */
  public static final String STRICT_KEY_VALUE_SEPARATORS = "=:";

  /**
   * <b>=: \t\r\n\f#!</b>
   * <p>
   * The special characters that needed to be escaped when saving the
   * properties are '=', ':', all whitespace characters and also '#' and '!'
   * <p> Value = '=', ':', ' ', '\t', '\r', '\n', '\f', '#', '!'
   * <p>
   * 
   * @see com.zalrizo.util.Configurator#keyValueSeparators
   */
  private static final String STORE_ESCAPE_CHARS = "=: \t\r\n\f#!";

  /**
   * <b>' \t\r\n\f'</b>
   * <p>
   * Is a string containing all possible whitespaces.
   * <p> Value = ' ', '\t', '\r', '\n', '\f'
   * <p>
   * 
   * @see com.zalrizo.util.Configurator#keyValueSeparators
   */
  private static final String WHITESPACE_CHARS = " \t\r\n\f";

  /**
   * <b>'{CONST.null}'</b>
   * <p>
   * Is a static reference to NULL value which is saved instead of null 
   * references to values when the properties are serialized to a file.
   * <p>
   */
  private static final String NULL_MARKER = "{CONST.null}";

  /**
   * <b> A reference to Propertied containing default values for properties.</b>
   * <p>
   */
  protected Map defaults_;

  /**
   * <b> A File associated with the object. </b>
   * <p>
   */
  private File file = null;

  /**
   * <b> A resource name of the System Directory, if Configurator loads properties from there. </b>
   * <p>
   */
  private String directoryResourceName = null;

  /**
   * <b> A LinkedList containing the keys in defined order. </b>
   * <p>
   */
  private LinkedList orderedKeys = new LinkedList();

  /**
   * <b> LinkedList used to keep track of the keys-only-to-save. </b>
   * <p>
   */
  private LinkedList keysToSave = null;

  /**
   * <b> 
   * A Configurator File Header printed to a configuration file as a comment.
   * The value <b>null</b> means NO Header should be added.
   * </b>
   * <p>
   * Value : The {@link #FILE_HEADER_TEXT} by default.
   * <p>
   * 
   * @see com.zalrizo.util.Configurator#FILE_HEADER_TEXT
   * @see #setFileHeader(String newHeader)
   */
  private String fileHeader = FILE_HEADER_TEXT;

  /**
   * <b> A local variable to control printing the date to properties file. </b>
   * <p>
   * If storeDate is TRUE then when the Properties object is saved to a file,
   * the date/time is added to the top of the file.
   * FALSE means that there will be NO date/time printed
   * to the configuration file.
   * 
   * <p> Value : <b>TRUE</b>
   * <p>
   * 
   * @see #setAllowToStoreDate(boolean decision)
   */
  private boolean storeDate = true;

  /**
   * <b> A flag indicating whether the object has been loaded/saved to/from file. </b>
   * <p>
   */
  private boolean valid = true;

  /**
   * <b> Separators between key and value when information is read from a string. </b>
   * <p>
   * We use a default setting that comes to this class from the standard Properties class.
   * Hovewer there are methods to alter it if we need to do that.
   * 
   * <p> Value : <b>DEFAULT_KEY_VALUE_SEPARATORS</b>
   * <p>
   * 
   * @see com.zalrizo.util.Configurator#DEFAULT_KEY_VALUE_SEPARATORS
   * @see com.zalrizo.util.Configurator#setKeyValueSeparators(String)
   */
  private String keyValueSeparators = DEFAULT_KEY_VALUE_SEPARATORS;

  /**
   * <b> To process ASCII convertions. </b>
   * <p>
   */
  private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
      '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  //
  // Constants for save operations
  //
  /**
   * <b> Suffix added to temporary files created by Configurator on save operations. </b>
   * <p>
   */
  private static final String TEMP_SUFFIX = ".tmp";


  /**
   * <b> <code>Configurator</code> object constructor.</b>
   * <p>
   * Creates an empty Configurator without default properties.
   * <p>
   */
  public Configurator() {
    this((Map)null);
  }

  /**
   * <b> <code>Configurator</code> object constructor.</b>
   * <p>
   * Same as the basic constructor, but the instance is created with
   * capacity specified as a parameter.
   * <p>
   *
   * @see com.zalrizo.util.Configurator#Configurator(Map, int)
   */
  public Configurator(int initialCapacity) {
    this((Map)null, initialCapacity);
  }

  /**
   * <b> <code>Configurator</code> object constructor.</b>
   * <p>
   * Same as the basic constructor, but the instance is created with
   * capacity and fill load values specified as parameter.
   * <p>
   *
   * @see com.zalrizo.util.Configurator#Configurator(Map, int, float)
   */
  public Configurator(int initialCapacity, float loadFactor) {
    this((Map)null, initialCapacity, loadFactor);
  }

  /**
   * <b> <code>Configurator</code> object constructor.</b>
   * <p>
   * Same as the basic constructor, but the instance is created with
   * default Propeties as a parameter.
   * <p>
   *
   */
  public Configurator(Map defaultProperties) {
    super();
    defaults_ = defaultProperties;
  }

  /**
   * <b> <code>Configurator</code> object constructor.</b>
   * <p>
   * Same as the basic constructor, but the instance is created with
   * default Propeties and initial capacity as parameter.
   * <p>
   *
   */
  public Configurator(Map defaultProperties, int initialCapacity) {
    super(initialCapacity);
    defaults_ = defaultProperties;
  }

  /**
   * <b> <code>Configurator</code> object constructor.</b>
   * <p>
   * Same as the basic constructor, but the instance is created with
   * default Properties and initial capacity and loadFactor as parameter.
   * <p>
   *
   */
  public Configurator(Map defaultProperties, int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
    defaults_ = defaultProperties;
  }


  /**
   * <b> <code>Configurator</code> object constructor.</b>
   * <p>
   * Same as basic constructor, but the instance is created with
   * a property file name as a parameter.
   * <p>
   *
   */
  public Configurator(String resourceName) throws BadConfigFileException {
    this();
    load(resourceName);
  }

  /**
   * <b> <code>Configurator</code> object constructor.</b>
   * <p>
   * Same as basic constructor, but the instance is created with
   * a property file name and initial capacity as parameters.
   * <p>
   *
   */
  public Configurator(String resourceName, int initialCapacity) throws BadConfigFileException {
    this(initialCapacity);
    load(resourceName);
  }

  /**
   * <b> <code>Configurator</code> object constructor.</b>
   * <p>
   * Same as basic constructor, but the instance is created with
   * a property file name, initial capacity and load factor.
   * <p>
   *
   */
  public Configurator(String resourceName, int initialCapacity, float loadFactor) throws BadConfigFileException {
    this(initialCapacity, loadFactor);
    load(resourceName);
  }

  /**
   * <b> <code>Configurator</code> object constructor.</b>
   * <p>
   * Same as basic constructor, but the instance is created with
   * a property file name and default Properties as parameters.
   * <p>
   *
   */
  public Configurator(String resourceName, Map defaultProperties) throws BadConfigFileException {
    this(defaultProperties);
    load(resourceName);
  }

  /**
   * <b> <code>Configurator</code> object constructor.</b>
   * <p>
   * Same as basic constructor, but the instance is created with
   * a property file name and default Properties and initial capacity as parameters.
   * <p>
   *
   */
  public Configurator(String resourceName, Map defaultProperties, int initialCapacity) throws BadConfigFileException {
    this(defaultProperties, initialCapacity);
    load(resourceName);
  }

  /**
   * <b> <code>Configurator</code> object constructor.</b>
   * <p>
   * Same as basic constructor, but the instance is created with
   * a property file name and default Properties, initial capacity and load factor as parameters.
   * <p>
   *
   */
  public Configurator(String resourceName, Map defaultProperties, int initialCapacity, float loadFactor) throws BadConfigFileException {
    this(defaultProperties, initialCapacity, loadFactor);
    load(resourceName);
  }

  //
  // Load the properties from a file
  //

  /**
   * <b> This method loads properties from the System Directory or from a file. </b>
   * <p>
   * The passed name is first looked up as a System Directory resource (unless it
   * begins with '.'). If it is not found there, it is treated as a file name; a
   * "prefix://" part of the name is dropped.
   * The method takes the list of properties stored in the resource and loads
   * it into this Configurator.
   * 
   * @param location a file name or directory resource name (required)
   * 
   * @throws BadConfigFileException exception that invalid configuration file has been found
   * 
   * @see #readProperties(Reader)
   */
  public synchronized void load(String location) throws BadConfigFileException {
    // Clears only the key order, not the map itself, so entries from an earlier load remain in the
    // map but are no longer listed by keys() or written by save.
    orderedKeys.clear();
    Reader propertiesReader = null;
    // First of all, try to examine the passed content of the location variable as the
    // directory resource name.
    // A name beginning with '.' is never looked up in the directory.
    try {
      // A location of "" also reaches the directory lookup, because the length test short-circuits
      // before charAt; only a leading '.' skips the directory.
      if ((location.length() <= 0 || location.charAt(0) != '.')
          && DirectorySystem.isInitialized() && SimpleDirectoryAccess.containsResource(location) ) {
        IDirectoryResource resource = 
          SimpleDirectoryAccess.retrieveResource(location);

        // Only if the resource has been retrieved, try to load the configuration from the directory
        if (resource != null) {
          // Marks this instance as directory-backed, so a later save() goes to the directory
          // instead of a file.
          propertiesReader = new StringReader(UtilityFunctions.bytesToString(resource.getDirectoryValue()));
          directoryResourceName = location;
        }
      }
    }
    // We can catch DirectoryException.
    // Simply check the location parameter as it is a file name.
    catch (DirectoryException e) {
      GlobalSystem.getLogFacility().error().write("Directory error. Will try to obtain resource '" +  
          location + "' as usual file.");
      GlobalSystem.getLogFacility().error().write(e);
    }

    // Continue to work with the old filesystem.
    // Now the passed content in location is taken as
    // the full path to the file. Open the file for read
    File cfgStream = null;
    // Reached when the directory is not initialized, does not contain the name, returned null, or
    // threw DirectoryException.
    if (propertiesReader == null) {

      // Delete the prefix in the form "prefix://"
      String strLocation = location;
      int colonDelimiterPos = strLocation.indexOf("://");
      if (colonDelimiterPos >= 0) 
      {
        strLocation =
          strLocation.substring(colonDelimiterPos +
              "://".length());
      }
      cfgStream = new File(strLocation);
      
      
      try 
      {
        // The file field is assigned before the open, so the error message below can name the path
        // even when opening fails.
        propertiesReader = new FileReader(file = cfgStream);
      }
      catch (FileNotFoundException e) 
      {
        valid = false;
        throw new BadConfigFileException("Couldn't open file " + file.getAbsolutePath());
      }
    }    

    try {
      // Load the file content to the containing stream variables.
      readProperties(propertiesReader);
    } catch (IOException e) {
      valid = false;
      // In the directory branch the file field is not assigned here, so this message uses whatever
      // file a previous load or save left.
      throw new BadConfigFileException("Couldn't read from file " + file.getAbsolutePath());
    } finally {
      try {
        // Closing in finally releases the file handle on both success and failure; a close error
        // is ignored.
        propertiesReader.close();
      } catch (IOException ioe) {
      }
    }

    valid = true;
  }

  /**
   * <b> Load properties from System Directory.</b>
   * <p>
   * @param resourceName is name of the resource to get the properties from
   * 
   * @throws BadConfigFileException exception that invalid configuration file has been found
   * 
   * @see #readProperties(Reader)
   */
  public synchronized void loadFromDirectory(String resourceName) throws BadConfigFileException {
    // Same as load: earlier map entries stay but drop out of the ordered key list.
    orderedKeys.clear();
    valid = false;

    // Create a reader for reading the content of the resource
    Reader directoryContentReader = null;

    Exception lastException;
    try {
      // Using System Directory to obtain the resource.
      IDirectoryResource resource = 
        SimpleDirectoryAccess.retrieveResource(resourceName);
      // Recorded before the null check, so even a missing resource makes later save() calls write
      // to this directory name.
      directoryResourceName = resourceName;

      // Only if the resource has been retrieved, try to load the configuration from the directory
      if (resource != null) {
        directoryContentReader = new StringReader(UtilityFunctions.bytesToString(resource.getDirectoryValue()));
        // Load the properties
        readProperties(directoryContentReader);
        directoryContentReader.close();
      }

      // A null resource is not an error: the method returns normally with no properties read.
      valid = true;
      return ;
    } catch (Exception e) {
      // Otherwise, remember that exception
      lastException = e;
    }

    // A directory exception has been thrown up. Show it to the log.
    GlobalSystem.getLogFacility().error().write(lastException);

    throw new BadConfigFileException("Couldn't read from directory: " 
        + resourceName);
  }

  /**
   * Load properties from String field.
   */
  public synchronized void loadFromString(String loadContent) {
    orderedKeys.clear();
    // The passed string is the content itself, so no file is associated.
    file = new File("");
    Reader propertiesReader = new StringReader(loadContent);
    try {
      // Load the content to the containing stream variables.
      readProperties(propertiesReader);
    } catch (IOException e) {
    } finally {
      try {
        propertiesReader.close();
      } catch (IOException ioe) {
      }
    }

    // Set even when reading failed, since the IOException above is swallowed.
    valid = true;
  }

  /**
   * <b> This method reads the content of a <code>Reader</code> object. </b>
   * <p>
   * Loads value from the file. If a property is listed in the file
   * multiple times, the last occurance of the property value is used.
   * Properties of included configurations become the default properties.
   * 
   * @param reader is a stream reader object to read from (required)
   * 
   * @throws IOException per the InputStream/Reader classes
   * 
   */
  private void readProperties(Reader reader) throws IOException {
    // Create a variable that will receive the key and value parts
    String key = null;

    // Create a variable collecting the included configuration attributes.
    Configurator cfg = new Configurator();

    // Start reading the input
    BufferedReader in = new BufferedReader(reader);
    while (true) {

      // Read the next line from the stream.
      String line = in.readLine();
      // readLine returns null only at end of stream; blank lines come back as "".
      if (line == null) break;

      // Skip the current iteration if the readed string
      // is empty or begins with the '#' or '!' character
      if ((line.length() <= 0) || (line.charAt(0) == '#') || (line.charAt(0) == '!'))
      {
        // Check if the line contains an include directive
        if (line.startsWith(INCLUDE_DIRECTIVE)) {

          // Discard the beginning of the directive string
          line = line.substring(INCLUDE_DIRECTIVE.length()).trim();

          // Load the Configuration from another file and join the content with
          // the included configuration
          if (line.length() > 0) {
            try {
              // The included name goes through the full load() logic, so an include can itself
              // contain includes; an include cycle would recurse without end.
              Configurator c = new Configurator(line);
              // Later includes overwrite earlier ones for the same key, and the included file's
              // own defaults are applied before its entries, so its entries win over them.
              if (c.defaults_ != null)
                cfg.putAll(c.defaults_);
              cfg.putAll(c);
            } catch (BadConfigFileException e) {
              // There is no sense to handle this exception because
              // this is not a critical error.
            }
          }

        }
        // Comment lines are dropped whole; a trailing backslash on a comment line does not
        // continue it.
        continue;
      }

      int len = line.length();

      // A line ending with an odd number of backslashes continues on the next line.
      // The leading whitespace of the next line is dropped and the lines are joined.
      if (hasLineContinuation(line)) {
        // Joins lines while the joined result still ends in an odd number of backslashes; at end
        // of stream the next line is taken as "" so the loop ends.
        while (line != null && hasLineContinuation(line)) {

          // Read the next line
          String nextLine = in.readLine();
          if (nextLine == null) nextLine = new String("");

          // Store the line without the last character - the slash '\'
          String loadString = line.substring(0, line.length() - 1);

          // Search for the first non-whitespace character in the next line
          int startIndex = 0;
          // Leading whitespace of each continuation line is dropped, so "a=1,\" followed by "   2"
          // gives the value "1,2".
          for (; startIndex < nextLine.length(); startIndex++)
            if (WHITESPACE_CHARS.indexOf(nextLine.charAt(startIndex)) == -1) break;

          // Load rest of the line to the buffer
          nextLine = nextLine.substring(startIndex, nextLine.length());

          // Store the line for reading
          line = new String(loadString + nextLine);
        }

        // Now we have a logical line containing
        // possible line continuation characters.

        len = line.length();
      } // If Line Has a Continuation

      // Skip the leading whitespace of the line.
      int startIndex = 0;
      for (; startIndex < len; startIndex++)
        if (WHITESPACE_CHARS.indexOf(line.charAt(startIndex)) == -1) break;

      // If the value consists only from some whitespace characters,
      // continue the loop.
      if (startIndex == len) continue;

      // Now an important deal to find the first key-value separator, e.g.
      // a character that separates the property from its value.
      int keyEnd = startIndex;
      // A backslash skips the following character, so "a\=b=c" gives the raw key "a\=b" (unescaped
      // later to "a=b") and the value "c".
      for (keyEnd = startIndex; keyEnd < len; keyEnd++) {

        char ch = line.charAt(keyEnd);

        // If the current character is the escape character, step
        // over it to ignore a possible key-value separator.
        if (ch == '\\')
          keyEnd++;

        // Otherwise, check if the current character is a key-value separator.
        // If it is, then we have just found the end of the key string.
        else if (keyValueSeparators.indexOf(ch) != -1) break;

      } // for (keyEnd = ...

      // Whitespace after the key is skipped, then at most one '=' or ':' is consumed, then
      // whitespace again; "key  =  value" and "key value" both give "value".
      int valueStart = keyEnd;
      for (; valueStart < len; valueStart++)
        if (WHITESPACE_CHARS.indexOf(line.charAt(valueStart)) == -1) break;

      // Are we at the key-value separator?
      if (valueStart < len)
        if (STRICT_KEY_VALUE_SEPARATORS.indexOf(line.charAt(valueStart)) != -1)
          valueStart++;

      // Search for next non-whitespace character after the separator
      for (; valueStart < len; valueStart++)
        if (WHITESPACE_CHARS.indexOf(line.charAt(valueStart)) == -1) break;

      String loadedKey = line.substring(startIndex, keyEnd);

      // A line holding only a key yields an empty value, not null.
      String loadedValue = (keyEnd < len) ? line.substring(valueStart, len) : "";

      key = unescape(loadedKey);

      // Treat the loaded special null value
      loadedValue = unescape(loadedValue);
      // The marker is compared after unescaping, so a value written by save() for a null entry
      // reads back as null.
      if (NULL_MARKER.equals(loadedValue)) loadedValue = null;

      // OK. Now we have the loaded key and value. Put the current key into table
      put((K)key, (V)loadedValue);

    } // while (in.GetNextPair)

    // The collected includes replace any defaults already set on this instance; with no includes
    // the existing defaults are kept.
    if (!cfg.isEmpty()) setDefaultProperties(cfg);

  }

  /**
   * <b> Determine if a line contains a line continuation. </b>
   * <p>
   * A line-continuation is a line that ends
   * with an odd number of backslashes. An even number of backslashes
   * means that we are at the end of a normal line.
   * 
   * @param line Line to check for continuation
   * 
   * @return Is line a line-continuation
   */
  private boolean hasLineContinuation(String line) {
    // Count the number of backslashes
    int numSlashes = 0;
    // Counts only the trailing run of backslashes: "a\\" (two) is an ordinary end, "a\\\" (three)
    // continues.
    for (int i = line.length() - 1; i >= 0; i--)
      if (line.charAt(i) == '\\') numSlashes++;
      else break;

    // If an odd number of slashes, then this is a line continuation
    return (numSlashes % 2 == 1);
  }

  //
  // For the set of characters that are escaped with the '\' character in
  // property files, the corresponding unescaped characters are used as the
  // values in the returned hashtable. For some escaped characters, there
  // is no unescaped counterpart (eg, '\w') in that case, just the
  // character is used.
  //
  /**
   * <b> Returns a string in which escape characters have been resolved. </b>
   * <p>
   * Escaped sequences will be converted to their non-escaped form.
   * 
   * @param delimited string to process, where escaped chars will be converted to non-escaped form
   * 
   * @return Resolved in converted string
   */
  private static String unescape(String delimited) {
    int len = delimited.length();
    StringBuffer buffer = new StringBuffer(len);
    int i = 0;
    while (i < len) {
      char ch = delimited.charAt(i++);
      if (ch == '\\') {
        // A backslash as the last character makes this charAt go past the end and throw.
        ch = delimited.charAt(i++);
        if (ch == 'u') {
          // We have found a Unicode representation
          // Compute the character value from the following 4 hex digits
          int val = 0;
          for (int ii = 0; ii < 4; ii++) {
            ch = delimited.charAt(i++);
            switch (ch) {
              case '0':
              case '1':
              case '2':
              case '3':
              case '4':
              case '5':
              case '6':
              case '7':
              case '8':
              case '9':
                // Each digit shifts the total left by four bits: for "1F", 1 then (1 << 4) + 15 =
                // 31.
                val = (val << 4) + ch - '0';
                break;
              case 'a':
              case 'b':
              case 'c':
              case 'd':
              case 'e':
              case 'f':
                val = (val << 4) + 10 + ch - 'a';
                break;
              case 'A':
              case 'B':
              case 'C':
              case 'D':
              case 'E':
              case 'F':
                val = (val << 4) + 10 + ch - 'A';
                break;
              default:
                throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
            } // switch
          } // for (int ii

          ch = (char)val; // We have the unicode value
        } // if UnicodeMarker

        else if (ch == 't') ch = '\t';
        else if (ch == 'r') ch = '\r';
        else if (ch == 'n') ch = '\n';
        else if (ch == 'f') ch = '\f';

        // Append the declared character value
        buffer.append(ch);

      } // if (ch == '\\')

      else
        // Append an ASCII symbol
        buffer.append(ch);

    } // while (i < len);

    return buffer.toString();
  }

  /**
   * <b> Saves the Properties to a file specified. </b>
   * <p>
   * This method acts like the save() method of this class, but it is possible
   * to specify the file name when the method is invoked.
   * Note, that while the properties are saved, they are written to temporary file
   * which then is renamed to the specified name. However, if renaming is failed,
   * this will cause an exception.
   * 
   * @param fileName name of file to save properties to (required)
   * 
   * @throws BadConfigFileException exception that invalid configuration file has
   * been found
   */
  public synchronized void save(String fileName) throws BadConfigFileException {
    file = new File(fileName);
    directoryResourceName = null;
    save();
  }

  /**
   * <b> Saves property file into System Directory.</b>
   * <p>
   *
   * @param cfgResourceName resourceName to save the configuration to
   */
  public synchronized void saveToDirectory(String cfgResourceName) throws BadConfigFileException {

    try {
      StringWriter writer = new StringWriter();
      // The same text format as the file save, including the header and date lines when enabled.
      writeProperties(writer);
      writer.close();

      byte[] directoryProperties = 
        UtilityFunctions.stringToBytes(writer.getBuffer().toString());

      DefaultDirectoryResource configuratorResource = 
        new DefaultDirectoryResource(directoryProperties);

      SimpleDirectoryAccess.storeResource(cfgResourceName, configuratorResource);
      directoryResourceName = cfgResourceName;
    } 
    catch (IOException e) {
      valid = false;
      throw new BadConfigFileException("Couldn't write to directory " + cfgResourceName);
    }
    catch (DirectoryException e) {
      valid = false;
      throw new BadConfigFileException("Couldn't write to directory " + 
        cfgResourceName + "\n" + e);
    }
  }

  /**
   * <b> Saves the Properties to the System Directory, if they were loaded from there,
   * or to the associated file.</b>
   * <p>
   * Note, that while the properties are saved to a file, they are
   * written to temporary file which then is renamed to the specified name.
   * However, if renaming is failed, this will cause an exception.
   * 
   * @throws BadConfigFileException exception that invalid configuration file
   * has been found
   */
  
  public synchronized void save() throws BadConfigFileException {

     
    // If a property content is loaded from directory, then save it to directory
    // overgoing standard logic
    if (directoryResourceName != null)
      saveToDirectory(directoryResourceName);
    // Otherwise save the properties to files
    else {
      
      // Save data to a temporary file - we want to ensure data is not 
      // lost in case of an exception
      File tmpFile = new File(file + TEMP_SUFFIX);
      BufferedWriter out = null;
      try {
        out = new BufferedWriter(new FileWriter(tmpFile));
      } catch (IOException e) {
        valid = false;
        throw new BadConfigFileException("Couldn't create temporary "
            + "file " + tmpFile.getAbsolutePath());
      }
    
      try {
        // Write the properties to the temporary file
        writeProperties(out);
      }
      catch (IOException e) {
        valid = false;
        throw new BadConfigFileException("Couldn't write to temporary "
            + "file " + tmpFile.getAbsolutePath());
      }
      finally {
        try {
          out.close();
        } catch (IOException ioe) {}
      }   
      
      // Delete the old configuration file
      file.delete();

      // Rename the temporary one to
      // the current configuration file
      if (!tmpFile.renameTo(file)) {
        valid = false;
        throw new BadConfigFileException("Couldn't rename temporary file " + 
            tmpFile.getAbsolutePath() + " to configuration " 
            + file.getAbsolutePath());
      }

      // Otherwise( if successful ) the operation is OK.
      valid = true;
      
    } // if (directoryResourceName ==)
  
  }

  /**
   * <b> Save the list of the properties to a Writer</b>.
   * <p>
   * The Writer is passed in as a parameter.
   * <p>
   * Keys and values are written with their special characters escaped.
   */
  private synchronized void writeProperties(Writer writer)
      throws IOException
  {
    BufferedWriter bw = new BufferedWriter(writer);

    if (fileHeader != null) {
      bw.write("#" + fileHeader);
      bw.newLine();
    }

    // As the standard Properties do, write
    // the current date as a comment
    if (storeDate) {
      bw.write("#" + new Date().toString());
      bw.newLine();
    }

    // To save the properties, each property is separated from the key
    // with equation key=value.
    Iterator iter = keys();
    while (iter.hasNext())
    {
      // Keys are cast to String, so a non-String key in the order list makes save fail with
      // ClassCastException.
      String key = (String) iter.next();
      Object objVal = get(key);
      // A null value is written as the marker text so readProperties can restore it as null.
      String nonEscapeVal = (objVal != null) ? objVal.toString() : NULL_MARKER;

      // Keys escape every space, since an unescaped space would end the key on reading; values
      // escape only a leading space, which reading would otherwise drop.
      String escKey = escape(key, true);
      String escVal = escape(nonEscapeVal, false);

      bw.write(escKey + "=" + escVal);

      // In order to make a new line in the file, a new line is written.
      bw.newLine();
    }

    // Flushes the local buffer into the given writer; the caller still owns and closes that
    // writer.
    bw.flush();
    return;
  }

  /**
   * <b> Returns a string in which escape characters will be escaped with escape characters,
   * so that when they are read by from a properties file, they will be
   * converted back.</b>
   * <p>
   */
  private String escape(String nonEscaped, boolean escapeSpace)
  {
    int len = nonEscaped.length();
    StringBuffer buffer = new StringBuffer(len * 2);
    for (int i = 0; i < len; i++)
    {
      char unicode, ch = nonEscaped.charAt(i);
      switch (ch)
      {
        case '\\':
          buffer.append('\\');
          buffer.append('\\');
          break;
        case '\t':
          buffer.append('\\');
          buffer.append('t');
          break;
        case '\r':
          buffer.append('\\');
          buffer.append('r');
          break;
        case '\n':
          buffer.append('\\');
          buffer.append('n');
          break;
        case '\f':
          buffer.append('\\');
          buffer.append('f');
          break;
        case ' ':

          // Append a backslash in case            
          // the current space is the first character or all spaces
          // need to be escaped
          if (i == 0 || escapeSpace)
            buffer.append('\\');

          buffer.append(' ');
          break;

        default:
          if (ch < 32 || ch > 126)
          {
            buffer.append('\\');
            buffer.append('u');

            // computes the Unicode
            unicode = (char)(ch >> 12);
            // Takes bits 12..15 of the char; the next three steps take bits 8..11, 4..7 and 0..3.
            buffer.append(toHexDigit((int)unicode & 0x0f));

            unicode = (char)(ch >> 8);
            buffer.append(toHexDigit((int)unicode & 0x0f));

            unicode = (char)(ch >> 4);
            buffer.append(toHexDigit((int)unicode & 0x0f));

            unicode = ch;
            buffer.append(toHexDigit((int)unicode & 0x0f));

          }         // if (ch < ...
          else
          {
            // Printable characters that a reader would take as a separator or comment start, such
            // as '=', ':', '#' and '!', get a backslash.
            if (STORE_ESCAPE_CHARS.indexOf(ch) != -1) buffer.append('\\');
            buffer.append(ch);
          }
      }  // switch (ch)
    } // for (int i)

    return buffer.toString();
  }

  /**
   * <b> Used by: escape(String) of Configurator.</b>
   */
  private static char toHexDigit(int encodedValue)
  {
    // Masked to four bits so any int maps into the 16-entry table.
    return HEX_DIGITS[(encodedValue & 0x0F)];
  }

  /**
   * <b> Factory-like method used to create Configurator objects from Strings.</b>
   * <p>
   * Creates and returns a Configurator object created from a string.
   */
  public static Configurator valueOf(String value)
  {
    Configurator config = new Configurator();
    try
    {
      // A null string gives an empty Configurator rather than null; null is returned only on a
      // read error.
      if (value != null)  config.readProperties(new StringReader(value));
    }
    catch (IOException ex)
    {
      config = null;
    }

    return config;
  }

  /**
   * <b> Factory-like method used to create Configurator objects from XMLData.</b>
   * <p>
   * Notice that we consider a Configurator to be saved in XMLData as attributes of the root element.
   *
   * @return Configurator object created from a XMLData object
   */
  public static Configurator<String, String> valueOf(XMLData configuratorData)
  {
    Configurator<String, String> config = new Configurator<>();

    if (configuratorData != null)
    {
      List l = configuratorData.getAttributeList();

      if ((null != l) && !l.isEmpty())
        for (int i = l.size() - 1; 0 <= i; i--)
        {
          XMLData.XMLAttrNameValuePair prop = 
            (XMLData.XMLAttrNameValuePair) l.get(i);
          config.put(unescape(prop.getKey()), unescape(prop.getValue()));
        }

      // Process the situation when we have properties within tags "<prop/>"
      ISizedIterator propertyIterator = configuratorData.getChildElements();

      while (propertyIterator.hasNext())
      {
        XMLData property = (XMLData) propertyIterator.next();
        // Only empty child elements with no attributes count as null-valued properties; other
        // children are ignored.
        if ((property.getChildNodesCount() == 0) && (property.getAttributeList().size() == 0))
          config.put(property.getName(), null);
      }

    }

    return config;
  }

  /**
   * <b> Register a specific property in a Configurator. </b>
   * <p>
   * This also takes care of keeping an ordered list (e.g. a LinkedList) of keys.
   */
  @Override
  public synchronized V put(K key, V val)
  {
    // Needed because HashMap's constructor or deserialization can call put before this field's
    // initializer has run.
    if (orderedKeys == null) orderedKeys = new LinkedList();
    // contains() is a linear scan, so loading n distinct keys costs O(n^2); re-putting a key keeps
    // its first position.
    if (!orderedKeys.contains(key)) orderedKeys.add(key);
    return super.put(key, val);
  }

  /**
   * <b> Copies all of the mappings from the specified map to this Configurator object.</b>
   * <p>
   * If the map is containing some keys that are already stored in the Configurator,
   * the method substitutes them. Otherwise the map is simply added into the Configurator.
   *
   * @param map the mappings to be stored in this Configurator (required)
   */
  @Override
  public void putAll(Map<? extends K, ? extends V> map)
  {
     // Routes through put so the key order is kept; the map is iterated in its own order.
     map.forEach( this::put );
  }

  /**
   * <b> Get the keys of the properties of the calling Configurator object.</b>
   * <p>
   * Returns the list of keys to save, if it is set, otherwise
   * the internal linked list of keys for the object.
   */
  public synchronized Iterator keys()
  {
    // When a save list is set it replaces the ordered keys for listing, saving and XML output, and
    // may name keys absent from the map.
    if (keysToSave == null) return orderedKeys.iterator();
    else return keysToSave.iterator();
  }

  /**
   * <b> Delete a property from the calling Configurator's list of properties.</b>
   */
  @Override
  public synchronized V remove(Object key)
  {
    orderedKeys.remove(key);
    return super.remove(key);
  }

  /**
   * <b> Set the value of the property from caller</b>
   * <p>
   * In other words, register almost any type of properties. Here goes the
   * seters for different type of properties.
   * 
   * @param  propertyName the name of a property to set the value to
   * 
   * @param  propertyValue String value to set a configuration
   * 
   * @return Configuration old value for replaced key
   */
  public synchronized String setPropertyValue(String propertyName,
                                              String propertyValue)
  {
    final String prevVal = (String) put((K)propertyName, (V)propertyValue);
    // A missing key and a key held with a null value both give "".
    return prevVal == null ? "" : prevVal;
  }


  /**
   * <b> Set the value of the property, in this case we're setting an int</b>
   * <p>
   * In other words, register almost any type of properties. Here goes the
   * seters for different type of properties.
   * 
   * @param  propertyName the name of a property to set the value to
   * 
   * @param  propertyValue int value to set a configuration
   * 
   * @return Configuration old int value for replaced key
   */
  public int setPropertyValue(String propertyName, int propertyValue)
  {
    String prevStrVal = setPropertyValue(propertyName, Integer.toString(propertyValue));

    // Throws NumberFormatException if the old value is not a decimal integer, after the new value
    // has already been stored.
    return prevStrVal.isEmpty() ? 0 : Integer.valueOf(prevStrVal);
  }

  /**
   * <b> Set the value of the property, in this case we're setting a long</b>
   * <p>
   * In other words, register almost any type of properties. Here goes the
   * seters for different type of properties.
   * 
   * @param  propertyName the name of a property to set the value to
   * 
   * @param  propertyValue long value to set a configuration
   * 
   * @return Configuration old long value for replaced key
   */
  public long setPropertyValue(String propertyName, long propertyValue)
  {
    String prevStrVal = setPropertyValue(propertyName, Long.toString(propertyValue));
    return prevStrVal.isEmpty() ? 0 : Long.valueOf(prevStrVal);
  }

  /**
   * <b> Set the value of the property, in this case we're setting a double</b>
   * <p>
   * In other words, register almost any type of properties. Here goes the
   * seters for different type of properties.
   * 
   * @param  propertyName the name of a property to set the value to
   * 
   * @param  propertyValue double value to set a configuration
   * 
   * @return Configuration old double value for replaced key
   */
  public double setPropertyValue(String propertyName, double propertyValue)
  {
    String prevStrVal = setPropertyValue(propertyName, Double.toString(propertyValue));
    return prevStrVal.isEmpty() ? 0 : Double.valueOf(prevStrVal);
  }

  /**
   * <b> Set the value of the property, in this case we're setting a boolean</b>
   * <p>
   * In other words, register almost any type of properties. Here goes the
   * seters for different type of properties.
   * 
   * @param  propertyName the name of a property to set the value to
   * 
   * @param  propertyValue boolean value to set a configuration
   * 
   * @return Configuration old boolean value for replaced key
   */
  public boolean setPropertyValue(String propertyName,
                                  boolean propertyValue)
  {
    // The old value is read through the defaults too, so an unset key with a true default reports
    // true.
    boolean oldBooleanValue = getPropertyBooleanValue(propertyName, false);
    if (propertyValue) setPropertyValue(propertyName, "Y");
    else setPropertyValue(propertyName, "N");
    return oldBooleanValue;
  }

  /**
   * <b>Set the value of the property, if the property has
   * the type of array.</b>
   * <p>
   * In other words, register almost any type of properties. Here goes the
   * seters for different type of properties.
   * 
   * @param  propertyName the name of a property to set the value to
   * 
   * @param  propertyValue array of Objects to store
   * 
   * @return Configuration old array of Objects value for replaced key
   */
  public String[] setPropertyValue(String propertyName,
                                   Object[] propertyValue)
  {

    String[] oldStringArrayValue = getPropertyArrayValue(propertyName,
        new String[0]);

    StringBuffer strbuf = new StringBuffer();

    // Compose the result string value for the given array,
    // by separating them by commas.
    for (int i = 0; i < propertyValue.length; ++i)
    {
      // Items are joined with ',', the first default array separator; an item that itself contains
      // a separator splits differently when read back.
      if (i != 0)
        strbuf.append(DEFAULT_ARRAY_SEPARATORS.charAt(0));
      strbuf.append(propertyValue[i]);
    }

    // Store the composed string in the map.
    setPropertyValue(propertyName, strbuf.toString());

    return oldStringArrayValue;
  }

  /**
   * <b> Sets what properties need to be saved to file. </b>
   * <p>
   * Takes an ordered string array and uses this list for writing to file.
   *
   * @param newPropertiesList list of properties to be stored in configuration
   *
   * @see com.zalrizo.util.Configurator#save
   */
  public void setPropertiesToSave(String[] newPropertiesList)
  {
    if (newPropertiesList == null) keysToSave = null;
    else
    {
      keysToSave = new LinkedList();
      for (int i = 0; i < newPropertiesList.length; i++)
        keysToSave.add(newPropertiesList[i]);
    }
  }

  /**
   * <b> Change default key-value separator to a new one.</b>
   * <p>
   * Defines a new possible separator that can follow the key.
   *
   * @param  newSeparators String containing all allowed key-value separators
   */
  public void setKeyValueSeparators(String newSeparators)
  {
    keyValueSeparators = newSeparators;
  }

  /**
   * <b> Sets the header of the list of properties inside a configuration file - a comment. </b>
   * <p>
   * Replaces a header as a comment to a configuration file.
   *
   * @param newHeader header to replace a current file header
   */
  public void setFileHeader(String newHeader)
  {
    this.fileHeader = newHeader;
  }

  /**
   * <b>Call this method to set some permissions about the saved DateTime
   * printing to the top of the configuration.</b>
   * <p>
   * If the method is called with parameter TRUE, then the configuration file
   * will receive a date/time when it is saved to a file. Otherwise the file
   * will be saved with NO date/time.
   *
   * @param allowStoreDate flag indicating whenever date should be stored in configuration
   */
  public void setAllowToStoreDate(boolean allowStoreDate)
  {
    this.storeDate = allowStoreDate;
  }

  /**
   * <b> A way to provide default (e.g. System's Properties) values
   * for variables not declared in the Configurator. </b>
   * <p>
   * The defaults Map can be the system properties or another Configurator.
   */
  public void setDefaultProperties(Map defaultProperties)
  {
    this.defaults_ = defaultProperties;
  }

  /**
   * <b> Set System defaults.</b>
   * <p>
   * This is done for all properties that are not yet declared in the Configurator.
   */
  public void setSystemPropertiesAsDefault()
  {
    this.setDefaultProperties(System.getProperties());
  }

  /**
   * <b> An utility method used by all getProperty() operations.</b>
   * <p>
   */
  private String lookupProperty(String name)
  {
    Object prop = super.get(name);
    // A non-String value in this map is treated as missing and the lookup falls through to the
    // defaults.
    String result = (prop instanceof String) ? (String) prop : null;
    // If the result wasn't found in this Properties
    // retype defaults lookup.
    if (result == null && defaults_ != null)
    {
      // Configurator defaults are searched recursively through their own defaults; Properties
      // defaults use getProperty so their own default chain applies too.
      if (defaults_ instanceof Configurator)
        result = ((Configurator) defaults_).lookupProperty(name);
      else if (defaults_ instanceof Properties)
        result = ((Properties) defaults_).getProperty(name);
      else
        result = (String) defaults_.get(name);
    }
    return result;
  }

  /**
   * <b> A method that returns the value of the specified property.</b>
   * <p>
   * If the property is not declared already in the object, it returns
   * a supplied default value.
   *
   * @param keyName     the key of the property needed to get the value from
   *
   * @param defaultValue value returned if the configuration doesn't contain the key
   *
   * @return            the string value of the given key
   */
  private String getPropertyOrDefault(String keyName, String defaultValue)
  {
    String value = lookupProperty(keyName);
    if (value == null) value = defaultValue;
    return value;
  }

  /**
   * <b> Get property value</b>
   * <p>
   * A method that returns the value of the specified property as a string value.
   * <p>
   * Can throw a runtime exception {@link NoSuchPropertyException} if property 
   * is not set in configurations
   */
  public String getPropertyStringValue(String keyName)
  {
    String stringValue = lookupProperty(keyName);
    if (stringValue == null) throw new NoSuchPropertyException(keyName);
    return stringValue;
  }

  /**
   * <b> A method that returns the value of the specified property as an integer value.</b>
   * <p>
   */
  public int getPropertyIntValue(String keyName)
  {
    return Integer.valueOf(getPropertyStringValue(keyName)).intValue();
  }

  /**
   * <b> A method that returns the value of the specified property as a long value.</b>
   * <p>
   */
  public long getPropertyLongValue(String keyName)
  {
    return Long.valueOf(getPropertyStringValue(keyName)).longValue();
  }

  /**
   * <b> A method that returns the value of the specified property as a double value.</b>
   * <p>
   */
  public double getPropertyDoubleValue(String keyName)
  {
    return Double.valueOf(getPropertyStringValue(keyName)).doubleValue();
  }

  /**
   * <b> A method that returns the value of the specified property as a boolean value.</b>
   * <p>
   */
  public boolean getPropertyBooleanValue(String keyName)
  {
    String stringValue = getPropertyStringValue(keyName);
    boolean booleanValue = false;

    // Only "Y", "YES", "TRUE" (any case) and "1" are true; any other text is false.
    if (stringValue.equalsIgnoreCase("Y")
          || stringValue.equalsIgnoreCase("YES")
          || stringValue.equalsIgnoreCase("TRUE")
          || stringValue.equals("1"))
    {
      booleanValue = true;
    }

    // Return the property boolean value.
    return booleanValue;
  }

  /**
   * <b>Get property array value</b>
   * <p>
   * A method that returns the array value of the specified property.
   * The array value is simply a set of subvalues separated
   * by the default separators. Therefore, after string retrieval, actual
   * substring parsing is done in order to reveal the
   * array as a String[] array.
   * This is so far one of the most easy mechanisms of storing arrays.
   * <p>
   * Can throw a runtime exception {@link NoSuchPropertyException} 
   * if property is not set in configurations
   */
  public String[] getPropertyArrayValue(String keyName)
  {
    return getPropertyArrayValue(keyName,
                                 DEFAULT_ARRAY_SEPARATORS,
                                 /*don't trim*/false);
  }


  /**
   * <b> A method that returns the array value of the specified property
   * as a String array with particularly specified separator.</b>
   * <p>
   * The array value is simply a set of subvalues separated
   * by a separator from String spParameter. Therefore, after string retrieval,
   * actual substring parsing is done in order to reveal the
   * array as a String[] array.
   * This is so far one of the most easy mechanisms of storing arrays.
   * If the method fails it throws NoSuchPropertyException
   * <p>
   * Can throw a runtime exception {@link NoSuchPropertyException} if property 
   * is not set in configurations
   */
  public String[] getPropertyArrayValue(String keyName,
                                        String spParameter)
  {
    return getPropertyArrayValue(keyName,
                                 spParameter,
                                 /*don't trim*/false);
  }

  /**
   * <b> A method that returns the array value of the specified property as a
   * String array.</b>
   * <p>
   * The array value is simply a set of subvalues separated
   * by the default separators. Therefore, after string retrieval, actual
   * substring parsing is done in order to reveal the
   * array as a String[] array.
   * This is so far one of the most easy mechanisms of storing arrays.
   * If the method fails it throws NoSuchPropertyException
   *
   * @return          the string array of Strings representing the given key
   *
   * @param bTrim     need to trim tokens
   * 
   * @param keyName   the key to get the value from
   * 
   * @exception       throws NoSuchPropertyException if there is no key set
   */
  public String[] getPropertyArrayValue(String keyName,
                                        boolean bTrim)
  {
    return getPropertyArrayValue(keyName,
                                 DEFAULT_ARRAY_SEPARATORS,
                                 bTrim);
  }

  /**
   * <b> A method that returns the array value of the specified property as a
   * String array. </b>
   * <p>
   * The array value is simply a set of subvalues separated
   * by a separator from spParameter. Therefore, after string retrieval, actual
   * substring parsing is done in order to reveal the
   * array as a String[] array.
   * This is so far one of the most easy mechanisms of storing arrays.
   * If the method fails it throws NoSuchPropertyException
   * bTrim tells whether the array elements are trimmed
   * <p>
   * Can throw a runtime exception {@link NoSuchPropertyException} if property 
   * is not set in configurations
   */
  public String[] getPropertyArrayValue(String keyName,
                                        String spParameter,
                                        boolean bTrim)
  {
    String sValue = lookupProperty(keyName);
    if (sValue == null)
    {
      // Fail the method.
      throw new NoSuchPropertyException(keyName);
    }

    // Each character of spParameter is one separator, e.g. ",;\t|" splits on any of the four.
    return UtilityFunctions.getTokens(sValue, spParameter, bTrim);
  }

  /**
   * <b> This method returns an <code>Configurator</code>-object
   * representing a value of the property specified as a parameter.</b>
   * <p>
   * The value of the property is read the same way as the content
   * of a configuration file.
   * <p>
   * Can throw a runtime exception {@link NoSuchPropertyException} if property 
   * is not set in configurations
   *
   */
  public Configurator getPropertyConfiguratorValue(String keyName)
  {
    Configurator cfg = new Configurator();
    cfg.loadFromString(getPropertyStringValue(keyName));
    return cfg;
  }
  /**
   * <b> This method returns an <code>Configurator</code>-object
   * representing a value of the property specified as a parameter.</b>
   * <p>
   * If the property is not set, the supplied default Configurator is returned.
   *
   */
  public Configurator getPropertyConfiguratorValue(
                                String keyName,
                                Configurator defConfigurator)
  {
    // Asking for a null default avoids the NoSuchPropertyException of the one-argument lookup.
    final String val = getPropertyStringValue(keyName, null);
    if (null == val) return defConfigurator;

    Configurator cfg = new Configurator();
    cfg.loadFromString(val);
    return cfg;
  }

  //
  // This group of functions return a DEFAULT value if
  // the Configurator cannot find the key wanted in its internal Map.
  //

  /**
   * <b> A method that returns the value of the specified property as a string value. </b>
   * <p>
   * If the property is not declared already in the object, the method returns
   * a default value which is also a String object.
   *
   * @param keyName the key of the property needed to get the value from
   * 
   * @return        the string value of the given key
   */
  public String getPropertyStringValue(String keyName, String defaultValue)
  {
    return getPropertyOrDefault(keyName, defaultValue);
  }

  /**
   * <b> A method that returns the value of the specified property as an integer value.</b>
   * <p>
   * If the property is not declared already in the object, the method returns
   * a default value.
   *
   */
  public int getPropertyIntValue(String keyName, int defValue)
  {
    // The default goes through the same parse as a stored value; a stored non-integer throws
    // NumberFormatException.
    return Integer.valueOf(getPropertyStringValue(keyName,String.valueOf(defValue))).intValue();
  }

  /**
   * <b> A method that returns the value of the specified property as a long value.</b>
   * <p>
   * If the property is not declared already in the object, the method returns
   * a default value.
   *
   */
  public long getPropertyLongValue(String keyName, long defValue)
  {
    return Long.valueOf(getPropertyStringValue(keyName,String.valueOf(defValue))).longValue();
  }

  /**
   * <b> A method that returns the value of the specified property as a double value.</b>
   * <p>
   * If the property is not declared already in the object, the method returns
   * a default value.
   *
   */
  public double getPropertyDoubleValue(String keyName, double defValue)
  {
    return Double.valueOf(getPropertyStringValue(keyName,String.valueOf(defValue))).doubleValue();
  }

  /**
   * <b> A method that returns the value of the specified property as a boolean value.</b>
   * <p>
   * If the property is not declared already in the object, the method returns
   * a default value.
   *
   */
  public boolean getPropertyBooleanValue(String keyName, boolean defValue)
  {
    // The default becomes "true" or "false", which the test below maps back to the same boolean.
    String stringValue = getPropertyStringValue(keyName,String.valueOf(defValue));
      
    boolean booleanValue = false;

    if (stringValue.equalsIgnoreCase("Y")
          || stringValue.equalsIgnoreCase("YES")
          || stringValue.equalsIgnoreCase("TRUE")
          || stringValue.equals("1"))
    {
      booleanValue = true;
    }

    // Return the property boolean value.
    return booleanValue;
  }

  /**
   * <b> A method that returns the array value of the specified property as a String array.</b>
   * <p>
   * The array value is simply a set of subvalues separated
   * by the default separators. Therefore, after string retrieval, actual
   * substring parsing is done in order to reveal the
   * array as a String[] array.
   * This is so far one of the most easy mechanisms of storing arrays.
   * If the property is not declared already in the map, the method returns
   * a default value which is a String[] object.
   *
   */
  public String[] getPropertyArrayValue(String keyName, String[] defValue)
  {
    return getPropertyArrayValue(keyName,
                                 DEFAULT_ARRAY_SEPARATORS,
                                 /*don't trim*/false,
                                 defValue);
  }


  /**
   * <b> A method that returns the array value of the specified property
   * as a String array with particularly specified separator.</b>
   * <p>
   * The array value is simply a set of subvalues separated
   * by a separator from String spParameter. Therefore, after string retrieval,
   * actual substring parsing is done in order to reveal the
   * array as a String[] array.
   * This is so far one of the most easy mechanisms of storing arrays.
   * If the property is not set, it will return defValue as a default.
   *
   */
  public String[] getPropertyArrayValue(String keyName,
                                        String spParameter,
                                        String[] defValue)
  {
    return getPropertyArrayValue(keyName,
                                 spParameter,
                                 /*don't trim*/false,
                                 defValue);
  }

  /**
   * <b> A method that returns the array value of the specified property as a String array. </b>
   * <p>
   * The array value is simply a set of subvalues separated
   * by the default separators. Therefore, after string retrieval, actual
   * substring parsing is done in order to reveal the
   * array as a String[] array.
   * This is so far one of the most easy mechanisms of storing arrays.
   * If the property is not set it returns the specified defValue
   * bTrim tells whether the array elements are trimmed
   *
   */
  public String[] getPropertyArrayValue(String keyName,
                                        boolean bTrim,
                                        String[] defValue)
  {
    return getPropertyArrayValue(keyName,
                                 DEFAULT_ARRAY_SEPARATORS,
                                 bTrim,
                                 defValue);
  }

  /**
   * <b> A method that returns the array value of the specified property as a String array.</b>
   * <p>
   * The array value is simply a set of subvalues separated
   * by a separator from spParameter. Therefore, after string retrieval, actual
   * substring parsing is done in order to reveal the
   * array as a String[] array.
   * This is so far one of the most easy mechanisms of storing arrays.
   * If the property is not set it returns the default value
   * bTrim tells whether the array elements are trimmed
   *
   * @return          the string array of Strings representing the given key
   *
   * @param keyName   the key to get the value from
   *
   * @param bTrim     need to trim tokens
   */
  public String[] getPropertyArrayValue(String keyName,
                                        String spParameter,
                                        boolean bTrim,
                                        String[] defValue)
  {
    String sValue = lookupProperty(keyName);
    if (sValue == null)
    {
      // Fail the method.
      return defValue;
    }

    return UtilityFunctions.getTokens(sValue, spParameter, bTrim);
  }


  /**
   * <b> A method that returns true if a certain property was set before in the Configuration.</b>
   * <p>
   * @param keyName   name of property to check to be set
   */
  public boolean isPropertySet(String keyName) 
  {
    boolean isPropertySet = containsKey(keyName);
    if (!isPropertySet) 
    {
      // Only Configurator defaults are checked; a key present solely in Properties or other Map
      // defaults counts as not set.
      if (defaults_ != null && (defaults_ instanceof Configurator))
      {
        isPropertySet = ((Configurator)defaults_).isPropertySet(keyName);   
      }  
    }
    return isPropertySet;
  }

  /**
   * <b> Boolean validation flag. </b>
   * <p>
   *
   * @return <b>true</b> is configuration is loaded or saved from/to File
   */
  public boolean isValid() {
    return valid;
  }


  /**
   * <b> Get the text prepresentation of the configuration.</b>
   * <p>
   * Same as described for stringValue(), but saves the file date time and header.
   *
   * @return Configuration string representation
   *
   * @see com.zalrizo.util.Configurator#stringValue()
   */
  public String toStringValue()
  {
    StringWriter strWriter = new StringWriter();

    try 
    {
      writeProperties(strWriter);
    } 
    catch (IOException ex) 
    {
      valid = false;
      ex.printStackTrace();
    }
    finally 
    {
      try {strWriter.close();} catch (IOException ex) {}
    }

    return strWriter.toString();
  }

  /**
   * <b> Get the text representation of the configuration.</b>.
   * <p>
   * The method writes the properties without the date/time and header of the file.
   *
   * @return Configuration string representation
   *
   * @see com.zalrizo.util.Configurator#toStringValue()
   */
  public String stringValue() 
  {
    // The header and date are switched off only for this write and restored in finally, even if
    // writing fails.
    boolean storeOldDate = storeDate;
    String oldFileHeader = fileHeader;

    StringWriter strWriter = new StringWriter();

    try
    {
      fileHeader = null;
      storeDate  = false;

      writeProperties(strWriter);
    } 
    catch (IOException ex) 
    {
      valid = false;
      ex.printStackTrace();
    }
    finally 
    {
      // Restore the old values
      fileHeader = oldFileHeader;
      storeDate = storeOldDate;

      try {strWriter.close();} catch (IOException ex) {}
    }

    return strWriter.toString();
  }

  /**
   * <b> Return the content of the configuration as an XMLData object.</b>
   * <p>
   * It creates a new XML document with a root element
   * <code>Configurator</code> and fills it with the properties.
   *
   * @return a XMLData object containing all properties saved as attributes
   */
  public XMLData toXMLData()
  {
    return toXMLData(XMLData.valueOf("<?xml version=\"1.0\"?>\n<Configurator/>"));
  }

  /**
   * <b> Add the content of the configuration to the already given XMLData object.</b>
   * <p>
   * It returns the XMLData object containing this <code>Configurator</code>.
   * Properties are saved as attributes. If a property has a null value,
   * it saves the property as a tag:
   * <prop/>
   *
   * @return a XMLData object containing all properties saved as attributes
   */
  public XMLData toXMLData(XMLData inpData)
  {
    Iterator iter = keys();
    while (iter.hasNext())
    {
      String key = (String) iter.next();
      Object objVal = get(key);

      // The key is pasted unescaped into element text, so it must be a valid XML element name.
      if (objVal == null)
        inpData.addData(XMLData.valueOf("<"+key+"/>"));
      else
      {
        String val = objVal.toString();

        inpData.setAttributeValue(
            escape(key, /*escape all spaces*/true),
            escape(val, /*escape initial spaces only*/false));
      }
    }

    return inpData;
  }

  /**
   * <b> Return the string representation of the Configurator. </b>
   * <p>
   * Useful for inspection - shows what properties are loaded.
   */
  @Override
  public String toString()
  {
    StringWriter strWriter = new StringWriter();
    BufferedWriter out = new BufferedWriter(strWriter);

    HashMap properties = new HashMap();

    // Collect all properties of the Configurator and also
    // properties of the default values (for simplicity).
    collectProperties(properties);

    try
    {
      // Output follows HashMap order, not the configured key order.
      for (Iterator iter = properties.keySet().iterator(); iter.hasNext();)
      {
        Object key = iter.next();

        Object value = properties.get(key);

        // Check whether the value is a string of more then 40 characters.
        // If it is so, leave only first 37 of them and concatenate them with '...'.
        // to indicate that there are more characters, but they're not visible.
        // This is very useful because property values can be very long and
        // we can overwhelm the output with unnecessary information.
        // Also remember that some property values can be of non-string format.
        // We just let the 'out' handle those situations...
        if (value instanceof String)
        {
          String stringValue = (String)value;
          // Values longer than 40 characters are cut to the first 37 plus "...", giving exactly
          // 40.
          if (stringValue.length() > 40)
            value = stringValue.substring(0, 37) + "...";
        }

        out.write(key + " = " + value);
        out.newLine();
      }
      out.close();

    } catch (IOException ex) {ex.printStackTrace();}

    StringBuilder strBuff = new StringBuilder();

    strBuff.append((file != null) ? "Configuration file = " + file.getAbsolutePath() + '\n' : "");
    strBuff.append("Validation flag = " + valid + '\n');
    strBuff.append("Listing properties:");
    strBuff.append(strWriter.toString());

    return strBuff.toString();
  }

  /**
   * <b> Collect all properties of this configurator for inspection.</b>
   * <p>
   * An aggregator for the result of the toString() method.
   * It handles defaults which are Configurators as well.
   * 
   * @param store result properties here
   */
  private synchronized void collectProperties(HashMap store)
  {
    // Collect all properties of the default values (for simplicity)
    if (defaults_ instanceof Configurator)
        ((Configurator)defaults_).collectProperties(store);

    Iterator iter = keys();
    while (iter.hasNext())
    {
      String key = (String) iter.next();
      store.put(key, get(key));
    }
  }

  /**
   * <b> Get the File associated with the configuration.</b>
   * <p>
   *
   * @return loaded or saved file
   */
  public File getFile()
  {
    return file;
  }

  /**
   * <b> Return the key-value separators used.</b>
   * <p>
   *
   * @return all possible key-value separators
   */
  public String getKeyValueSeparators()
  {
    return keyValueSeparators;
  }

  /**
   * Get name of resource where loaded.
   * If there was not load then return null.
   */
  public String getResourceName()
  {
    String resourceName = null;
    if (isLoadedFromDirectory()) resourceName = directoryResourceName;
    else
    {
      File file = getFile();
      if (file != null) resourceName = file.getAbsolutePath();
    }
    return resourceName;
  }

  /**
   * Returns a new set of the keys whose value is null.
   */
  @Nonnull
  public Set<K> getEmptyKeys()
  {
     Set<K> result = new HashSet<>();
     for (Map.Entry<K, V> current : entrySet())
     {
        if (current.getValue() == null)
        {
           result.add(current.getKey());
        }
     }
     return result; 
  }
  
  /**
   * <b> Clones the lists of ordered keys and keys to save; the clone has no associated file. </b>
   */
  @Override
  public Object clone() 
  {
    // The map entries are shared shallowly by HashMap.clone; the key lists are copied so edits to
    // the clone's order do not reach this instance.
    Configurator clone = (Configurator)super.clone();
    clone.file         = null;
    clone.orderedKeys  = (LinkedList)orderedKeys.clone();
    clone.keysToSave   = (keysToSave != null ? (LinkedList)keysToSave.clone() : null);
    return clone;
  }

  public boolean isLoadedFromDirectory()
  {
    return directoryResourceName != null;
  }
}
