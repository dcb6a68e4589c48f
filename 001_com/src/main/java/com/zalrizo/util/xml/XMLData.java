package com.zalrizo.util.xml;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.Attributes2;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.ext.LexicalHandler;

/**
 * XML data held as a DOM element (the document root) of its own document: the configuration tree
 * the programs read their settings from. Parts of the data are XMLData objects on the elements
 * below the root and share its document, so a change made through a part is seen in the whole.
 * <p>
 * Attribute getters with a default give the default when the attribute is absent; the string
 * getter without a default gives {@code null}; the typed getters without a default throw
 * {@link XMLNoSuchAttributeException}. Data that could not be read has a dummy root
 * ({@link #isDummyRoot()}).
 */
public class XMLData implements IDirectoryResource, ILoadedFromFile, Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  /**
   * Shared data with only a dummy root; read it, never change it.
   */
  public static final XMLData EMPTY_DOCUMENT = new XMLData();

  /**
   * The tag of the root of data that holds nothing.
   */
  public static final String DUMMY_ROOT_TAG = "DummyRoot";

  /** Separator of the items of an array-valued attribute. */
  public static final String ARRAY_SEPARATOR = ",";

  /** The tag and attribute of an element that includes the elements of another resource. */
  public static final String INCLUDE_TAG = "Include";
  public static final String INCLUDE_RESOURCE_ATTR = "resource";

  /** Formats of {@link #stringValue(int, boolean, int)}. */
  public static final int FORMAT_KEEP = 0;
  public static final int FORMAT_ONE_LINE = 1;
  public static final int FORMAT_MULTI_LINE = 2;
  public static final int FORMAT_SMART = 3;

  public static final int DEFAULT_INDENT = 2;

  /**
   * Resolves the resource an include element names into the data it stands for.
   */
  public static interface IResourceResolver {
	public XMLData[] resolveResources(String include) throws BadResourceException;
  }

  /**
   * An attribute's name and value, in the order the element holds them.
   */
  public static class XMLAttrNameValuePair implements Map.Entry<String, String>, Serializable {
	private static final long serialVersionUID = 1L;

	public XMLAttrNameValuePair(String key, String value) {
	  this.key = key;
	  this.value = value;
	}

	public String getKey() {
	  return key;
	}

	public String getValue() {
	  return value;
	}

	public String setValue(String value) {
	  throw new UnsupportedOperationException();
	}

	/**
	 * Hands the name and value to the consumer.
	 */
	public void accept(java.util.function.BiConsumer<String, String> consumer) {
	  consumer.accept(key, value);
	}

	@Override
	public String toString() {
	  return key + "=" + value;
	}

	private final String key;
	private final String value;
  }

  /**
   * The position of an attribute within its element, kept as DOM user data so that attributes are
   * written in the order they were read or set (see {@link AttrsIterator}).
   */
  public static class AttrIndexUserData {
	public static final AttrIndexUserData Instance_ = new AttrIndexUserData();

	/**
	 * The class name keeps this key apart from other user data on the same nodes.
	 */
	private static final String KEY = AttrIndexUserData.class.getName();

	public Integer get(Node attr) {
	  return (Integer) attr.getUserData(KEY);
	}

	public void set(Node attr, int index) {
	  attr.setUserData(KEY, Integer.valueOf(index), null);
	}

	/**
	 * Gives the attribute the index after the highest one its element holds, unless it has one.
	 */
	public void setNext(Element element, Attr attr) {
	  // An attribute that already has a position keeps it.
	  if (null != get(attr)) {
		return;
	  }
	  // One past the highest position held, not the attribute count: positions 0, 1 and 4 give 5.
	  // The new attribute has no position yet and so does not count.
	  int next = 0;
	  final NamedNodeMap attrs = element.getAttributes();
	  for (int i = 0; i < attrs.getLength(); ++i) {
		final Integer index = get(attrs.item(i));
		if (null != index && index.intValue() >= next) {
		  next = index.intValue() + 1;
		}
	  }
	  set(attr, next);
	}
  }

  /**
   * Marks attributes filled in from a DTD default, which are not written out.
   */
  static final String DEFAULTED_ATTR_KEY = XMLData.class.getName() + ".defaulted";

  //---------------------------------------------------------------------------
  //  Constructors
  //---------------------------------------------------------------------------

  /**
   * Data with a dummy root, to which attributes and elements may be added.
   */
  public XMLData() {
	setDummyRoot();
  }

  /**
   * Reads the data from XML text (a string starting with '&lt;') or from the named resource; data
   * that cannot be read is logged and leaves a dummy root.
   */
  public XMLData(String resourceOrText) {
	try {
	  // Leading whitespace is ignored: "  <a/>" is parsed as text, anything else is loaded as a
	  // resource.
	  if (isXmlText(resourceOrText)) {
		parse(new InputSource(new StringReader(resourceOrText)), null, false);
	  } else {
		loadResource(resourceOrText, null, false);
	  }
	} catch (Exception e) {
	  GlobalSystem.getLogFacility().error().write("Cannot read XML data from '" + resourceOrText + "': " + e);
	  // Resource and parse errors alike end with an empty dummy root rather than an exception.
	  setDummyRoot();
	}
  }

  /**
   * Reads the named resource, telling the error handler about parse problems.
   *
   * @param validate whether the document is validated against its DTD
   */
  public XMLData(String resourceName, ErrorHandler errorHandler, boolean validate)
	  throws ResourceLoaderException, XMLBadDataException {
	if (isXmlText(resourceName)) {
	  parse(new InputSource(new StringReader(resourceName)), errorHandler, validate);
	} else {
	  loadResource(resourceName, errorHandler, validate);
	}
  }

  /**
   * Reads the data from the reader; data that cannot be read is logged and leaves a dummy root.
   */
  public XMLData(Reader reader) {
	try {
	  parse(new InputSource(reader), null, false);
	} catch (XMLBadDataException e) {
	  GlobalSystem.getLogFacility().error().write("Cannot read XML data: " + e.getMessage());
	  setDummyRoot();
	}
  }

  /**
   * Reads the data from the reader, telling the error handler (if not null) about parse problems.
   *
   * @throws IOException if the data cannot be read or parsed
   */
  public XMLData(Reader reader, ErrorHandler errorHandler) throws IOException {
	try {
	  parse(new InputSource(reader), errorHandler, false);
	} catch (XMLBadDataException e) {
	  throw new IOException(e.getMessage(), e);
	}
  }

  public XMLData(InputStream in) throws IOException, XMLBadDataException {
	parse(new InputSource(in), null, false);
  }

  /**
   * Data on the given element; changes are made in the element's document.
   */
  public XMLData(Element element) {
	// A parentless element becomes its document's element when the document has none or only a
	// dummy root; otherwise it stays unplaced and this data works on it as it is.
	setDocumentRoot(element);
  }

  /**
   * A copy of the given data in a document of its own.
   */
  public XMLData(XMLData other) {
	// Null gives empty data instead of an exception.
	if (null == other) {
	  setDummyRoot();
	} else {
	  copyFrom(other);
	}
  }

  //---------------------------------------------------------------------------
  //  Factory methods
  //---------------------------------------------------------------------------

  /**
   * Parses XML text; text that cannot be parsed is logged and gives data with a dummy root.
   */
  public static XMLData valueOf(String xmlText) {
	try {
	  return valueOfWithException(xmlText);
	} catch (XMLBadDataException e) {
	  GlobalSystem.getLogFacility().error().write("Cannot parse XML data: " + e.getMessage());
	  return new XMLData();
	}
  }

  public static XMLData valueOfWithException(String xmlText) throws XMLBadDataException {
	if (null == xmlText) {
	  throw new XMLBadDataException("No XML text");
	}
	// Built without a dummy root, since the parse sets the root at once.
	final XMLData data = new XMLData(false);
	data.parse(new InputSource(new StringReader(xmlText)), null, false);
	return data;
  }

  /**
   * Reads and parses the resource at the given path or URL.
   */
  public static XMLData valueOfUrlWithException(String url) throws ResourceLoaderException, XMLBadDataException {
	final XMLData data = new XMLData(false);
	data.loadResource(url, null, false);
	return data;
  }

  /**
   * Parses the text of a directory resource.
   */
  public static XMLData createOnResource(IDirectoryResource resource) {
	if (resource instanceof XMLData) {
	  // XMLData is copied rather than written out and parsed again.
	  return new XMLData((XMLData) resource);
	}
	final XMLData data = new XMLData(false);
	try {
	  // Parsed from bytes, so the parser takes the encoding from the XML declaration.
	  data.parse(new InputSource(new ByteArrayInputStream(resource.getDirectoryValue())), null, false);
	} catch (XMLBadDataException e) {
	  GlobalSystem.getLogFacility().error().write("Cannot read XML data from a directory resource: " + e.getMessage());
	  data.setDummyRoot();
	}
	return data;
  }

  /**
   * Data holding only an empty root element with the given tag.
   */
  public static XMLData newInstance(String rootTag) {
	final XMLData data = new XMLData(false);
	final Document doc = newDocument();
	doc.appendChild(doc.createElement(rootTag));
	data.root_ = doc.getDocumentElement();
	return data;
  }

  private XMLData(boolean dummy) {
	if (dummy) {
	  setDummyRoot();
	}
  }

  //---------------------------------------------------------------------------
  //  The root
  //---------------------------------------------------------------------------

  public Element getDocumentRoot() {
	return root_;
  }

  /**
   * Makes the element the root of this data; an element without a parent becomes its document's
   * element, in place of a dummy root.
   */
  public void setDocumentRoot(Element element) {
	if (null == element) {
	  setDummyRoot();
	  return;
	}
	final Document doc = element.getOwnerDocument();
	if (null == element.getParentNode() && null == doc.getDocumentElement()) {
	  doc.appendChild(element);
	} else if (null == element.getParentNode() && DUMMY_ROOT_TAG.equals(doc.getDocumentElement().getTagName()) && null != doc.getDocumentElement().getUserData(DUMMY_ROOT_TAG)) {
	  doc.replaceChild(element, doc.getDocumentElement());
	}
	root_ = element;
  }

  public void setDocumentRoot(XMLData data) {
	setDocumentRoot(null == data ? null : data.getDocumentRoot());
  }

  /**
   * Whether this data holds nothing (it was made empty or could not be read).
   */
  public boolean isDummyRoot() {
	// Both the tag and the user-data marker are needed, so a real element named DummyRoot in read
	// XML is not taken for an empty one.
	return null == root_ || (DUMMY_ROOT_TAG.equals(root_.getTagName()) && null != root_.getUserData(DUMMY_ROOT_TAG));
  }

  /**
   * The tag name of the root.
   */
  public String getName() {
	return root_.getTagName();
  }

  public String getLoadedResourcePath() {
	return loadedResourcePath_;
  }

  /**
   * The system id of the DTD the document names, or null.
   */
  public String getSystemDtdID() {
	final Document doc = root_.getOwnerDocument();
	// The DOCTYPE of the document wins; documents built by parse have none, so the parsed or set
	// system id is given.
	return null == doc.getDoctype() ? systemDtdId_ : doc.getDoctype().getSystemId();
  }

  /**
   * Names the DTD the document is written with.
   */
  public void setSystemDtdID(String systemDtdId) {
	systemDtdId_ = systemDtdId;
  }

  public void setResolveVariables(boolean resolveVariables) {
	resolveVariables_ = resolveVariables;
  }

  /**
   * Data whose attributes stand in for the ones this data lacks.
   */
  public void setDefaultData(XMLData defaultData) {
	defaultData_ = defaultData;
  }

  //---------------------------------------------------------------------------
  //  Attributes
  //---------------------------------------------------------------------------

  public boolean isAttributeSet(String name) {
	// Also true when the value comes from the default data.
	return null != findAttribute(name);
  }

  public boolean isAttributeDefined(String name) {
	return isAttributeSet(name);
  }

  public String getAttributeStringValue(String name) {
	return findAttribute(name);
  }

  public String getAttributeStringValue(String name, String defaultValue) {
	final String value = findAttribute(name);
	return null == value ? defaultValue : value;
  }

  /**
   * The value with the variables in it ({@code %name%}) replaced.
   */
  public String getAttributeStringValueSubst(String name) {
	// Replaced only while variable resolution is on, which it is by default.
	return substitute(findAttribute(name));
  }

  public String getAttributeStringValueSubst(String name, String defaultValue) {
	final String value = substitute(findAttribute(name));
	return null == value ? defaultValue : value;
  }

  public boolean getAttributeBooleanValue(String name) {
	return toBoolean(requireAttribute(name));
  }

  public boolean getAttributeBooleanValue(String name, boolean defaultValue) {
	final String value = findAttribute(name);
	return null == value ? defaultValue : toBoolean(value);
  }

  public boolean getAttributeBooleanValueSubst(String name, boolean defaultValue) {
	final String value = substitute(findAttribute(name));
	return null == value ? defaultValue : toBoolean(value);
  }

  public int getAttributeIntValue(String name) {
	return toInt(name, requireAttribute(name));
  }

  public int getAttributeIntValue(String name, int defaultValue) {
	final String value = findAttribute(name);
	return null == value ? defaultValue : toInt(name, value);
  }

  public int getAttributeIntValueSubst(String name) {
	final String value = substitute(requireAttribute(name));
	// Variables are replaced before the number is read; an absent attribute throws
	// XMLNoSuchAttributeException.
	return toInt(name, value);
  }

  public int getAttributeIntValueSubst(String name, int defaultValue) {
	final String value = substitute(findAttribute(name));
	return null == value ? defaultValue : toInt(name, value);
  }

  public int getAttributeIntegerValue(String name) {
	return getAttributeIntValue(name);
  }

  public int getAttributeIntegerValue(String name, int defaultValue) {
	return getAttributeIntValue(name, defaultValue);
  }

  public long getAttributeLongValue(String name) {
	return toLong(name, requireAttribute(name));
  }

  public long getAttributeLongValue(String name, long defaultValue) {
	final String value = findAttribute(name);
	return null == value ? defaultValue : toLong(name, value);
  }

  public double getAttributeDoubleValue(String name) {
	return toDouble(name, requireAttribute(name));
  }

  public double getAttributeDoubleValue(String name, double defaultValue) {
	final String value = findAttribute(name);
	return null == value ? defaultValue : toDouble(name, value);
  }

  public double getAttributeDoubleValueSubst(String name, double defaultValue) {
	final String value = substitute(findAttribute(name));
	return null == value ? defaultValue : toDouble(name, value);
  }

  /**
   * The constant of the default's enum type named by the attribute (case ignored), or the default.
   */
  public <E extends Enum<E>> E getAttributeEnumValue(String name, E defaultValue) {
	final String value = findAttribute(name);
	if (null == value) {
	  return defaultValue;
	}
	// The default must not be null when the attribute is present, since its enum type is taken
	// from it.
	for (E e : defaultValue.getDeclaringClass().getEnumConstants()) {
	  if (e.name().equalsIgnoreCase(value.trim())) {
		return e;
	  }
	}
	// An unknown name throws instead of giving the default.
	throw new IllegalArgumentException("Attribute '" + name + "' of <" + getName() + "> has bad value '" + value
		+ "' for " + defaultValue.getDeclaringClass().getSimpleName());
  }

  /**
   * The comma-separated items of the attribute, untrimmed, or null when absent.
   */
  public String[] getAttributeArrayValue(String name) {
	return getAttributeArrayValue(name, ARRAY_SEPARATOR, false, (String[]) null);
  }

  public String[] getAttributeArrayValue(String name, boolean trim) {
	return getAttributeArrayValue(name, ARRAY_SEPARATOR, trim, (String[]) null);
  }

  public String[] getAttributeArrayValue(String name, String[] defaultValue) {
	return getAttributeArrayValue(name, ARRAY_SEPARATOR, false, defaultValue);
  }

  public String[] getAttributeArrayValue(String name, String separator) {
	return getAttributeArrayValue(name, separator, false, (String[]) null);
  }

  public String[] getAttributeArrayValue(String name, String separator, boolean trim) {
	return getAttributeArrayValue(name, separator, trim, (String[]) null);
  }

  /**
   * The items of the attribute split at any of the separator's characters; an empty value gives
   * no items.
   */
  public String[] getAttributeArrayValue(String name, String separator, boolean trim, String[] defaultValue) {
	final String value = findAttribute(name);
	if (null == value) {
	  return defaultValue;
	}
	final List<String> items = new ArrayList<String>();
	// An empty value gives an empty array, not one empty item.
	if (value.length() > 0) {
	  int start = 0;
	  // Runs one past the end so the last item is taken too. Example: "a,,b," gives "a", "", "b"
	  // and "", four items.
	  for (int i = 0; i <= value.length(); ++i) {
		if (i == value.length() || separator.indexOf(value.charAt(i)) >= 0) {
		  final String item = value.substring(start, i);
		  items.add(trim ? item.trim() : item);
		  start = i + 1;
		}
	  }
	}
	return items.toArray(new String[items.size()]);
  }

  /**
   * The attributes of the root in their order.
   */
  public List<XMLAttrNameValuePair> getAttributeList() {
	final List<XMLAttrNameValuePair> result = new ArrayList<XMLAttrNameValuePair>();
	// Null entries from the iterator are passed over.
	for (AttrsIterator it = new AttrsIterator(root_); it.hasNext();) {
	  final Attr a = it.next();
	  if (null != a) {
		result.add(new XMLAttrNameValuePair(a.getName(), a.getValue()));
	  }
	}
	return result;
  }

  public void setAttributeValue(String name, String value) {
	setAttributeValueImpl(root_, name, value);
  }

  public void setAttributeValue(String name, boolean value) {
	setAttributeValue(name, String.valueOf(value));
  }

  public void setAttributeValue(String name, int value) {
	setAttributeValue(name, String.valueOf(value));
  }

  public void setAttributeValue(String name, long value) {
	setAttributeValue(name, String.valueOf(value));
  }

  public void setAttributeValue(String name, double value) {
	setAttributeValue(name, String.valueOf(value));
  }

  /**
   * Sets the items joined by commas.
   */
  public void setAttributeValue(String name, Object[] values) {
	setAttributeValue(name, values, ARRAY_SEPARATOR);
  }

  public void setAttributeValue(String name, Object[] values, String separator) {
	final StringBuilder sb = new StringBuilder();
	for (int i = 0; i < values.length; ++i) {
	  if (i > 0) {
		sb.append(separator);
	  }
	  // A null item is written as the text null.
	  sb.append(values[i]);
	}
	setAttributeValue(name, sb.toString());
  }

  /**
   * Sets the attribute on the element; a new attribute goes after the ones the element holds. A
   * null value removes the attribute.
   */
  public static void setAttributeValueImpl(Element element, String name, String value) {
	if (null == value) {
	  element.removeAttribute(name);
	  return;
	}
	Attr attr = element.getAttributeNode(name);
	if (null == attr) {
	  element.setAttribute(name, value);
	  attr = element.getAttributeNode(name);
	  // A new attribute goes after those the element holds, so it is written last.
	  AttrIndexUserData.Instance_.setNext(element, attr);
	} else {
	  attr.setValue(value);
	  // A DTD-supplied attribute that is set explicitly is no longer marked defaulted, so it is
	  // written out.
	  attr.setUserData(DEFAULTED_ATTR_KEY, null, null);
	}
  }

  public void removeAttribute(String name) {
	root_.removeAttribute(name);
  }

  /**
   * Copies every attribute of the other data onto this one.
   */
  public void copyAttributes(XMLData other) {
	for (XMLAttrNameValuePair pair : other.getAttributeList()) {
	  setAttributeValue(pair.getKey(), pair.getValue());
	}
  }

  public XMLNoSuchAttributeException createXMLNoSuchAttributeException(String name) {
	return new XMLNoSuchAttributeException(name, null == root_ ? null : root_.getTagName());
  }

  //---------------------------------------------------------------------------
  //  Parts
  //---------------------------------------------------------------------------

  /**
   * The first element with the tag below the root, at any depth, or null.
   */
  public XMLData getDocumentPart(String tagName) {
	return getDocumentPart(new XMLDataPathElement(tagName), true);
  }

  /**
   * The first element with the tag among the root's descendants (deep) or children, else the root
   * if it has the tag, or null.
   */
  public XMLData getDocumentPart(String tagName, boolean deep) {
	return getDocumentPart(new XMLDataPathElement(tagName), deep);
  }

  /**
   * The part the path leads to, step by step through child elements; a first step naming the root
   * itself is passed over.
   */
  public XMLData getDocumentPart(XMLDataPath path) {
	Element current = root_;
	for (int i = 0; i < path.length(); ++i) {
	  final XMLDataPathElement step = path.getElement(i);
	  final List<Element> found = step.getElements(current, false);
	  if (found.isEmpty()) {
		// Only at the first step, and only when no child matches, may the step name the root
		// itself.
		if (i == 0 && step.matches(current)) {
		  continue;
		}
		return null;
	  }
	  // Of several matches the first is followed.
	  current = found.get(0);
	}
	return createPart(current);
  }

  public XMLData getDocumentPart(XMLDataPathElement pathElement) {
	return getDocumentPart(pathElement, true);
  }

  public XMLData getDocumentPart(XMLDataPathElement pathElement, boolean deep) {
	final List<Element> found = pathElement.getElements(root_, deep);
	if (found.isEmpty()) {
	  // As with a path, the root itself answers when nothing below it does.
	  return pathElement.matches(root_) ? createPart(root_) : null;
	}
	return createPart(found.get(0));
  }

  /**
   * Data on the given element of this document.
   */
  public XMLData getDocumentPart(Element element) {
	return null == element ? null : createPart(element);
  }

  public List<XMLData> getDocumentParts(XMLDataPathElement pathElement, boolean deep) {
	final List<XMLData> result = new ArrayList<XMLData>();
	for (Element e : pathElement.getElements(root_, deep)) {
	  result.add(createPart(e));
	}
	return result;
  }

  /**
   * The child elements of the root.
   */
  public XMLData[] getDocumentParts() {
	final List<XMLData> list = getChildElementsAsArrayList();
	return list.toArray(new XMLData[list.size()]);
  }

  /**
   * The elements with the tag below the root at any depth, in document order.
   */
  public ISizedIterator<XMLData> getDocumentPartsByTagName(String tagName) {
	return getDocumentPartsByTagName(tagName, true);
  }

  public ISizedIterator<XMLData> getDocumentPartsByTagName(String tagName, boolean deep) {
	return getDocumentPartsByTagName(tagName, deep, false);
  }

  /**
   * The elements with the tag among the root's descendants (deep) or children; with includeSelf
   * the root itself comes first when it has the tag.
   */
  public ISizedIterator<XMLData> getDocumentPartsByTagName(String tagName, boolean deep, boolean includeSelf) {
	final List<XMLData> result = new ArrayList<XMLData>();
	// The root is given as this data itself, not as a new part.
	if (includeSelf && tagName.equals(root_.getTagName())) {
	  result.add(this);
	}
	result.addAll(getDocumentParts(new XMLDataPathElement(tagName), deep));
	return new SizedIterator<XMLData>(result);
  }

  /**
   * As {@link #getDocumentPartsByTagName(String)}, with the matching elements of the resources
   * that {@code <Include resource="..."/>} elements name put in the place of those elements.
   */
  public ISizedIterator<XMLData> getDocumentPartsByTagNameWithIncludes(String tagName) {
	return getDocumentPartsByTagNameWithIncludes(tagName, true);
  }

  public ISizedIterator<XMLData> getDocumentPartsByTagNameWithIncludes(String tagName, boolean deep) {
	final List<XMLData> result = new ArrayList<XMLData>();
	collectWithIncludes(root_, tagName, deep, result);
	return new SizedIterator<XMLData>(result);
  }

  private void collectWithIncludes(Element parent, String tagName, boolean deep, List<XMLData> result) {
	for (Node n = parent.getFirstChild(); null != n; n = n.getNextSibling()) {
	  if (Node.ELEMENT_NODE != n.getNodeType()) {
		continue;
	  }
	  final Element e = (Element) n;
	  if (tagName.equals(e.getTagName())) {
		// A matching element is not searched further, so matches nested inside a match are not
		// collected.
		result.add(createPart(e));
	  } else if (INCLUDE_TAG.equals(e.getTagName()) && e.hasAttribute(INCLUDE_RESOURCE_ATTR)) {
		for (XMLData included : resolveInclude(e.getAttribute(INCLUDE_RESOURCE_ATTR))) {
		  if (tagName.equals(included.getName())) {
			result.add(included);
		  }
		  // Include elements inside the included resource are not followed.
		  result.addAll(included.getDocumentParts(new XMLDataPathElement(tagName), deep));
		}
		continue;
	  }
	  if (deep) {
		collectWithIncludes(e, tagName, deep, result);
	  }
	}
  }

  private XMLData[] resolveInclude(String resource) {
	// The resource is read again on every call; text starting with '<' is parsed as XML, and a
	// resource that cannot be read is logged and gives no items.
	final XMLData included = new XMLData(resource);
	return included.isDummyRoot() ? new XMLData[0] : new XMLData[] { included };
  }

  /**
   * The child elements of the root with the tag.
   */
  public XMLData[] getChildrenByTagName(String tagName) {
	final List<XMLData> list = getDocumentParts(new XMLDataPathElement(tagName), false);
	return list.toArray(new XMLData[list.size()]);
  }

  public ISizedIterator<XMLData> getChildElements() {
	return new SizedIterator<XMLData>(getChildElementsAsArrayList());
  }

  public ArrayList<XMLData> getChildElementsAsArrayList() {
	final ArrayList<XMLData> result = new ArrayList<XMLData>();
	for (Node n = root_.getFirstChild(); null != n; n = n.getNextSibling()) {
	  if (Node.ELEMENT_NODE == n.getNodeType()) {
		result.add(createPart((Element) n));
	  }
	}
	return result;
  }

  /**
   * All child nodes of the root: elements, text, comments.
   */
  public Node[] getChildNodesArray() {
	final NodeList nodes = root_.getChildNodes();
	final Node[] result = new Node[nodes.getLength()];
	for (int i = 0; i < result.length; ++i) {
	  result[i] = nodes.item(i);
	}
	return result;
  }

  /**
   * The number of child elements of the root.
   */
  public int getChildNodesCount() {
	int count = 0;
	for (Node n = root_.getFirstChild(); null != n; n = n.getNextSibling()) {
	  if (Node.ELEMENT_NODE == n.getNodeType()) {
		++count;
	  }
	}
	return count;
  }

  /**
   * The text of the index-th CDATA section of the root, or null.
   */
  public String getCDATAElement(int index) {
	int i = 0;
	for (Node n = root_.getFirstChild(); null != n; n = n.getNextSibling()) {
	  // Only CDATA sections are counted: index 0 is the first, whatever text or elements come
	  // before it.
	  if (Node.CDATA_SECTION_NODE == n.getNodeType() && i++ == index) {
		return n.getNodeValue();
	  }
	}
	return null;
  }

  /**
   * The text the root holds, or null when it holds none.
   */
  public String getTextValueOfNode() {
	final StringBuilder sb = new StringBuilder();
	boolean found = false;
	for (Node n = root_.getFirstChild(); null != n; n = n.getNextSibling()) {
	  // Text and CDATA are joined in order, whitespace included.
	  if (Node.TEXT_NODE == n.getNodeType() || Node.CDATA_SECTION_NODE == n.getNodeType()) {
		sb.append(n.getNodeValue());
		found = true;
	  }
	}
	return found ? sb.toString() : null;
  }

  /**
   * Replaces the text of the root with the given text.
   */
  public void setNodeValue(String value) {
	XMLDataUtil.setNodeValue(root_, value);
  }

  //---------------------------------------------------------------------------
  //  Changes
  //---------------------------------------------------------------------------

  /**
   * A new element of this document, not yet placed in it.
   */
  public Element createNewElement(String tagName) {
	return root_.getOwnerDocument().createElement(tagName);
  }

  public CDATASection createCDataSection(String text) {
	return root_.getOwnerDocument().createCDATASection(text);
  }

  public void appendComment(String comment) {
	root_.appendChild(root_.getOwnerDocument().createComment(comment));
  }

  /**
   * Appends a copy of the other data's root to the root (or the data's own root when it is an
   * element of this document not yet placed).
   */
  public void addData(XMLData data) {
	final Element element = data.getDocumentRoot();
	// An unplaced element of this document, such as one from createNewElement filled through its
	// own XMLData, is moved in as it is; anything else is copied, so the source stays where it
	// was.
	if (element.getOwnerDocument() == root_.getOwnerDocument() && element != root_.getOwnerDocument().getDocumentElement()
		&& null == element.getParentNode()) {
	  root_.appendChild(element);
	} else {
	  root_.appendChild(importElement(element));
	}
	if (isDummyRoot()) {
	  // Once something is added, the data no longer counts as empty.
	  root_.setUserData(DUMMY_ROOT_TAG, null, null);
	}
  }

  /**
   * Appends copies of the other data's child nodes and attributes to this data.
   */
  public void copyData(XMLData data) {
	copyAttributes(data);
	for (Node n = data.getDocumentRoot().getFirstChild(); null != n; n = n.getNextSibling()) {
	  root_.appendChild(root_.getOwnerDocument().importNode(n, true));
	}
  }

  /**
   * Removes the child elements of the root with the tag.
   */
  public void removeChildNode(String tagName) {
	removeChildNode(tagName, null);
  }

  /**
   * Removes the child elements of the root with the tag and all the given attribute values.
   */
  public void removeChildNode(String tagName, Map<?, ?> attributes) {
	// With null or empty attributes every child with the tag is removed; otherwise every given
	// value must match as text.
	final List<Element> toRemove = new ArrayList<Element>();
	for (Element e : new XMLDataPathElement(tagName).getElements(root_, false)) {
	  boolean match = true;
	  if (null != attributes) {
		for (Map.Entry<?, ?> entry : attributes.entrySet()) {
		  final String name = String.valueOf(entry.getKey());
		  if (!e.hasAttribute(name) || !e.getAttribute(name).equals(String.valueOf(entry.getValue()))) {
			match = false;
			break;
		  }
		}
	  }
	  if (match) {
		toRemove.add(e);
	  }
	}
	for (Element e : toRemove) {
	  root_.removeChild(e);
	}
  }

  /**
   * Applies the instructions of the request to this data.
   */
  public void changeData(XMLDataChangeRequest request) {
	request.applyTo(this);
  }

  /**
   * Replaces the attributes and content of the root with those of the given data.
   */
  public void changeData(XMLData data) {
	replaceContent(root_, data.getDocumentRoot());
  }

  void replaceContent(Element target, Element source) {
	while (target.getAttributes().getLength() > 0) {
	  // Index 0 each time, since the map shrinks as attributes are removed.
	  target.removeAttributeNode((Attr) target.getAttributes().item(0));
	}
	while (null != target.getFirstChild()) {
	  target.removeChild(target.getFirstChild());
	}
	// Copied into the target's document first, so its children can then be moved over one by one.
	final Element copy = (Element) target.getOwnerDocument().importNode(source, true);
	for (AttrsIterator it = new AttrsIterator(copy); it.hasNext();) {
	  final Attr a = it.next();
	  if (null != a) {
		// Every attribute was removed above, so each gets the next position in the order the
		// iterator gives.
		setAttributeValueImpl(target, a.getName(), a.getValue());
	  }
	}
	while (null != copy.getFirstChild()) {
	  target.appendChild(copy.getFirstChild());
	}
  }

  private Element importElement(Element element) {
	final Element copy = (Element) root_.getOwnerDocument().importNode(element, true);
	copyAttrIndexes(element, copy);
	return copy;
  }

  /**
   * Carries the attribute order over to a copy of the element tree (DOM copies drop user data).
   */
  static void copyAttrIndexes(Element from, Element to) {
	final NamedNodeMap attrs = from.getAttributes();
	for (int i = 0; i < attrs.getLength(); ++i) {
	  final Integer index = AttrIndexUserData.Instance_.get(attrs.item(i));
	  final Attr copy = to.getAttributeNode(attrs.item(i).getNodeName());
	  if (null != copy) {
		if (null != index) {
		  AttrIndexUserData.Instance_.set(copy, index.intValue());
		}
		// The defaulted mark is carried as well, or cleared when the source has none.
		copy.setUserData(DEFAULTED_ATTR_KEY, attrs.item(i).getUserData(DEFAULTED_ATTR_KEY), null);
	  }
	}
	Node f = from.getFirstChild(), t = to.getFirstChild();
	// Walks both child lists side by side, which needs the copy to have the same children in the
	// same order, as a deep import gives.
	for (; null != f && null != t; f = f.getNextSibling(), t = t.getNextSibling()) {
	  if (Node.ELEMENT_NODE == f.getNodeType()) {
		copyAttrIndexes((Element) f, (Element) t);
	  }
	}
  }

  //---------------------------------------------------------------------------
  //  Comparison and copies
  //---------------------------------------------------------------------------

  /**
   * Whether both hold the same elements, attributes (in any order) and text.
   */
  public boolean equalsDocument(XMLData other) {
	return null != other && equalNodes(root_, other.root_);
  }

  private static boolean equalNodes(Node a, Node b) {
	if (a.getNodeType() != b.getNodeType() || !a.getNodeName().equals(b.getNodeName())) {
	  return false;
	}
	if (Node.ELEMENT_NODE != a.getNodeType()) {
	  // Non-element nodes compare by value; String.valueOf lets two null values match.
	  return String.valueOf(a.getNodeValue()).equals(String.valueOf(b.getNodeValue()));
	}
	final NamedNodeMap aa = a.getAttributes(), ba = b.getAttributes();
	// Same count and the same value for each name, so attribute order does not matter.
	if (aa.getLength() != ba.getLength()) {
	  return false;
	}
	for (int i = 0; i < aa.getLength(); ++i) {
	  final Node other = ba.getNamedItem(aa.item(i).getNodeName());
	  if (null == other || !other.getNodeValue().equals(aa.item(i).getNodeValue())) {
		return false;
	  }
	}
	final List<Node> ac = significantChildren(a), bc = significantChildren(b);
	if (ac.size() != bc.size()) {
	  return false;
	}
	for (int i = 0; i < ac.size(); ++i) {
	  if (!equalNodes(ac.get(i), bc.get(i))) {
		return false;
	  }
	}
	return true;
  }

  private static List<Node> significantChildren(Node node) {
	final List<Node> result = new ArrayList<Node>();
	for (Node n = node.getFirstChild(); null != n; n = n.getNextSibling()) {
	  if (Node.COMMENT_NODE == n.getNodeType()
		  || (Node.TEXT_NODE == n.getNodeType() && n.getNodeValue().trim().length() == 0)) {
		continue;
	  }
	  result.add(n);
	}
	return result;
  }

  /**
   * A deep copy in a document of its own.
   */
  @Override
  public XMLData clone() {
	// A new document through the copy constructor: the copy has no default data and shares no
	// nodes.
	return new XMLData(this);
  }

  /**
   * A copy whose document names the given DTD.
   */
  public XMLData cloneUsingCustomSystemDtdID(String systemDtdId) {
	final XMLData copy = clone();
	copy.systemDtdId_ = systemDtdId;
	return copy;
  }

  private void copyFrom(XMLData other) {
	final Document doc = newDocument();
	final Element copy = (Element) doc.importNode(other.getDocumentRoot(), true);
	// The import drops user data, so positions and defaulted marks are copied by hand.
	copyAttrIndexes(other.getDocumentRoot(), copy);
	doc.appendChild(copy);
	root_ = copy;
	if (other.isDummyRoot()) {
	  // The dummy marker is user data too and would be lost with the import.
	  root_.setUserData(DUMMY_ROOT_TAG, Boolean.TRUE, null);
	}
	systemDtdId_ = other.getSystemDtdID();
	// Kept so that save() on the copy writes to the resource the original was read from.
	loadedResourcePath_ = other.loadedResourcePath_;
	resolveVariables_ = other.resolveVariables_;
  }

  //---------------------------------------------------------------------------
  //  Text
  //---------------------------------------------------------------------------

  /**
   * The text of the data with the XML declaration, indented; what is saved.
   */
  public String stringValue() {
	return stringValue(true, true);
  }

  /**
   * The indented text of the data, with or without the XML declaration (and DOCTYPE).
   */
  public String stringValue(boolean withHeader) {
	return stringValue(true, withHeader);
  }

  /**
   * The text of the data: indented, or kept as read; with or without the XML declaration.
   */
  public String stringValue(boolean indent, boolean withHeader) {
	return stringValue(indent ? FORMAT_SMART : FORMAT_KEEP, withHeader, DEFAULT_INDENT);
  }

  public String stringValue(int format) {
	return stringValue(format, false, -1);
  }

  public String stringValue(int format, int indent) {
	return stringValue(format, false, indent);
  }

  public String stringValue(int format, boolean withHeader) {
	return stringValue(format, withHeader, -1);
  }

  /**
   * The text of the data.
   *
   * @param format {@link #FORMAT_KEEP} keeps the text as read, {@link #FORMAT_ONE_LINE} puts it
   *          all on one line, {@link #FORMAT_MULTI_LINE} puts each element and each attribute on
   *          a line of its own, {@link #FORMAT_SMART} each element
   * @param withHeader whether the XML declaration (and the DOCTYPE, if any) come first
   * @param indent spaces per level; a negative value takes the default
   */
  public String stringValue(int format, boolean withHeader, int indent) {
	final StringBuilder sb = new StringBuilder();
	if (withHeader) {
	  // UTF-8 matches getDirectoryValue, which encodes the text in UTF-8.
	  sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	  sb.append(FORMAT_ONE_LINE == format ? "" : "\n");
	  final String dtd = getSystemDtdID();
	  final String subset = getInternalSubset();
	  // The DOCTYPE is written only for the document element, never for a part.
	  if ((null != dtd || null != subset) && root_ == root_.getOwnerDocument().getDocumentElement()) {
		sb.append("<!DOCTYPE ").append(root_.getTagName());
		sb.append(null == dtd ? "" : " SYSTEM \"" + dtd + "\"").append(null == subset ? "" : " [\n" + subset + "]").append('>');
		sb.append(FORMAT_ONE_LINE == format ? "" : "\n");
	  }
	}
	new XMLWriter(sb, format, indent < 0 ? DEFAULT_INDENT : indent).writeNode(root_, 0);
	// A closing newline is added only for the line-based formats.
	if (FORMAT_KEEP != format && FORMAT_ONE_LINE != format) {
	  sb.append('\n');
	}
	return sb.toString();
  }

  /**
   * The declarations written inside the DOCTYPE, or null when there are none.
   */
  protected String getInternalSubset() {
	// None here; subclasses may supply declarations to write.
	return null;
  }

  @Override
  public String toString() {
	// One line, without declaration, indent 0.
	return stringValue(FORMAT_ONE_LINE, false, 0);
  }

  public byte[] getDirectoryValue() {
	return stringValue().getBytes(StandardCharsets.UTF_8);
  }

  public void saveToFile(String fileName) throws IOException {
	final OutputStream out = new FileOutputStream(fileName);
	try {
	  out.write(getDirectoryValue());
	} finally {
	  out.close();
	}
  }

  public void saveToDirectory(String resourceName) throws DirectoryException {
	SimpleDirectoryAccess.storeResource(resourceName, this);
  }

  /**
   * Saves the data to the resource it was read from; a failure is logged.
   */
  public void save() {
	if (null == loadedResourcePath_) {
	  throw new IllegalStateException("The XML data was not read from a resource");
	}
	save(loadedResourcePath_);
  }

  /**
   * Saves the data to the given resource; a failure is logged.
   */
  public void save(String resourceName) {
	try {
	  ResourceLoader.save(resourceName, getDirectoryValue());
	} catch (ResourceLoaderException e) {
	  GlobalSystem.getLogFacility().error().write("Cannot save XML data to " + resourceName + ": " + e.getMessage());
	}
  }

  //---------------------------------------------------------------------------
  //  Serialization: the data travels as its text
  //---------------------------------------------------------------------------

  private void writeObject(ObjectOutputStream out) throws IOException {
	// The dummy flag goes first because its marker is user data and not part of the text;
	// readObject must read the fields in this same order.
	out.writeBoolean(isDummyRoot());
	out.writeBoolean(resolveVariables_);
	out.writeObject(loadedResourcePath_);
	// Written as read, with declaration and DOCTYPE, so whitespace and the DTD reference survive;
	// default data is not sent.
	out.writeObject(stringValue(FORMAT_KEEP, true, 0));
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	final boolean dummy = in.readBoolean();
	resolveVariables_ = in.readBoolean();
	loadedResourcePath_ = (String) in.readObject();
	final String text = (String) in.readObject();
	if (dummy) {
	  setDummyRoot();
	} else {
	  try {
		final InputSource source = new InputSource(new StringReader(text));
		if (null != loadedResourcePath_) {
		  // The original location lets a relative DTD reference resolve as it did when read.
		  source.setSystemId(toSystemId(loadedResourcePath_));
		}
		parse(source, null, false);
	  } catch (XMLBadDataException e) {
		throw new IOException(e.getMessage(), e);
	  }
	}
  }

  //---------------------------------------------------------------------------
  //  Reading
  //---------------------------------------------------------------------------

  private void loadResource(String resourceName, ErrorHandler errorHandler, boolean validate)
	  throws ResourceLoaderException, XMLBadDataException {
	final InputSource source = new InputSource(new ByteArrayInputStream(ResourceLoader.load(resourceName)));
	// The system id lets relative DTD references resolve against the resource's location.
	source.setSystemId(toSystemId(resourceName));
	parse(source, errorHandler, validate);
	// Set only after a successful parse.
	loadedResourcePath_ = resourceName;
  }

  private static String toSystemId(String resourceName) {
	// URLs are kept; a plain path becomes a file: URI of its absolute path, so "conf/a.xml" is
	// taken relative to the working directory.
	if (resourceName.indexOf("://") > 0 || resourceName.startsWith("file:")) {
	  return resourceName;
	}
	return new java.io.File(resourceName).toURI().toString();
  }

  /**
   * Parses the source with SAX into a new document, keeping attribute order, comments and CDATA.
   */
  protected void parse(InputSource source, ErrorHandler errorHandler, boolean validate) throws XMLBadDataException {
	// A new document each time; root_ changes only after a successful parse, so a failed one
	// leaves the data as it was.
	final Document doc = newDocument();
	final DomBuilder builder = new DomBuilder(doc);
	try {
	  final SAXParserFactory factory = XMLImplemenation.createSAXParserFactory();
	  // Without namespaces, a prefixed name such as "x:a" is kept whole as the tag.
	  factory.setNamespaceAware(false);
	  factory.setValidating(validate);
	  final SAXParser parser = factory.newSAXParser();
	  final LexicalHandler lexicalHandler = createLexicalHandler(builder);
	  // The lexical handler reports comments, CDATA and the DTD start, which are kept in the
	  // document.
	  parser.setProperty("http://xml.org/sax/properties/lexical-handler", lexicalHandler);
	  parser.setProperty("http://xml.org/sax/properties/declaration-handler", createDeclHandler(builder));
	  final org.xml.sax.XMLReader reader = parser.getXMLReader();
	  reader.setContentHandler(builder);
	  reader.setDTDHandler(builder);
	  reader.setErrorHandler(null == errorHandler ? new XMLFatalErrorHandler()
		  : new ErrorHandlerMultiplexor(errorHandler, new XMLFatalErrorHandler()));
	  reader.setEntityResolver(new EntityResolverCachingProxy(createEntityResolver()));
	  reader.parse(source);
	} catch (SAXException e) {
	  throw new XMLBadDataException("Cannot parse XML data" + (null != source.getSystemId() ? " of " + source.getSystemId() : "")
		  + ": " + e.getMessage(), e);
	} catch (IOException e) {
	  throw new XMLBadDataException(e);
	} catch (ParserConfigurationException e) {
	  throw new XMLBadDataException(e);
	}
	// A parse can finish without an element, for example on empty input.
	if (null == doc.getDocumentElement()) {
	  throw new XMLBadDataException("No root element");
	}
	root_ = doc.getDocumentElement();
	systemDtdId_ = builder.systemId;
	parsed(builder);
  }

  /**
   * The lexical handler the parse reports to; subclasses may add their own beside the builder.
   */
  protected LexicalHandler createLexicalHandler(LexicalHandler builderHandler) {
	return builderHandler;
  }

  /**
   * The handler the parse reports DTD declarations to.
   */
  protected DeclHandler createDeclHandler(DefaultHandler2 builder) {
	return builder;
  }

  /**
   * Called after a parse with the handler that built the document.
   */
  protected void parsed(DefaultHandler2 builder) {
  }

  /**
   * Resolves external entities (DTDs) through the resource loader, relative to the document.
   */
  protected EntityResolver createEntityResolver() {
	return new EntityResolver() {
	  public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		if (null == systemId) {
		  return null;
		}
		try {
		  // A file: URL the loader does not know is tried once more by its path: "file:/etc/a.dtd"
		  // becomes "/etc/a.dtd".
		  final String path = systemId.startsWith("file:") && !ResourceLoader.doesResourceExist(systemId) ? new java.net.URI(systemId).getPath() : systemId;
		  if (ResourceLoader.doesResourceExist(path)) {
			final InputSource res = new InputSource(new ByteArrayInputStream(ResourceLoader.load(path)));
			res.setSystemId(systemId);
			return res;
		  }
		} catch (Exception e) {
		  // not a resource the loader knows: the parser reads it itself
		}
		// Null lets the parser open the system id itself.
		return null;
	  }
	};
  }

  /**
   * Builds a DOM document from SAX events. Attributes get their position as user data; the ones
   * a DTD supplied are marked as defaulted.
   */
  protected static class DomBuilder extends DefaultHandler2 {
	DomBuilder(Document doc) {
	  this.doc = doc;
	  current = doc;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
	  final Element e = doc.createElement(qName);
	  for (int i = 0; i < attributes.getLength(); ++i) {
		e.setAttribute(attributes.getQName(i), attributes.getValue(i));
		final Attr a = e.getAttributeNode(attributes.getQName(i));
		// The position is the attribute's place in the start tag, so writing keeps the original
		// order.
		AttrIndexUserData.Instance_.set(a, i);
		// An attribute the document did not specify came from a DTD default.
		if (attributes instanceof Attributes2 && !((Attributes2) attributes).isSpecified(i)) {
		  a.setUserData(DEFAULTED_ATTR_KEY, Boolean.TRUE, null);
		}
	  }
	  // Starts at the document, so the first element becomes the document element.
	  current.appendChild(e);
	  current = e;
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
	  current = current.getParentNode();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
	  // Text outside the root is dropped; a DOM document cannot hold it.
	  if (current == doc) {
		return;
	  }
	  if (inCData) {
		cdata.append(ch, start, length);
	  } else {
		final Node last = current.getLastChild();
		// SAX may deliver one text in several pieces; they are joined into a single node.
		if (null != last && Node.TEXT_NODE == last.getNodeType()) {
		  ((org.w3c.dom.Text) last).appendData(new String(ch, start, length));
		} else {
		  current.appendChild(doc.createTextNode(new String(ch, start, length)));
		}
	  }
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {
	  // Kept as text so that FORMAT_KEEP writes the whitespace back.
	  characters(ch, start, length);
	}

	@Override
	public void processingInstruction(String target, String data) {
	  // Processing instructions outside the root are dropped.
	  if (current != doc) {
		current.appendChild(doc.createProcessingInstruction(target, data));
	  }
	}

	@Override
	public void startCDATA() {
	  inCData = true;
	  // Emptied for each section, since the buffer is reused.
	  cdata.setLength(0);
	}

	@Override
	public void endCDATA() {
	  inCData = false;
	  // The text gathered by characters() while inside the section becomes one CDATA node.
	  current.appendChild(doc.createCDATASection(cdata.toString()));
	}

	@Override
	public void comment(char[] ch, int start, int length) {
	  // Comments inside the DTD or outside the root are dropped.
	  if (!inDtd && current != doc) {
		current.appendChild(doc.createComment(new String(ch, start, length)));
	  }
	}

	@Override
	public void startDTD(String name, String publicId, String systemId) {
	  inDtd = true;
	  this.systemId = systemId;
	}

	@Override
	public void endDTD() {
	  inDtd = false;
	}

	final Document doc;
	Node current;
	boolean inCData, inDtd;
	final StringBuilder cdata = new StringBuilder();
	String systemId;
  }

  //---------------------------------------------------------------------------
  //  Helpers
  //---------------------------------------------------------------------------

  static Document newDocument() {
	try {
	  return XMLImplemenation.createDocumentBuilderFactory().newDocumentBuilder().newDocument();
	} catch (ParserConfigurationException e) {
	  throw new IllegalStateException(e);
	}
  }

  private void setDummyRoot() {
	final Document doc = newDocument();
	root_ = doc.createElement(DUMMY_ROOT_TAG);
	// The marker sets this element apart from a read element with the same tag.
	root_.setUserData(DUMMY_ROOT_TAG, Boolean.TRUE, null);
	doc.appendChild(root_);
  }

  private static boolean isXmlText(String s) {
	// Null is never text, so it is passed on as a resource name.
	return null != s && s.trim().startsWith("<");
  }

  private XMLData createPart(Element element) {
	final XMLData part = new XMLData(false);
	// The part shares this document's element, so changes through it show in the whole; it carries
	// the settings but not the default data.
	part.root_ = element;
	part.resolveVariables_ = resolveVariables_;
	part.loadedResourcePath_ = loadedResourcePath_;
	part.systemDtdId_ = systemDtdId_;
	return part;
  }

  private String findAttribute(String name) {
	final Attr attr = root_.getAttributeNode(name);
	if (null != attr) {
	  return attr.getValue();
	}
	// Searched through the whole chain of default data, nearest first.
	return null == defaultData_ ? null : defaultData_.findAttribute(name);
  }

  private String requireAttribute(String name) {
	final String value = findAttribute(name);
	if (null == value) {
	  throw createXMLNoSuchAttributeException(name);
	}
	return value;
  }

  private String substitute(String value) {
	if (null == value || !resolveVariables_) {
	  return value;
	}
	try {
	  return UtilityFunctions.substituteEnvironmentVariables(value);
	} catch (java.text.ParseException e) {
	  // A value whose variables cannot be replaced is given unchanged after a warning.
	  GlobalSystem.getLogFacility().warning().write("Cannot resolve the variables of '" + value + "': " + e.getMessage());
	  return value;
	}
  }

  private static boolean toBoolean(String value) {
	final String v = value.trim();
	// Only "true", "yes", "y" in any case and "1" are true; anything else, "on" included, is false
	// without error.
	return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("y") || v.equals("1");
  }

  private int toInt(String name, String value) {
	try {
	  // Surrounding whitespace is allowed; out of range, such as "2147483648", fails like any
	  // non-number and names the attribute.
	  return Integer.parseInt(value.trim());
	} catch (NumberFormatException e) {
	  throw badValue(name, value, e);
	}
  }

  private long toLong(String name, String value) {
	try {
	  return Long.parseLong(value.trim());
	} catch (NumberFormatException e) {
	  throw badValue(name, value, e);
	}
  }

  private double toDouble(String name, String value) {
	try {
	  return Double.parseDouble(value.trim());
	} catch (NumberFormatException e) {
	  throw badValue(name, value, e);
	}
  }

  private NumberFormatException badValue(String name, String value, NumberFormatException e) {
	final NumberFormatException res = new NumberFormatException("Attribute '" + name + "' of <" + getName()
		+ "> has a value that is not a number: '" + value + "'");
	res.initCause(e);
	return res;
  }

  /**
   * An iterator over a list that knows the list's size.
   */
  static class SizedIterator<T> implements ISizedIterator<T> {
	SizedIterator(List<T> list) {
	  this.list = list;
	  this.it = list.iterator();
	}

	public boolean hasNext() {
	  return it.hasNext();
	}

	public T next() {
	  return it.next();
	}

	public void remove() {
	  throw new UnsupportedOperationException();
	}

	public int size() {
	  // Always the full list size, however far the iteration has gone.
	  return list.size();
	}

	private final List<T> list;
	private final Iterator<T> it;
  }

  /**
   * Writes a node tree as XML text in one of the formats of {@link XMLData#stringValue(int, boolean, int)}.
   */
  static class XMLWriter {
	XMLWriter(StringBuilder out, int format, int indent) {
	  this.out = out;
	  this.format = format;
	  this.indent = indent;
	}

	void writeNode(Node node, int level) {
	  switch (node.getNodeType()) {
	  case Node.ELEMENT_NODE:
		writeElement((Element) node, level);
		break;
	  case Node.TEXT_NODE:
		out.append(XMLDataUtil.replaceWithEscaping(node.getNodeValue()));
		break;
	  case Node.CDATA_SECTION_NODE:
		out.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
		break;
	  case Node.COMMENT_NODE:
		out.append("<!--").append(node.getNodeValue()).append("-->");
		break;
	  case Node.PROCESSING_INSTRUCTION_NODE:
		out.append("<?").append(node.getNodeName()).append(' ').append(node.getNodeValue()).append("?>");
		break;
	  case Node.DOCUMENT_NODE:
		writeNode(((Document) node).getDocumentElement(), level);
		break;
	  default:
		break;
	  }
	}

	private void writeElement(Element e, int level) {
	  out.append('<').append(e.getTagName());
	  for (AttrsIterator it = new AttrsIterator(e); it.hasNext();) {
		final Attr a = it.next();
		// DTD-supplied attributes are not written, so reading the text back gives them from the
		// DTD again.
		if (null == a || null != a.getUserData(DEFAULTED_ATTR_KEY)) {
		  continue;
		}
		if (FORMAT_MULTI_LINE == format) {
		  // FORMAT_MULTI_LINE puts each attribute on its own line, one level deeper than the tag.
		  newLine(level + 1);
		} else {
		  out.append(' ');
		}
		out.append(a.getName()).append("=\"").append(XMLDataUtil.escapeAttribute(a.getValue())).append('"');
	  }
	  final List<Node> children = new ArrayList<Node>();
	  boolean hasElements = false;
	  for (Node n = e.getFirstChild(); null != n; n = n.getNextSibling()) {
		// Outside FORMAT_KEEP, whitespace-only text is dropped only when the element has more than
		// one child, so "<a> </a>" keeps its space.
		if (FORMAT_KEEP != format && Node.TEXT_NODE == n.getNodeType() && n.getNodeValue().trim().length() == 0
			&& null != e.getFirstChild().getNextSibling()) {
		  continue;
		}
		// Comments count like elements for the layout.
		hasElements |= Node.ELEMENT_NODE == n.getNodeType() || Node.COMMENT_NODE == n.getNodeType();
		children.add(n);
	  }
	  if (children.isEmpty()) {
		// No children left: "<a></a>" is written as "<a/>".
		out.append("/>");
		return;
	  }
	  out.append('>');
	  // Only elements holding elements or comments are laid out over lines; "<a>x</a>" stays on
	  // one line.
	  final boolean layout = hasElements && FORMAT_KEEP != format && FORMAT_ONE_LINE != format;
	  for (Node n : children) {
		if (layout) {
		  newLine(level + 1);
		}
		writeNode(n, level + 1);
	  }
	  if (layout) {
		newLine(level);
	  }
	  out.append("</").append(e.getTagName()).append('>');
	}

	private void newLine(int level) {
	  out.append('\n');
	  // level times indent spaces: level 2 at indent 2 gives 4.
	  for (int i = level * indent; i > 0; --i) {
		out.append(' ');
	  }
	}

	private final StringBuilder out;
	private final int format;
	private final int indent;
  }

  private transient Element root_;
  private transient XMLData defaultData_;
  private String loadedResourcePath_;
  private String systemDtdId_;
  private boolean resolveVariables_ = true;
}
