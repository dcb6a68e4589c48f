/*
 * Builds resource-loading errors whose message is one of the identifier constants below. Each
 * error carries the failing resource's protocol and path, a malformed path, rename paths or a
 * read-only flag. Static factory methods pick the identifier and fill the matching fields. The
 * inner ValueProvider answers lookups by key from those fields, and getMessageProvider returns a
 * provider loaded once per class from a properties resource. A resource path given to a
 * constructor is split into protocol and path by setResourcePath, and getResourcePath joins them
 * again.
 */
package com.zalrizo.util;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ResourceLoaderException extends ExceptionBase {

  private static final long serialVersionUID = -5572719004949365825L;

  /**
   * Identifier constants are passed as the exception message by the factory methods below.
   */
  public static final String RESOURCE_LOADER_WAS_NOT_INITIALIZED = "ResourceLoaderWasNotInitialized";

  public static final String RESOURCE_LOADER_ALREADY_INITIALIZED = "ResourceLoaderAlreadyInitialized";

  public static final String RESOURCE_NOT_FOUND = "ResourceNotFound";

  public static final String LOADER_NOT_REGISTERED = "LoaderNotRegistered";

  public static final String UNSUPPORTED_OPERATION = "UnsupportedOperation";

  public static final String COULD_NOT_SAVE_TO = "CouldNotSaveTo";

  public static final String COULD_NOT_SAVE_WITHOUT_PROTOCOL_NAME = "CouldNotSaveWithoutProtocolName";

  public static final String MALFORMED_RESOURCE_PATH = "MalformedResourcePath";
  
  
  
  public static final String COULD_NOT_SAVE_TO_READ_ONLY_RESOURCE = "CouldNotSaveToReadOnlyResource";

  public static final String COULD_NOT_REMOVE = "CouldNotRemove";

  public static final String COULD_NOT_RENAME = "CouldNotRaname";

  
  
  
  
  
  
  
  /**
   * Keys recognized by ValueProvider.getValue; each maps to one field or derived value.
   */
  protected static final String RESOURCE_PATH = "resourcePath";

  protected static final String PROTOCOL = "protocol";

  protected static final String PATH = "path";

  protected static final String MALFORMED_PATH = "malformedPath";
  
  protected static final String ERROR = "error";

  
  protected static final String OLD_PATH = "oldPath";
  
  protected static final String NEW_PATH = "newPath";
  

  /**
   * Starts empty rather than null; setResourcePath or setProtocol overwrites it.
   */
  protected String protocolName_ = "";

  protected String path_ = "";

  /**
   * Stays null unless createMalformedResourcePath sets it.
   */
  protected String malformedResourcePath_;
  
  /**
   * Only createCouldNotRename creates this map; on every other instance it stays null, and
   * attribute lookups give null.
   */
  private Map<String, String> attributes;

  /**
   * A non-static inner instance, so it reads this exception's fields when a key is looked up, not
   * when the exception is built.
   */
  protected IValueProvider<String, Object> valueProvider_ = new ValueProvider();

  protected boolean readOnlyResource_;

  /**
   * Shared by all instances and filled once by the static block.
   */
  protected static IStringResourceProvider MessageProvider_;

  static {
    // If the class's own message resource is not found, this falls back to a provider built
    // without one and logs the failure, so class initialization still completes.
    try {
      MessageProvider_ = new CheckedResourceMessageProvider(ResourceLoaderException.class);
    } catch (FileNotFoundException e) {
      MessageProvider_ = new CheckedResourceMessageProvider();
      GlobalSystem.getLogFacility().error().write(e);
    }
  }

  public ResourceLoaderException() {
    super();
  }

  public ResourceLoaderException(Throwable cause) {
    super(null, cause);
  }

  public ResourceLoaderException(String message) {
    super(message);
  }

  public ResourceLoaderException(String message, String resourcePath) {
    super(message);
    // Runs after super so that the parsed protocol and path land in this instance's fields.
    setResourcePath(resourcePath);
  }

  public ResourceLoaderException(String message, Throwable cause) {
    super(message, cause);
  }

  public ResourceLoaderException(String message, Throwable cause, String resourcePath) {
    super(message, cause);
    setResourcePath(resourcePath);
  }

  /**
   * Rename details go into the attribute map rather than the path fields, so protocol and path
   * stay empty. oldPath and newPath lookups reach the map through ValueProvider.
   */
  public static ResourceLoaderException createCouldNotRename(String oldPath, String newPath) {
    ResourceLoaderException e = new ResourceLoaderException(COULD_NOT_RENAME);
    e.attributes = new HashMap<String, String> ();
    e.attributes.put(OLD_PATH, oldPath);
    e.attributes.put(NEW_PATH, newPath);
    
    return e;
  }
  
  
  public static ResourceLoaderException createResourceWasNotInitialized() {
    return new ResourceLoaderException(RESOURCE_LOADER_WAS_NOT_INITIALIZED);
  }

  public static ResourceLoaderException createResourceLoaderAlreadyInitialized() {
    return new ResourceLoaderException(RESOURCE_LOADER_ALREADY_INITIALIZED);
  }

  public static ResourceLoaderException createCouldNotSaveTo(String resourcePath) {
    // fillInStackTrace re-records the stack at this point and returns Throwable, hence the cast
    // back.
    return (ResourceLoaderException) new ResourceLoaderException(COULD_NOT_SAVE_TO, resourcePath).fillInStackTrace();
  }
  
  public static ResourceLoaderException createCouldNotSaveTo(String resourcePath, Throwable cause) {
    return new ResourceLoaderException(COULD_NOT_SAVE_TO, cause, resourcePath);
  }  

  public static ResourceLoaderException createUnsupportedOperation() {
    return new ResourceLoaderException(UNSUPPORTED_OPERATION);
  }

  /**
   * The bad path is stored raw instead of going through setResourcePath, which leaves protocol and
   * path empty.
   */
  public static ResourceLoaderException createMalformedResourcePath(String malformedResourcePath) {
    ResourceLoaderException e = new ResourceLoaderException(MALFORMED_RESOURCE_PATH);
    e.malformedResourcePath_ = malformedResourcePath;

    return e;
  }

  public static ResourceLoaderException createCouldNotSaveWithoutProtocolName(String resourcePath) {
    return new ResourceLoaderException(COULD_NOT_SAVE_WITHOUT_PROTOCOL_NAME, resourcePath);
  }

  public static ResourceLoaderException createResourceNotFoundException(String resourcePath) {
    return (ResourceLoaderException) new ResourceLoaderException(RESOURCE_NOT_FOUND, resourcePath).fillInStackTrace();
  }  

  public static ResourceLoaderException createResourceNotFoundException(String resourcePath, Throwable cause) {
    return new ResourceLoaderException(RESOURCE_NOT_FOUND, cause, resourcePath);
  }

  public static ResourceLoaderException createLoaderNotRegisteredException(String resourcePath) {
    return new ResourceLoaderException(LOADER_NOT_REGISTERED, resourcePath);
  }

  public static ResourceLoaderException createLoaderAlreadyRegisteredException(String protocol) {
    ResourceLoaderException e = new ResourceLoaderException(LOADER_NOT_REGISTERED);
    // Only the protocol is set; the path stays empty.
    e.setProtocol(protocol);

    return e;
  }
  
  public static ResourceLoaderException createCouldNotSaveToReadOnlyResource(String resourcePath, Throwable cause) {
    // A null cause selects the constructor without one; either way the read-only flag is raised
    // for isResourceReadOnly.
    ResourceLoaderException e = cause == null ? new ResourceLoaderException(COULD_NOT_SAVE_TO_READ_ONLY_RESOURCE, resourcePath)
                                              : new ResourceLoaderException(COULD_NOT_SAVE_TO_READ_ONLY_RESOURCE, cause, resourcePath);
    e.readOnlyResource_ = true;
    
    return e;
  }
  
  public static ResourceLoaderException createCouldNotRemove(String resourcePath) {
    return new ResourceLoaderException(COULD_NOT_REMOVE, resourcePath);
  }

  public static ResourceLoaderException createCouldNotRemove(String resourcePath, Throwable cause) {
    return new ResourceLoaderException(COULD_NOT_REMOVE, cause, resourcePath);
  }
  
  /**
   * Serializable because it is held in an instance field of a Throwable.
   */
  private class ValueProvider implements IValueProvider<String, Object>, Serializable {

    private static final long serialVersionUID = -7397570799340212366L;

    public ValueProvider() { }

    /**
     * Fixed keys are tested before the attribute map, so a map entry with one of those names is
     * never returned. A null key throws NullPointerException from key.equals, and an unknown key
     * gives null.
     */
    public Object getValue(String key) {
      if (key.equals(RESOURCE_PATH))

        return getResourcePath();

      if (key.equals(PROTOCOL))

        return protocolName_;

      if (key.equals(PATH))

        return path_;

      if (key.equals(MALFORMED_PATH))

        return getMalformedResourcePath();
      
      if (key.equals(ERROR)) {
        
        // The error key prefers the message of the triggering exception reported by the base
        // class, and falls back to this exception's own message.
        Throwable triggeringException = getTriggeringException();
        
        return (triggeringException  != null) ? triggeringException.getMessage() : ResourceLoaderException.this.getMessage();
      }
      
      if (attributes != null)
        
        return attributes.get(key);
      
      return null;
    }
  }

  @Override
  protected IValueProvider<String, Object> getValueProvider() {
    return valueProvider_;
  }

  public String getResourcePath() {
    // Rebuilt from the current protocol and path on every call.
    return ResourceLoader.ResourcePath.toExternalForm(protocolName_, path_);
  }

  public boolean isResourceReadOnly() {
    return readOnlyResource_;
  }

  protected void setProtocol(String protocolName) {
    protocolName_ = protocolName;
  }
  
  protected void setPath(String path) {
    path_ = path;
  }
  
  public String getMalformedResourcePath() {
    return malformedResourcePath_;
  }
  
  protected void setResourcePath(String resourcePath) {
    // A string that ResourcePath accepts is split into protocol and path. One it rejects with
    // ResourceLoaderException is kept whole as the path, and the protocol keeps its previous
    // value, empty by default.
    try {
      ResourceLoader.ResourcePath path = new ResourceLoader.ResourcePath(resourcePath);
      
      setProtocol(path.getProtocol());
      setPath(path.getPath());
      
    } catch (ResourceLoaderException e) {
      setPath(resourcePath);
    }
  }
  
  @Override
  protected IStringResourceProvider getMessageProvider() {
    return MessageProvider_;
  }
  
  /**
   * Empty body: calling it only forces class initialization, which runs the static block that
   * loads the message provider.
   */
  public static void initialize() {
  }


  /**
   * Prints exceptions from most of the factories using sample paths, so the formatted messages can
   * be inspected by hand.
   */
  public static void main(String[] args) {
    try {
      String path = "aaaa://bbb/bbb.c";

      System.out.println(ResourceLoaderException.createCouldNotSaveTo(path));
      System.out.println(ResourceLoaderException.createCouldNotSaveWithoutProtocolName("a/b/c"));
      System.out.println(ResourceLoaderException.createLoaderAlreadyRegisteredException(path));
      System.out.println(ResourceLoaderException.createLoaderNotRegisteredException(path));
      System.out.println(ResourceLoaderException.createResourceWasNotInitialized());
      System.out.println(ResourceLoaderException.createResourceLoaderAlreadyInitialized());
      System.out.println(ResourceLoaderException.createResourceNotFoundException(path));
      System.out.println(ResourceLoaderException.createUnsupportedOperation());
      System.out.println(ResourceLoaderException.createMalformedResourcePath("asdf://ff://ff"));
    } catch (Exception e) {

      e.printStackTrace();
    }
  }
}
