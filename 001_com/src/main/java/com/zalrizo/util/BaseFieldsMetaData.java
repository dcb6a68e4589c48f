package com.zalrizo.util;

import com.zalrizo.util.resourceloader.IResourceInfo;
import com.zalrizo.util.diagnostics.MemoryMonitor;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.map.ObjectToIntHashMap;
import com.zalrizo.util.map.OrderedMap;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Basic implementation of the {@link IFieldsMetaData} interface.
 */
public class BaseFieldsMetaData implements IEditableFieldsMetaData, Cloneable {

  /**
   * Shared instance with no fields; nothing may call its mutators, since every user sees the same
   * maps.
   */
  public static final IFieldsMetaData EMPTY_FIELDS_META_DATA = new BaseFieldsMetaData();

  /**
   * Ordered map from field identifiers to field meta data instances.
   */
  protected Map<Object, IFieldMetaData> idMetaDataMap_;

  /**
   * Map from field tags to field meta data instances.
   */
  protected IntToObjectHashMap<IFieldMetaData> tagMetaDataMap_;

  /**
   * Map from field identifiers to field tags.
   */
  protected ObjectToIntHashMap idTagMap_;

  /**
   * Optional attribute: named set.
   */
  private String name;

  /**
   * Optional attribute: resource information.
   */
  private IResourceInfo resourceInfo;

  /**
   * The tag index to use next time a new tag needs to be generated.
   */
  private int nextTag;

  public BaseFieldsMetaData() {
    if (MemoryMonitor.EXTENDED_MEMORY_DEBUGGING && GlobalSystem.getDiagnosticsCenter() != null) {
      GlobalSystem.getDiagnosticsCenter().getMemoryMonitor().trackObject(this);
    }
    name = null;
    nextTag = 0;
    initMaps();
  }

  /**
   * Creates a new basic fields meta data instance from the given
   * {@link IFieldsMetaData} instances, including its name and resource
   * information. If the source is exactly a {@link BaseFieldsMetaData}, its
   * maps are copied; otherwise all fields in the source are mapped using
   * {@link IFieldsMetaData#getFieldTagById(Object)}, placing the results in
   * this instance.
   * 
   * @param data
   *          The fields meta data instance data source.
   */
  public BaseFieldsMetaData(IFieldsMetaData data) {
    if (MemoryMonitor.EXTENDED_MEMORY_DEBUGGING && GlobalSystem.getDiagnosticsCenter() != null) {
      GlobalSystem.getDiagnosticsCenter().getMemoryMonitor().trackObject(this);
    }

    name = null;
    nextTag = 0;

    // Exact class match only: a subclass may keep state outside these maps, so it goes through the
    // generic path instead.
    if (data.getClass() == BaseFieldsMetaData.class) {
      // just copy all maps
      idMetaDataMap_ = new OrderedMap<Object, IFieldMetaData>(
          ((BaseFieldsMetaData) data).idMetaDataMap_);
      tagMetaDataMap_ = new IntToObjectHashMap<IFieldMetaData>(
          ((BaseFieldsMetaData) data).tagMetaDataMap_);
      idTagMap_ = new ObjectToIntHashMap(((BaseFieldsMetaData) data).idTagMap_);
      // Copying nextTag keeps later generated tags from colliding with tags already held by the
      // source.
      nextTag = ((BaseFieldsMetaData) data).nextTag;
    } else {
      // initialise all stuff
      initMaps();
      // insert all meta data supplied by the source
      IFieldMetaData[] datas = data.getAllFieldMetaDatas();
      for (int i = 0; i < datas.length; i++) {
        Object id = datas[i].getIdentifier();
        // The source's tag is kept as given rather than regenerated, so both instances map each id
        // to the same tag.
        int tag = data.getFieldTagById(id);
        idMetaDataMap_.put(id, datas[i]);
        tagMetaDataMap_.put(tag, datas[i]);
        idTagMap_.put(id, tag);
        // After the loop nextTag is the highest source tag; for tags 0, 3 and 7 it ends at 7 and
        // the increment below makes 8. An empty source leaves it at 0 and the increment makes 1.
        nextTag = Math.max(tag, nextTag);
      }
      nextTag++; // we're now going to use the next higher tag
    }

    setName(data.getName());
    setResourceInfo(data.getResourceInfo());
  }

  /**
   * Unlike the other constructors this one does not call initMaps, so it must build all three maps
   * itself.
   */
  public BaseFieldsMetaData(int initialCapacity, float loadFactor) {
    if (MemoryMonitor.EXTENDED_MEMORY_DEBUGGING && GlobalSystem.getDiagnosticsCenter() != null) {
      GlobalSystem.getDiagnosticsCenter().getMemoryMonitor().trackObject(this);
    }
    name = null;
    nextTag = 0;
    idMetaDataMap_ = new OrderedMap<Object, IFieldMetaData>(initialCapacity, loadFactor);
    tagMetaDataMap_ = new IntToObjectHashMap<IFieldMetaData>(initialCapacity, loadFactor);
    idTagMap_ = new ObjectToIntHashMap(initialCapacity, loadFactor);
  }

  /**
   * Goes through addFieldMetaData, so each entry gets a tag from generateTag and a null identifier
   * throws.
   */
  public BaseFieldsMetaData(IFieldMetaData... datas) {
    this();
    addFieldMetaDatas(datas);
  }

  /**
   * Initialise the various internal mapping structures.
   */
  private void initMaps() {
    idMetaDataMap_ = new OrderedMap<Object, IFieldMetaData>();
    tagMetaDataMap_ = new IntToObjectHashMap<IFieldMetaData>();
    idTagMap_ = new ObjectToIntHashMap();
  }

  /**
   * Add more than one field meta data instances at a time.
   * 
   * @param datas
   *          The list of meta data instances.
   */
  private void addFieldMetaDatas(IFieldMetaData... datas) {
    for (IFieldMetaData data : datas) {
      addFieldMetaData(data);
    }
  }

  /*
   * =============================================================================
   * ========== IFieldsMetaData
   * =============================================================================
   * ===============
   */

  public IFieldsMetaData getFieldsMetaData() {
    return this;
  }

  public IFieldMetaData getFieldMetaDataById(Object identifier) {
    return idMetaDataMap_.get(identifier);
  }

  public IFieldMetaData getFieldMetaDataByTag(int tag) {
    // -1 is the "no such field" tag returned by getFieldTagById, so it is never looked up.
    if (tag == -1) {
      return null;
    }
    return tagMetaDataMap_.get(tag);
  }

  public IFieldMetaData[] getAllFieldMetaDatas() {
    IFieldMetaData[] datas = new IFieldMetaData[idMetaDataMap_.size()];
    idMetaDataMap_.values().toArray(datas);
    return datas;
  }

  @SuppressWarnings("unchecked")
  public <T extends IFieldMetaData> T[] getAllFieldMetaDatasByClass(Class<T> clazz) {
    List<T> list = new ArrayList<T>();
    for (IFieldMetaData data : idMetaDataMap_.values()) {
      if (clazz.isInstance(data)) {
        list.add((T) data);
      }
    }
    // Array.newInstance gives an array of the requested runtime type, so callers can cast elements
    // without a ClassCastException.
    return list.toArray(((T[]) Array.newInstance(clazz, list.size())));
  }

  public boolean fieldExists(Object identifier) {
    return idMetaDataMap_.containsKey(identifier);
  }

  public Object[] getAllFieldIds() {
    return idMetaDataMap_.keySet().toArray();
  }

  public Set<Object> getAllFieldIdSet() {
    // Returns a copy in insertion order; changing it does not touch this instance.
    return new LinkedHashSet<Object>(idMetaDataMap_.keySet());
  }

  public int[] getFieldTags() {
    Integer[] integers = tagMetaDataMap_.keySet().toArray(
        new Integer[tagMetaDataMap_.keySet().size()]);
    int[] tags = new int[integers.length];
    for (int i = 0; i < integers.length; i++) {
      tags[i] = integers[i].intValue();
    }
    return tags;
  }

  public int getFieldCount() {
    return idMetaDataMap_.size();
  }

  public void addFieldMetaData(IFieldMetaData data) {
    if (data.getIdentifier() == null) {
      throw new IllegalArgumentException("Metadata identifier cannot be null");
    }
    // The tag is generated before any map is updated, because generateTag checks the existing tags
    // for a clash.
    int tag = generateTag(data);
    // A duplicate identifier replaces the id entries, but the tag given to the earlier entry stays
    // in tagMetaDataMap_.
    idMetaDataMap_.put(data.getIdentifier(), data);
    tagMetaDataMap_.put(tag, data);
    idTagMap_.put(data.getIdentifier(), tag);
  }

  public IFieldMetaData removeFieldMetaDataById(Object identifier) {
    IFieldMetaData data = idMetaDataMap_.remove(identifier);
    // Both id maps are keyed by identifier and the tag map by tag, so the tag has to be read from
    // idTagMap_ to clear the third map.
    tagMetaDataMap_.remove(idTagMap_.remove(identifier));
    return data;
  }

  public IFieldMetaData removeFieldMetaDataByTag(int tag) {
    IFieldMetaData data = tagMetaDataMap_.remove(tag);
    // An unknown tag makes data null, so this line throws NullPointerException rather than
    // returning null.
    idMetaDataMap_.remove(data.getIdentifier());
    idTagMap_.remove(data.getIdentifier());
    return data;
  }

  /*
   * =============================================================================
   * ========== IFieldMetaDataContainer
   * =============================================================================
   * ==============
   */

  public Object getIdentifier() {
    // The set's name doubles as its identifier and may be null.
    return getName();
  }

  /*
   * =============================================================================
   * ========== IResourceInfoContainer
   * =============================================================================
   * ===============
   */

  public void setResourceInfo(IResourceInfo resourceInfo) {
    this.resourceInfo = resourceInfo;
  }

  public IResourceInfo getResourceInfo() {
    return resourceInfo;
  }

  /*
   * =============================================================================
   * ========== INamed
   * =============================================================================
   * =====================
   */

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /*
   * =============================================================================
   * ========== Iterable<IFieldMetaData>
   * =============================================================================
   * ===========
   */

  public Iterator<IFieldMetaData> iterator() {
    // Iteration follows the tag map's order, not the insertion order kept by idMetaDataMap_.
    return tagMetaDataMap_.values().iterator();
  }

  /*
   * =============================================================================
   * ========== Object
   * =============================================================================
   * ========================
   */

  @Override
  public String toString() {
    Object[] ids = idMetaDataMap_.keySet().toArray();
    // Sorting needs identifiers that are mutually Comparable; otherwise Arrays.sort throws.
    Arrays.sort(ids);
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < ids.length; i++) {
      buffer.append(idMetaDataMap_.get(ids[i]).toString());
      buffer.append("\n");
    }
    return buffer.toString();
  }

  /*
   * =============================================================================
   * ========== Cloneable
   * =============================================================================
   * ======================
   */

  /**
   * Performs a simple shallow copy. This obviously does not take into account
   * certain concrete {@link IFieldMetaData} implementations that might be
   * closely tied to this instance.
   */
  @Override
  public Object clone() {
    try {
      BaseFieldsMetaData metaData = (BaseFieldsMetaData) super.clone();
      if (MemoryMonitor.EXTENDED_MEMORY_DEBUGGING && GlobalSystem.getDiagnosticsCenter() != null) {
        GlobalSystem.getDiagnosticsCenter().getMemoryMonitor().trackObject(metaData);
      }
      // Each map is rebuilt so that adding to or removing from the clone leaves this instance's
      // maps unchanged; the field meta data objects themselves are still shared.
      metaData.idMetaDataMap_ = new OrderedMap<Object, IFieldMetaData>(idMetaDataMap_);
      metaData.tagMetaDataMap_ = new IntToObjectHashMap<IFieldMetaData>(tagMetaDataMap_);
      metaData.idTagMap_ = new ObjectToIntHashMap(metaData.idTagMap_);
      return metaData;
    } catch (CloneNotSupportedException e) {
      // Cannot happen, since this class implements Cloneable.
      throw new InternalError();
    }
  }

  /*
   * =============================================================================
   * ========== Public methods
   * =============================================================================
   * =============
   */

  public boolean fieldExists(int tag) {
    if (tag == -1) {
      return false;
    }
    return tagMetaDataMap_.containsKey(tag);
  }

  public int getFieldTagById(Object identifier) {
    int tag = idTagMap_.get(identifier);
    // Integer.MIN_VALUE marks a missing identifier
    if (tag == Integer.MIN_VALUE) {
      // Callers see -1 for an unknown identifier, matching the -1 checks in getFieldMetaDataByTag
      // and fieldExists.
      tag = -1;
    }
    return tag;
  }

  public Object getFieldIdByTag(int tag) {
    IFieldMetaData data = getFieldMetaDataByTag(tag);
    if (data != null) {
      return data.getIdentifier();
    }
    return null;
  }

  /*
   * =============================================================================
   * ========== Protected methods
   * =============================================================================
   * ===============
   */

  protected int generateTag(IFieldMetaData meta) {
    // A preset tag is kept only when no field already uses it; otherwise a fresh tag is generated
    // below.
    if (meta instanceof AbstractFieldMetaData) {
      int tag = ((AbstractFieldMetaData) meta).getTag();
      if (getFieldIdByTag(tag) == null) {
        // nextTag is kept above every tag handed out. With preset tag 10 and nextTag 3 it becomes
        // 11.
        nextTag = Math.max(tag, nextTag) + 1;
        return tag;
      }
    }
    // get the default tag and up it for next time around
    return nextTag++;
  }
}
