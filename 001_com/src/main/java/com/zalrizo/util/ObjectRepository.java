package com.zalrizo.util;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A service for storing items by type and id.
 */
public class ObjectRepository extends AbstractRepositorable {

  /**
   * Map of maps of objects arranged by class name and then by id. A value of the inner map is
   * either the loaded IRepositorable object or, until it is loaded, its location string.
   */
  private Map objectsByType = new HashMap();

  private static final String TYPES_KEY = "types";

  private static final String IDS_SUFFIX = "_ids";

  /**
   * Character to separate the type from the id in the property keys.
   */
  private static final char LOCATION_SEPARATOR = '_';

  /**
   * Adds an object.  If a location isn't set, assigns one relative to
   * that of the repository: "{base-location}{type-name}{separator}{id}".
   * @param object the object to add to the repository
   */
  public synchronized void addObject(IRepositorable object) {
    String id = object.getId();
    String typeName = object.getType().getName();

    if (id == null)
      throw new NullPointerException("Object id cannot be null.");

    Map objectsByIds = null;
    if (objectsByType.containsKey(typeName)) {
      objectsByIds = (Map)objectsByType.get(typeName);
    }
    else {
      objectsByIds = new HashMap();
      objectsByType.put(typeName, objectsByIds);
    }
    objectsByIds.put(id, object);

    // Only new objects with no location get a path: base directory plus type name, separator, id.
    // Parent directories are created so store() can write the file.
    if (object.getLocation() == null) {
      String relLocation = getRelativeLocation(typeName, id);
      String location = getBaseLocation() + relLocation;

      // Assure that the directories exist
      File parent = new File(location).getParentFile();
      parent.mkdirs();
      object.setLocation(location);
    }
    // The object is saved before the index, so the index never lists an object with no file.
    object.store();

    this.store();
  }

  /**
   * Deletes an object on disk and removes the object from the repository if it exists.
   * @param object the object to delete
   * @return the object deleted
   */
  public synchronized IRepositorable deleteObject(IRepositorable object) {
    return deleteObject(object.getType(), object.getId());
  }

  /**
   * Deletes an object on disk and removes the object from the repository if it exists.
   * @param type the type of the object to delete
   * @param id the id of the object to delete
   * @return the object deleted
   */
  public synchronized IRepositorable deleteObject(Class type, String id) {
    IRepositorable object = this.removeObject(type, id);
    if (object == null)
      return null;
    object.delete();
    return object;
  }

  /**
   * Removes the object from the repository if it exists.
   * @param object the object to delete
   * @return the object removed, or null if it wasn't there
   */
  public synchronized IRepositorable removeObject(IRepositorable object) {
    return removeObject(object.getType(), object.getId());
  }

  /**
   * Removes an object from the repository.
   * @param type the type of the object to delete
   * @param id the id of the object to delete
   * @return the object removed, or null if it wasn't there
   */
  public synchronized IRepositorable removeObject(Class type, String id) {
    Map objectsByIds = (Map)objectsByType.get(type.getName());
    if (objectsByIds == null)
      return null;
    // A location string means the object is not loaded yet, so getObject loads it first.
    IRepositorable object = getObject(type, id);
    if (object == null)
      return null;
    objectsByIds.remove(id);
    // Empty type maps are removed so store() does not write types with no ids.
    if (objectsByIds.isEmpty()) {
      objectsByType.remove(type.getName());
    }
    this.store();
    return object;
  }

  /**
   * Gets the object.
   * @param type the type of the object to return
   * @param id the id of the object to return
   * @return the object, or null if it wasn't found
   */
  public synchronized IRepositorable getObject(Class type, String id) {
    Map objectsByIds = (Map)objectsByType.get(type.getName());
    if (objectsByIds == null)
      return null;
    Object value = objectsByIds.get(id);
    if (value == null)
      return null;
    // Values are either loaded objects or location strings. A string means the object is not
    // loaded yet.
    if (value instanceof IRepositorable)
      return (IRepositorable)value;
    // Else load the object
    try {
      // Load failures are reported as not found (null).
      return loadObject(objectsByIds, type, id, (String)value);
    }
    catch (Exception x) {
      x.printStackTrace();
      return null;
    }
  }

  /**
   * Gets a copy of an object.
   * @param type the type of the object to return
   * @param id the id of the object to return
   * @return a copy of the object, or null if it wasn't found
   */
  public synchronized IRepositorable getObjectCopy(Class type, String id) {
    try {
      IRepositorable object = getObject(type, id);
      if (object != null)
        object = (IRepositorable)object.clone();
      return object;
    }
    catch (Exception x) {
      x.printStackTrace();
      return null;
    }
  }

  /**
   * Gets the objects of type <code>type</code>. If file(-s) are not loaded
   * from its(-s) state it loads them.
   * @param type the type of the objects to return
   * @return an Iterator of the objects
   */
  public synchronized Iterator getObjects(Class type) {
    Map objectsByIds = (Map)objectsByType.get(type.getName());
    // Null, not an empty iterator, when the type is unknown or any object fails to load.
    if (objectsByIds == null) {
      return null;
    }
    try {
      for (Iterator idIter = objectsByIds.keySet().iterator(); idIter.hasNext();) {
        String id = (String)idIter.next();
        Object value = objectsByIds.get(id);
        if (!(value instanceof IRepositorable)) {
          // Else load the object
          loadObject(objectsByIds, type, id, (String)value);
        }
      }
    }
    catch (Exception x) {
      GlobalSystem.getLogFacility().error().write(x);
      return null;
    }
    return objectsByIds.values().iterator();
  }

  /**
   * Stores the repository.
   */
  public synchronized void store() {
    // Store the list of types
    Configurator props = new Configurator();
    Object[] typeKeys = objectsByType.keySet().toArray();
    String[] types = new String[typeKeys.length];

    for (int i = 0; i < typeKeys.length; i++)
      types[i] = typeKeys[i].toString();
    props.setPropertyValue(TYPES_KEY, types);

    // Store each of the set IDs
    for (Iterator typeIter = objectsByType.keySet().iterator(); typeIter.hasNext();) {
      String typeName = (String)typeIter.next();
      Map objectsByIds = (Map)objectsByType.get(typeName);
      Object[] idKeys = objectsByIds.keySet().toArray();
      String[] ids = new String[idKeys.length];
      for (int i = 0; i < idKeys.length; i++)
        ids[i] = idKeys[i].toString();
      props.setPropertyValue(typeName + IDS_SUFFIX, ids);

      // Store each object's location relative to this file
      for (Iterator idIter = objectsByIds.keySet().iterator(); idIter.hasNext();) {
        String id = (String)idIter.next();
        Object value = objectsByIds.get(id);
        if (value instanceof IRepositorable)
          value = ((IRepositorable)value).getLocation();
        String location = (String)value;
        String baseLocation = getBaseLocation();
        // Locations under the base directory are stored relative to it, so the tree can move.
        // Other locations are stored as they are.
        if (((String)value).startsWith(baseLocation))
          location = ((String)value).substring(baseLocation.length());
        props.setPropertyValue(typeName + LOCATION_SEPARATOR + id, location);
      }
    }

    try {
      props.save(getLocation());
    }
    catch (Exception x) {
      GlobalSystem.getLogFacility().error().write(x);
    }
  }

  /**
   * Restores the repository from persistent storage.  The objects themselves
   * are loaded lazily; until then only their locations are kept.
   */
  public synchronized void restore() {
    // Load the repository file
    Configurator props;
    try {
      props = new Configurator(getLocation());
    }
    catch (BadConfigFileException x) {
      GlobalSystem.getLogFacility().error().write(x);
      return;
    }

    // Restore type/id map skeleton
    String[] types = props.getPropertyArrayValue(TYPES_KEY, new String[0]);
    for (int i = 0; i < types.length; i++) {
      String typeName = types[i];
      Map objectsByIds = new HashMap();
      objectsByType.put(typeName, objectsByIds);
      String[] ids = props.getPropertyArrayValue(typeName + IDS_SUFFIX, new String[0]);
      for (int j = 0; j < ids.length; j++) {
        String id = ids[j];
        String locationKey = typeName + LOCATION_SEPARATOR + id;
        // Ids without a location key are skipped and are not added to the map.
        if (props.isPropertySet(locationKey)) {
          String location = getBaseLocation() + props.getPropertyStringValue(locationKey);
          objectsByIds.put(id, location);
        }
      }
    }
  }

  /**
   * Clears the repository, and deletes the items on disk.
   */
  public synchronized void clear() {
    // A copy of the type map is taken, because delete() clears the map.
    Map typeMaps = new HashMap(objectsByType);
    this.delete();
    for (Iterator typeIter = typeMaps.entrySet().iterator(); typeIter.hasNext();) {
      Map.Entry typeEntry = (Map.Entry)typeIter.next();
      Collection items = ((Map)typeEntry.getValue()).values();
      for (Iterator itemIter = items.iterator(); itemIter.hasNext();) {
        Object item = itemIter.next();
        if (!(item instanceof IRepositorable)) {
          String location = (String)item;
          try { item = Class.forName((String)typeEntry.getKey()).newInstance(); }
            catch(ClassNotFoundException x) { x.printStackTrace(); continue; }
            catch(IllegalAccessException x) { x.printStackTrace(); continue; }
            catch(InstantiationException x) { x.printStackTrace(); continue; }
          ((IRepositorable)item).setLocation(location);
        }
        ((IRepositorable)item).delete();
      }
    }
  }

  /**
   * Deletes the repository file and forgets the objects without deleting the objects on disk.
   */
  public synchronized void delete() {
    objectsByType.clear();
    File file = new File(getLocation());
    file.delete();
  }

  /**
   * Returns the location relative to the base location of this object,
   * where this object's base can be calculated by calling <code>getBaseLocation()</code>.
   * This is usually a path with two levels: typeName and id.
   * @param typeName the type of the object
   * @param id the id of the object
   * @return the relative location of the object
   */
  protected String getRelativeLocation(String typeName, String id) {
    return typeName + File.separatorChar + id;
  }

  /**
   * Returns the directory for all of the objects, which is the directory
   * containing the repository file.
   * @return the base location of the repository
   */
  protected String getBaseLocation() {
    // The repository file's directory with a trailing separator, so relative paths are appended
    // directly.
    return new File(getLocation()).getParent() + File.separatorChar;
  }

  /**
   * Loads the object and puts it into the map in place of its location.
   * @param objectsByIds the map of the objects
   * @param type the type of the object to return
   * @param id the id of the object to return
   * @param location the location of the object to return
   * @return the loaded object
   * @throws InstantiationException if instantiating the class fails
   * @throws IllegalAccessException if the class or its constructor is not accessible
   */
  private IRepositorable loadObject(
    Map objectsByIds, Class type, String id, String location)
      throws InstantiationException, IllegalAccessException {
    IRepositorable object = (IRepositorable)type.newInstance();
    object.setLocation(location);
    object.restore();
    object.setId(id);
    // Replaces the location string in place. Callers iterating keySet() are safe because the keys
    // are unchanged.
    objectsByIds.put(id, object);
    // Overwrite this element with the actual object
    return object;
  }

  /**
   * Clones the repository.
   *
   */
  public Object clone() {
    ObjectRepository repository = (ObjectRepository)super.clone();
    // Shallow copy: the outer map is new, but the inner per-type maps and objects are shared with
    // the original.
    repository.objectsByType = (Map)((HashMap)objectsByType).clone();
    return repository;
  }
}
