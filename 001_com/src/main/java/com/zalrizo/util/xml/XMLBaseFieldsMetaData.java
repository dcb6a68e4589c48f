package com.zalrizo.util.xml;

import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.GlobalDefs;
import com.zalrizo.util.IEditableFieldMetaData;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.resourceloader.IResourceInfo;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <code>XMLBaseFieldsMetaData</code> reads fields' meta-data from xml and writes it back.
 * <p>
 * The root element (of any name) may carry <code>name</code> and <code>defaultMetaDataClass</code>
 * attributes and an <code>IncludeList</code> of <code>Include resource="..."</code> elements, whose
 * fields are read first. Each <code>Field</code> child gives one field: its optional
 * <code>metaDataClass</code> attribute names the meta-data class, every other attribute is set
 * through {@link IFieldMetaData#setAttribute}, and its <code>Value value="..." description="..."</code>
 * children are the field's values.
 */
public class XMLBaseFieldsMetaData extends XMLData {

  private static final long serialVersionUID = 1L;

  public static final String FIELD_TAG = "Field";
  public static final String VALUE_TAG = "Value";
  public static final String DEFAULT_ROOT_TAG = "FieldsMetaData";
  public static final String NAME_ATTR = "name";
  public static final String IDENTIFIER_ATTR = "identifier";
  public static final String VALIDATION_ATTR = "validation";
  public static final String METADATA_CLASS_ATTR = "metaDataClass";
  public static final String DEFAULT_METADATA_CLASS_ATTR = "defaultMetaDataClass";
  public static final String VALUE_ATTR = "value";
  public static final String DESCRIPTION_ATTR = "description";

  /**
   * Where a part of the fields' meta-data was read from: the resource, the identifiers of the
   * fields it declares itself, and the nodes of the resources it includes.
   */
  public static class FieldsMetaDataNode implements IResourceInfo<String> {

    public static final String RESOURCE_TYPE = "FieldsMetaData";

    private String configFileUrl;

    private Object[] metaDataIds;

    private String metaDataName;

    private List<FieldsMetaDataNode> children = new ArrayList<FieldsMetaDataNode>();

    public FieldsMetaDataNode(String configFileUrl, Object[] metaDataIds, String metaDataName) {
      this.configFileUrl = configFileUrl;
      this.metaDataIds = metaDataIds;
      this.metaDataName = metaDataName;
    }

    public String getConfigFileUrl() {
      return configFileUrl;
    }

    public Object[] getMetaDataIds() {
      return metaDataIds;
    }

    public String getMetaDataName() {
      return metaDataName;
    }

    public void addChild(FieldsMetaDataNode child) {
      children.add(child);
    }

    public FieldsMetaDataNode[] getChildren() {
      return children.toArray(new FieldsMetaDataNode[children.size()]);
    }

    public String getResourceType() {
      return RESOURCE_TYPE;
    }

    public String getResourceName() {
      return configFileUrl;
    }

    @Override
    public String toString() {
      return "[Type:" + RESOURCE_TYPE + "|Name:" + configFileUrl + "]";
    }
  }

  //---------------------------------------------------------------------------
  //  Fields
  //---------------------------------------------------------------------------

  /** The meta-data read, once getFieldsMetaData has been called. */
  protected transient BaseFieldsMetaData fieldsMetaData_;

  /** The meta-data class of fields naming none, from the element being read; null for the base. */
  protected Class<?> defaultMetaDataClass_;

  private boolean shouldInitialize_ = true;

  private String configFileUrl_;

  private XMLBadDataException readError_;

  //---------------------------------------------------------------------------
  //  Constructors
  //---------------------------------------------------------------------------

  /**
   * Reads the meta-data from the named resource (or from xml text starting with '&lt;').
   */
  public XMLBaseFieldsMetaData(String resourceName) {
    // A read failure is kept and thrown by every call of getFieldsMetaData, so construction itself
    // never throws; the data then keeps the dummy root the inherited constructor gave it.
    try {
      XMLData data = new XMLData(resourceName, null, false);
      // The loaded root already sits in its own document, so it becomes the root as it is, without
      // a copy.
      setDocumentRoot(data);
      configFileUrl_ = data.getLoadedResourcePath();
    } catch (Exception e) {
      readError_ = new XMLBadDataException("Cannot read fields meta-data from '" + resourceName + "'", e);
    }
  }

  /**
   * Reads the meta-data from a copy of the given xml data.
   */
  public XMLBaseFieldsMetaData(XMLData data) {
    // The data is copied into a document of its own; null data gives a dummy root, and
    // configFileUrl_ then stays null.
    super(data);
    if (null != data) {
      configFileUrl_ = data.getLoadedResourcePath();
    }
  }

  //---------------------------------------------------------------------------
  //  Public methods
  //---------------------------------------------------------------------------

  /**
   * Whether each field's {@link IFieldMetaData#initialize()} runs once all fields are read.
   */
  public void setShouldInitialize(boolean shouldInitialize) {
    shouldInitialize_ = shouldInitialize;
  }

  /**
   * Returns the meta-data read from the xml; it is read on the first call. Its resource info is the
   * {@link FieldsMetaDataNode} of the xml.
   *
   * @exception XMLBadDataException if the xml cannot be read or describes a field wrongly.
   */
  public IFieldsMetaData getFieldsMetaData() throws XMLBadDataException {
    // A read error from the constructor is thrown again on every call; it is never cleared.
    if (null != readError_) {
      throw readError_;
    }
    if (null == fieldsMetaData_) {
      BaseFieldsMetaData fieldsMetaData = new BaseFieldsMetaData();
      // Set before reading because endOfField adds each field straight into fieldsMetaData_.
      fieldsMetaData_ = fieldsMetaData;
      try {
        // The set of resources being read starts empty for each read; a null configFileUrl_ leaves
        // the top element out of the include-cycle check.
        FieldsMetaDataNode node = readFields(this, configFileUrl_, new HashSet<String>());
        fieldsMetaData.setName(node.getMetaDataName());
        fieldsMetaData.setResourceInfo(node);
        // Runs only after the fields of every include are in, and over the fields that survived
        // replacement; the first failure ends the loop and discards the whole meta-data.
        if (shouldInitialize_) {
          for (IFieldMetaData field : fieldsMetaData.getAllFieldMetaDatas()) {
            try {
              field.initialize();
            } catch (Exception e) {
              throw new XMLBadDataException("Cannot initialize field '" + field.getIdentifier() + "'", e);
            }
          }
        }
      } catch (XMLBadDataException e) {
        // nothing half read is kept
        fieldsMetaData_ = null;
        throw e;
      }
    }
    return fieldsMetaData_;
  }

  /**
   * Writes the fields of <code>fieldsMetaData</code> to the resources of <code>node</code> and of
   * the nodes it includes: each resource gets the fields it declares, and the resource of
   * <code>node</code> also the fields that none declares, and includes the others.
   */
  public void saveFieldsMetaData(IFieldsMetaData fieldsMetaData, FieldsMetaDataNode node)
      throws ResourceLoaderException {
    // Ids declared anywhere below the top node; the top resource does not write these fields again
    // unless it declares them itself.
    Set<Object> included = new HashSet<Object>();
    for (FieldsMetaDataNode child : node.getChildren()) {
      collectIds(child, included);
    }
    saveNode(fieldsMetaData, node, included, true);
  }

  //---------------------------------------------------------------------------
  //  Protected methods
  //---------------------------------------------------------------------------

  /**
   * Creates the meta-data of a field about to be read.
   *
   * @param metaDataClass the class named by the field, or null for the default one.
   */
  protected IEditableFieldMetaData startOfField(Class<?> metaDataClass) {
    // The field's own class wins, then the default of the element being read, then
    // BaseFieldMetaData.
    Class<?> cls = (null != metaDataClass) ? metaDataClass
        : (null != defaultMetaDataClass_) ? defaultMetaDataClass_ : BaseFieldMetaData.class;
    try {
      // Needs a no-argument constructor; a class that is not an IEditableFieldMetaData fails with
      // ClassCastException, which readField turns into XMLBadDataException like the
      // IllegalArgumentException below.
      return (IEditableFieldMetaData) cls.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot create field meta-data of class " + cls.getName(), e);
    }
  }

  /**
   * Adds the field just read to the meta-data, replacing a field with the same identifier.
   *
   * @exception XMLBadDataException if the field has no identifier.
   */
  protected void endOfField(IEditableFieldMetaData fieldMetaData) throws XMLBadDataException {
    Object id = fieldMetaData.getIdentifier();
    if (null == id) {
      throw new XMLBadDataException("Field without " + IDENTIFIER_ATTR + " or " + NAME_ATTR);
    }
    // Includes are read before the including element's own fields, so a field declared by the
    // includer replaces the included one, and a later include replaces an earlier one. The
    // replaced field's id stays in its node's id list, so both resources write it on save.
    if (fieldsMetaData_.fieldExists(id)) {
      fieldsMetaData_.removeFieldMetaDataById(id);
    }
    fieldsMetaData_.addFieldMetaData(fieldMetaData);
  }

  //---------------------------------------------------------------------------
  //  Private methods
  //---------------------------------------------------------------------------

  private FieldsMetaDataNode readFields(XMLData data, String url, Set<String> reading) throws XMLBadDataException {
    // A resource is in the set only while its own subtree is read, so one resource included from
    // two sibling branches is read twice without error; only an include that leads back to a
    // resource still being read fails.
    if (null != url && !reading.add(url)) {
      throw new XMLBadDataException("Fields meta-data '" + url + "' includes itself");
    }
    // The meta-data name falls back to the resource url, for a dummy root as well as for a root
    // without a name attribute.
    String name = data.isDummyRoot() ? url : data.getAttributeStringValue(NAME_ATTR, url);
    List<FieldsMetaDataNode> children = new ArrayList<FieldsMetaDataNode>();
    // Includes come first so the element's own fields can replace included ones with the same id.
    for (XMLData includeList : data.getChildrenByTagName(GlobalDefs.CFG_INCLUDE_LIST)) {
      for (XMLData include : includeList.getChildrenByTagName(GlobalDefs.CFG_INCLUDE)) {
        String resource = include.getAttributeStringValue(GlobalDefs.CFG_RESOURCE, null);
        if (null == resource) {
          throw new XMLBadDataException("Include without " + GlobalDefs.CFG_RESOURCE);
        }
        XMLData included;
        try {
          included = new XMLData(resource, null, false);
        } catch (Exception e) {
          throw new XMLBadDataException("Cannot read included fields meta-data '" + resource + "'", e);
        }
        children.add(readFields(included, resource, reading));
      }
    }

    // loadClass gives null for an absent attribute, so a default class is never inherited from the
    // including element; the finally restores the caller's default even when a field fails.
    Class<?> savedDefault = defaultMetaDataClass_;
    defaultMetaDataClass_ = loadClass(data.getAttributeStringValue(DEFAULT_METADATA_CLASS_ATTR, null));
    List<Object> ids = new ArrayList<Object>();
    try {
      for (XMLData field : data.getChildrenByTagName(FIELD_TAG)) {
        IEditableFieldMetaData fieldMetaData = readField(field);
        endOfField(fieldMetaData);
        if (null != fieldMetaData.getIdentifier()) {
          ids.add(fieldMetaData.getIdentifier());
        }
      }
    } finally {
      defaultMetaDataClass_ = savedDefault;
    }
    if (null != url) {
      // Taken out again so that a sibling branch may include the same resource.
      reading.remove(url);
    }

    // The node lists only the ids this element declares; the ids of its includes stay in the child
    // nodes.
    FieldsMetaDataNode node = new FieldsMetaDataNode(url, ids.toArray(), name);
    for (FieldsMetaDataNode child : children) {
      node.addChild(child);
    }
    return node;
  }

  private IEditableFieldMetaData readField(XMLData field) throws XMLBadDataException {
    IEditableFieldMetaData fieldMetaData;
    try {
      fieldMetaData = startOfField(loadClass(field.getAttributeStringValue(METADATA_CLASS_ATTR, null)));
      String identifier = null;
      // Attributes are set in the order the element holds them; only the identifier is moved to
      // the end.
      for (XMLData.XMLAttrNameValuePair attr : field.getAttributeList()) {
        if (METADATA_CLASS_ATTR.equals(attr.getKey())) {
          continue;
        }
        if (IDENTIFIER_ATTR.equals(attr.getKey())) {
          // set last, since for the base meta-data the name sets the identifier as well
          identifier = attr.getValue();
        } else {
          fieldMetaData.setAttribute(attr.getKey(), attr.getValue());
        }
      }
      if (null != identifier) {
        fieldMetaData.setAttribute(IDENTIFIER_ATTR, identifier);
      }
      for (XMLData value : field.getChildrenByTagName(VALUE_TAG)) {
        // An absent value attribute gives null; an absent description falls back to the value
        // itself.
        String v = value.getAttributeStringValue(VALUE_ATTR);
        fieldMetaData.addValueInfo(v, value.getAttributeStringValue(DESCRIPTION_ATTR, v));
      }
    } catch (RuntimeException e) {
      throw new XMLBadDataException("Bad field " + field, e);
    }
    return fieldMetaData;
  }

  private static Class<?> loadClass(String className) throws XMLBadDataException {
    // A blank class name counts as absent, so the field falls back to the default class.
    if (null == className || className.trim().isEmpty()) {
      return null;
    }
    try {
      return Class.forName(className.trim());
    } catch (ClassNotFoundException e) {
      throw new XMLBadDataException("Unknown field meta-data class " + className, e);
    }
  }

  private static void collectIds(FieldsMetaDataNode node, Set<Object> ids) {
    if (null != node.getMetaDataIds()) {
      for (Object id : node.getMetaDataIds()) {
        ids.add(id);
      }
    }
    for (FieldsMetaDataNode child : node.getChildren()) {
      collectIds(child, ids);
    }
  }

  private void saveNode(IFieldsMetaData fieldsMetaData, FieldsMetaDataNode node, Set<Object> included, boolean top)
      throws ResourceLoaderException {
    // Every resource is rewritten with the FieldsMetaData root and only name and includes as root
    // attributes, so a defaultMetaDataClass of the read file is not written; fields of other
    // classes carry their own metaDataClass instead.
    XMLData doc = XMLData.newInstance(DEFAULT_ROOT_TAG);
    if (null != node.getMetaDataName()) {
      doc.setAttributeValue(NAME_ATTR, node.getMetaDataName());
    }
    FieldsMetaDataNode[] children = node.getChildren();
    if (children.length > 0) {
      XMLData includeList = new XMLData(doc.createNewElement(GlobalDefs.CFG_INCLUDE_LIST));
      for (FieldsMetaDataNode child : children) {
        XMLData include = new XMLData(doc.createNewElement(GlobalDefs.CFG_INCLUDE));
        include.setAttributeValue(GlobalDefs.CFG_RESOURCE, child.getConfigFileUrl());
        includeList.addData(include);
      }
      doc.addData(includeList);
    }
    Set<Object> own = new HashSet<Object>();
    if (null != node.getMetaDataIds()) {
      for (Object id : node.getMetaDataIds()) {
        own.add(id);
      }
    }
    for (IFieldMetaData field : fieldsMetaData.getAllFieldMetaDatas()) {
      // The top node also takes fields no include declares, such as ones added after reading.
      // Example: top declares a, an include declares b, the meta-data holds a, b and c: the top
      // resource gets a and c, the include b.
      if (own.contains(field.getIdentifier()) || (top && !included.contains(field.getIdentifier()))) {
        doc.addData(writeField(doc, field));
      }
    }
    // Written before the includes; a save failure stops the rest while resources already saved
    // stay written.
    ResourceLoader.save(node.getConfigFileUrl(), doc.getDirectoryValue());
    for (FieldsMetaDataNode child : children) {
      saveNode(fieldsMetaData, child, included, false);
    }
  }

  /**
   * The field's attributes that differ from those of a new field of its class, and its values.
   */
  private static XMLData writeField(XMLData doc, IFieldMetaData field) {
    XMLData data = new XMLData(doc.createNewElement(FIELD_TAG));
    IFieldMetaData blank = null;
    try {
      // A new instance gives the values a field has anyway; when none can be made, every non-null
      // attribute is written.
      blank = field.getClass().getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      // every attribute is written
    }
    // BaseFieldMetaData is what a field without metaDataClass is read back as, since no default
    // class is written.
    if (field.getClass() != BaseFieldMetaData.class) {
      data.setAttributeValue(METADATA_CLASS_ATTR, field.getClass().getName());
    }
    for (String attr : field.getAttributeNames()) {
      Object value = field.getAttribute(attr);
      // Null attributes and those equal to a new field's are left out, so reading back gives them
      // their defaults again.
      if (null == value || (null != blank && value.equals(blank.getAttribute(attr)))) {
        continue;
      }
      // An Integer validation is written through Value.convertValidationStyleToString rather than
      // as a number.
      if (VALIDATION_ATTR.equals(attr) && value instanceof Integer) {
        value = Value.convertValidationStyleToString(((Integer) value).intValue());
      }
      data.setAttributeValue(attr, value.toString());
    }
    if (field.hasValues()) {
      for (Object value : field.getValueArray()) {
        XMLData v = new XMLData(doc.createNewElement(VALUE_TAG));
        v.setAttributeValue(VALUE_ATTR, String.valueOf(value));
        Object description = field.getValueDescription(value);
        // Without a description attribute the value reads back as its own description.
        if (null != description) {
          v.setAttributeValue(DESCRIPTION_ATTR, description.toString());
        }
        data.addData(v);
      }
    }
    return data;
  }
}
