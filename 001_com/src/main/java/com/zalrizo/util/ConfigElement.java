package com.zalrizo.util;

import com.zalrizo.util.configelement.OrderManager;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A configuration tree node: an identifier, ordered attribute names, a property map and child
 * elements, plus XML comments kept so they survive a load and save round trip.
 */
public class ConfigElement implements Cloneable {
	public static String STORE_DEFAULT_VALUES_PROPERTY = "storeAllEngineDefaultValues";

	protected ArrayList<ConfigElement> subElementList_ = new ArrayList<>();

	/**
	 * Holds property keys in the order they were first set; saveAttributes writes attributes in
	 * this order and equalsAttr compares by it, so it must stay in step with propertiesMap_.
	 */
	protected ArrayList<String> attributeList_ = new ArrayList<>();

	protected HashMap<String, Object> propertiesMap_ = new HashMap<>();

	protected Object id_ = null;

	protected String elementName_;

	protected boolean childrenOrderMatters_ = false;

	/**
	 * Comments that came directly before this element in its parent's XML; the parent writes them
	 * just ahead of this element.
	 */
	protected List<String> headingComments_ = new ArrayList<>();

	/**
	 * Comments found after the last child element, written back at the end of this element's
	 * content.
	 */
	protected List<String> innerOwnerlessComments_ = new ArrayList<>();

	/**
	 * ConfigElement constructor, creates new ConfigElement object with the specified
	 * id and name.
	 * 
	 * @param id   the element identifier
	 * @param name the element name, may be null
	 */
	protected ConfigElement(Object id, String name) {
		id_ = id;
		elementName_ = name;
	}

	public void clearProp(String key) {
		propertiesMap_.remove(key);
		attributeList_.remove(key);
	}

	public void clearAllProps() {
		propertiesMap_.clear();
		attributeList_.clear();
	}

	/**
	 * Sets a property.
	 */
	public ConfigElement setPropValue(String key, Object value) {
		propertiesMap_.put(key, value);
		if (!attributeList_.contains(key)) {
			attributeList_.add(key);
		}
		return this;
	}

	public void setIdentifier(Object id) {
		id_ = id;
	}

	public void setName(String name) {
		elementName_ = name;
	}

	/**
	 * Sets a String property.
	 */
	public void setPropStringValue(String key, String value) {
		setPropValue(key, value);
	}

	/**
	 * Sets a String property. If the value is equal to the default value and the
	 * STORE_DEFAULT_VALUES_PROPERTY system property is false, the property is
	 * cleared instead.
	 */
	public void setPropStringValueIfNotEqualToDefault(String key, String value, String defaultValue) {
		// Stores the value when defaults are forced by the system property, when a null value
		// differs from a non-null default, or when a non-null value differs from the default; a
		// null value with a null default clears the key.
		if ((Boolean.getBoolean(STORE_DEFAULT_VALUES_PROPERTY)) || ((value == null) && (defaultValue != null))
				|| ((value != null) && (!value.equals(defaultValue)))) {
			setPropStringValue(key, value);
		} else {
			clearProp(key);
		}
	}

	/**
	 * Sets a long property.
	 */
	public void setPropLongValue(String key, long value) {
		setPropValue(key, new Long(value));
	}

	/**
	 * Sets a long property. If the value is equal to the default value and the
	 * STORE_DEFAULT_VALUES_PROPERTY system property is false, the property is
	 * cleared instead.
	 */
	public void setPropLongValueIfNotEqualToDefault(String key, long value, long defaultValue) {
		if ((Boolean.getBoolean(STORE_DEFAULT_VALUES_PROPERTY)) || (value != defaultValue)) {
			setPropLongValue(key, value);
		} else {
			clearProp(key);
		}
	}

	/**
	 * Sets a boolean property.
	 */
	public void setPropBooleanValue(String key, boolean value) {
		setPropValue(key, new Boolean(value));
	}

	/**
	 * Sets a boolean property. If the value is equal to the default value and the
	 * STORE_DEFAULT_VALUES_PROPERTY system property is false, the property is
	 * cleared instead.
	 */
	public void setPropBooleanValueIfNotEqualToDefault(String key, boolean value, boolean defaultValue) {
		if (Boolean.getBoolean(STORE_DEFAULT_VALUES_PROPERTY) || value != defaultValue) {
			setPropBooleanValue(key, value);
		} else {
			clearProp(key);
		}
	}

	public void setChildrenOrderMattersInEquals(boolean matters, boolean recursive) {
		childrenOrderMatters_ = matters;
		if (recursive) {
			subElementList_.forEach(el -> el.setChildrenOrderMattersInEquals(matters, true));
		}
	}

	private void loadFromXml(XMLData data) {
		if (data == null) {
			return;
		}
		loadAttributes(data);
		// Comments build up until the next element takes them as heading comments, so a comment
		// stays attached to the element that follows it.
		Node subs[] = data.getChildNodesArray();
		// handles comments (including after last child) inside this element
		List<String> lastNodeOwnerlessComments = new ArrayList<>();
		for (int i = 0; i < subs.length; i++) {
			Node subNode = subs[i];
			if (subNode.getNodeType() == Node.COMMENT_NODE) {
				lastNodeOwnerlessComments.add(subNode.getNodeValue());
			} else if (subNode.getNodeType() == Node.ELEMENT_NODE) {
				XMLData subXml = new XMLData();
				subXml.setDocumentRoot((Element) subNode);
				ConfigElement subElement = createConfigElement(subXml.getName());
				subElement.loadFromXml(subXml);
				subElement.headingComments_.addAll(lastNodeOwnerlessComments);
				// Cleared after each element so a comment is only given to the first element that
				// follows it.
				lastNodeOwnerlessComments.clear();
				subElementList_.add(subElement);
			}
		}
		// Whatever comments remain had no following element and stay with this element.
		innerOwnerlessComments_.addAll(lastNodeOwnerlessComments);
	}

	private void loadAttributes(XMLData data) {
		List<? extends Map.Entry<String, String>> attrs = data.getAttributeList();
		for (int i = 0; i < attrs.size(); i++) {
			Map.Entry<String, String> attr = attrs.get(i);
			String key = attr.getKey();
			String value = attr.getValue();
			// Attributes with a null name are skipped; the value may still be null.
			if (key != null) {
				setPropStringValue(key, value);
			}
		}
	}

	/**
	 * Appends the sub element as the last child of this ConfigElement.
	 */
	public void addChild(ConfigElement subElement) {
		if (subElement == null) {
			throw new NullPointerException("Child Config Element is null");
		}
		subElementList_.add(subElement);
	}

	/**
	 * 
	 * inserts the subElement before or as last of the before sub element.
	 * 
	 */
	public void addChildBefore(ConfigElement subElement, ConfigElement before) {
		if (subElement == null) {
			throw new NullPointerException("Child Config Element is null");
		}
		int index = subElementList_.indexOf(before);

		if (index < 0) // the before one not found in list
		{
			subElementList_.add(subElement);
		} else {
			subElementList_.add(index, subElement);
		}
	}

	/**
	 * inserts the element after, or as the last for the after sub element.
	 */
	public void addChildAfter(ConfigElement subElement, ConfigElement after) {
		if (subElement == null) {
			throw new NullPointerException("Child Config Element is null");
		}
		// lastIndexOf is used so that when the same element appears more than once, the new one
		// goes after the last copy. If it is not found, it is appended.
		int index = subElementList_.lastIndexOf(after);

		if ((index < 0) || (index == subElementList_.size() - 1)) {
			subElementList_.add(subElement);
		} else {
			subElementList_.add(index + 1, subElement);
		}
	}

	/**
	 * removes the first occurrence of the sub element from the current
	 * ConfigElement. If the element is not a direct sub element of the current
	 * ConfigElement, it won't be removed. If the element is found and removed it
	 * will return true, otherwise it will return false.
	 */
	public boolean removeChild(ConfigElement subElement) {
		boolean result = false;
		if (subElement != null) {
			int index = subElementList_.indexOf(subElement);

			if (index != -1) {
				if (subElementList_.remove(index) != null) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * removes the all of the sub elements from the current ConfigElement matches with
	 * the specified properties. If matching elements are found and removed it will
	 * return true, otherwise it will return false.
	 */
	public boolean removeChild(Object id, Map<String, ? extends Object> properties) {
		if (id == null) {
			return false;
		}

		boolean result = false;

		// The loop runs backwards so removing by index does not shift elements that have not been
		// checked yet.
		for (int i = subElementList_.size() - 1; i >= 0; --i) {
			ConfigElement subElement = subElementList_.get(i);

			// getIdentifier() is called on each child without a null check, so every child needs a
			// non-null identifier.
			if (subElement.getIdentifier().equals(id) && subElement.containsProperties(properties)) {
				subElementList_.remove(i);

				result = true;
			}
		}

		return result;
	}

	public void removeAllChildren() {
		subElementList_.clear();
	}

	public boolean containsProperties(Map<String, ? extends Object> properties) {
		boolean result = true;

		if (properties != null) {
			for (String key : properties.keySet()) {
				Object oProp = properties.get(key);
				Object oTargetProp = getPropValue(key);

				// A null expected value only matches a missing or null property, and the reverse
				// also holds. A null map matches any element.
				if (oProp == null || oTargetProp == null) {
					if (oProp != null || oTargetProp != null) {
						result = false;

						break;
					}
				} else if (!oProp.equals(oTargetProp)) {
					result = false;

					break;
				}
			}
		}

		return result;
	}

	public boolean containsProperty(String key) {
		return getPropValue(key) != null;
	}

	@Override
	public ConfigElement clone() {
		ConfigElement result = null;

		try {
			// super.clone copies fields shallowly, so the attribute list, the property map and the
			// children are replaced with copies here. Property values and the comment lists are
			// still shared with the original.
			result = (ConfigElement) super.clone();
			result.attributeList_ = copyList(attributeList_);
			result.propertiesMap_ = copyMap(propertiesMap_);

			result.subElementList_ = new ArrayList<>(subElementList_.size());

			for (ConfigElement subElement : subElementList_) {
				result.addChild(subElement.clone());
			}
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}

		return result;
	}

	private static <I, L extends ArrayList<I>> L copyList(L list) {
		return (L) list.clone();
	}

	private static <K, V, M extends HashMap<K, V>> M copyMap(M map) {
		return (M) map.clone();
	}

	@Override
	public boolean equals(Object oObj) {
		boolean result;

		if (this == oObj) {
			result = true;
		} else if (!(oObj instanceof ConfigElement)) {
			result = false;
		} else {
			ConfigElement target = (ConfigElement) oObj;
			result = target.getIdentifier().equals(this.getIdentifier()) && equalsAttr(target) && equalsChildren(target);
		}

		return result;
	}

	protected boolean equalsChildren(ConfigElement target) {
		boolean equalsChildren;

		// If either side cares about order, the lists are compared in order. Otherwise the check
		// is same size plus containsAll, which ignores how many times a duplicate appears: [a,a,b]
		// equals [a,b,b].
		if (childrenOrderMatters_ || target.childrenOrderMatters_) {
			equalsChildren = this.subElementList_.equals(target.subElementList_);
		} else {
			equalsChildren = this.subElementList_.size() == target.subElementList_.size()
					&& this.subElementList_.containsAll(target.subElementList_);
		}
		return equalsChildren;
	}

	protected boolean equalsAttr(ConfigElement target) {
		// Only attribute names and their string forms are compared. A Long 5 and a String "5"
		// count as equal.
		boolean equalsAttr = this.attributeList_.size() == target.attributeList_.size();
		if (!equalsAttr) {
			return false;
		}
		for (String attrName : this.attributeList_) {
			String thisVal = getPropStringValue(attrName);
			String targetVal = target.getPropStringValue(attrName);
			equalsAttr = Objects.equals(thisVal, targetVal);
			if (!equalsAttr) {
				break;
			}
		}
		return equalsAttr;
	}

	/**
	 * Returns a list of child elements of the parent node that have the not null
	 * specified identifier.
	 */
	public List<ConfigElement> getChildren(Object id) {
		return getChildren(id, false);
	}

	/**
	 * Returns a list of child elements of the parent node that have the not null
	 * specified identifier.
	 */
	public List<ConfigElement> getChildren(Object id, boolean searchSubNodes) {
		List<ConfigElement> list = null;
		if (id != null) {
			list = new ArrayList<>();
			for (ConfigElement subElement : subElementList_) {
				if (id.equals(subElement.getIdentifier())) {
					list.add(subElement);
				}
				if (searchSubNodes) {
					// A depth-first search adds a match before that match's own matching
					// descendants. A null id returns null, not an empty list.
					list.addAll(subElement.getChildren(id, true));
				}
			}
		}
		return list;
	}

	public int getChildCount() {
		return subElementList_.size();
	}

	/**
	 * Tries to find a matching child element (one with the specified identifier) If
	 * there are several matching elements it returns the first one. To return all
	 * matching elements use getChildren() method. If not found, returns null.
	 */
	public ConfigElement getChild(Object id) {
		return getChild(id, null);
	}

	/**
	 * Tries to find a matching child element with the specified identifier and
	 * containing the specified properties. If there are several matching elements it
	 * returns the first one. To return all matching elements use getChildren()
	 * method. If not found, returns null.
	 */
	public ConfigElement getChild(Object id, Map<String, ? extends Object> properties) {
		return getChild(id, properties, false);
	}

	/**
	 * Tries to find a matching child element (one with the specified identifier) If
	 * there are several matching elements it returns the first one. To return all
	 * matching elements use getChildren() method. If not found, returns null.
	 */
	public ConfigElement getChild(Object id, boolean searchSubNodes) {
		return getChild(id, null, searchSubNodes);
	}

	/**
	 * Tries to find a matching child element with the specified identifier and
	 * containing the specified properties. If there are several matching elements it
	 * returns the first one. To return all matching elements use getChildren()
	 * method. If not found, returns null.
	 * <p>
	 * 
	 * If the specified properties are null, the first element with the identifier
	 * is returned.
	 * <p>
	 */
	public ConfigElement getChild(Object id, Map<String, ? extends Object> properties, boolean searchSubNodes) {
		ConfigElement returnElement = null;
		if (id != null) {
			// With searchSubNodes, a match deeper in child i stops the loop before child i+1 is
			// checked, so a nested match can win over a later direct child.
			for (int i = 0; (i < subElementList_.size()) && (returnElement == null); ++i) {
				ConfigElement subElement = subElementList_.get(i);
				if ((subElement.getIdentifier().equals(id)) && (subElement.containsProperties(properties))) {
					returnElement = subElement;
					break;
				}
				if (searchSubNodes) {
					returnElement = subElement.getChild(id, properties, true);
				}
			}
		}
		return returnElement;
	}

	private boolean saveAttributes(XMLData data) {
		boolean hasAttr = false;
		for (int i = 0; i < attributeList_.size(); ++i) {
			String attributeName = attributeList_.get(i);
			String attributeValue = getPropStringValue(attributeName);
			// Properties whose value is null are left out of the XML, but their names stay in
			// attributeList_.
			if (attributeValue != null) {
				data.setAttributeValue(attributeName, attributeValue);
				hasAttr = true;
			}
		}

		return hasAttr;
	}

	/**
	 * Returns a copy of the list of all attribute names.
	 */
	public ArrayList<String> getAttributeList() {
		return (attributeList_ != null) ? copyList(attributeList_) : null;
	}

	public int getAttributeCount() {
		return attributeList_.size();
	}

	/**
	 * Returns the String value of the property with the specified key, if not found
	 * the default value is returned.
	 */
	public String getPropStringValue(String key, String defaultValue) {
		String returnString = getPropStringValue(key);

		if ((returnString == null) && (defaultValue != null)) {
			returnString = defaultValue;
		}

		return returnString;
	}

	public Object getPropValue(String key) {
		return propertiesMap_.get(key);
	}

	/**
	 * Returns the String value of a specified property
	 */
	public String getPropStringValue(String key) {

		Object obj = getPropValue(key);
		String s = null;
		if (obj != null) {
			s = obj.toString();
		}

		return s;
	}

	/**
	 * Returns the long value of a specified property.
	 */
	public long getPropLongValue(String key, long defaultValue) {

		long lValue = defaultValue;

		String s = getPropStringValue(key);

		if (s != null) {
			// Throws NumberFormatException if the stored text is not a valid long.
			lValue = Long.valueOf(s).longValue();
		}
		return lValue;
	}

	/**
	 * Returns the boolean value of a specified property
	 */
	public boolean getPropBooleanValue(String key, boolean defaultValue) {
		boolean bValue = defaultValue;

		String s = getPropStringValue(key);

		if (s != null) {
			bValue = Boolean.valueOf(s).booleanValue();
		}
		return bValue;
	}

	/**
	 * Returns the children of this Config Element
	 */
	public List<ConfigElement> getSubElementsList() {
		// Returns the live list rather than a copy, so changes made by the caller change this
		// element.
		return subElementList_;
	}

	/**
	 * Returns true if the Config Element has no descendants or attributes
	 */
	public boolean isEmptyElement() {
		return getChildCount() == 0 && getAttributeCount() == 0;
	}

	/**
	 * Creates Config Element without parent from id
	 */
	public static ConfigElement createConfigElement(Object id) {
		// An id counts as empty when its toString() is blank after trimming; for example, "  " is
		// rejected.
		if ((id == null) || ((id != null) && (id.toString().trim().length() == 0))) {
			throw new IllegalArgumentException("Config Element id cannot be empty or null");
		}
		return new ConfigElement(id, null);
	}

	/**
	 * Builds Config Element with children
	 */
	public static ConfigElement build(Object id, ConfigElement... subElements) {
		ConfigElement me = createConfigElement(id);
		for (ConfigElement subElement : subElements) {
			me.addChild(subElement);
		}
		return me;
	}

	/**
	 * Creates new Config Element object from xml data and recursively from all of
	 * its descendants.
	 */
	public static ConfigElement createConfigElement(XMLData data) {
		if (data.isDummyRoot()) {
			throw new IllegalArgumentException("Config Element cannot be created from empty XML");
		}
		ConfigElement configEl = createConfigElement(data.getDocumentRoot().getNodeName());
		configEl.loadFromXml(data);
		return configEl;
	}

	/**
	 * Returns XML representation of this Config Element including all of its
	 * descendants.
	 */
	public XMLData getAsXml() {
		// The identifier is cast to String to use as the tag name, so an element with a non-String
		// id throws ClassCastException here.
		XMLData data = new XMLData(new XMLData().createNewElement((String) getIdentifier()));
		saveAttributes(data);

		for (int i = 0; i < subElementList_.size(); ++i) {
			ConfigElement subEl = subElementList_.get(i);
			for (String comment : subEl.headingComments_) {
				data.appendComment(comment);
			}

			data.addData(subEl.getAsXml());
		}
		for (String comment : this.innerOwnerlessComments_) {
			data.appendComment(comment);
		}
		return data;
	}

	@Override
	public String toString() {
		return (getName() != null) ? getName() : "id: " + getIdentifier().toString();
	}

	/**
	 * Returns XML representation of this Config Element including all of its
	 * descendants. The output string can be whether formated or raw text as true or
	 * false.
	 */
	public String toXMLString(boolean format) {
		return getAsXml().stringValue(format);
	}

	public Object getIdentifier() {
		return id_;
	}

	public String getName() {
		return (elementName_ != null) ? elementName_ : getPropStringValue("name");
	}

	/**
	 * The result starts with the reference element's comments in their order, and this element's
	 * comments that are not already there are added after them. Repeated text is kept only once.
	 */
	private void mergeComments(ConfigElement to) {
		LinkedList<String> headComments = new LinkedList<>(to.headingComments_);
		for (String myComment : this.headingComments_) {
			if (!headComments.contains(myComment)) {
				headComments.add(myComment);
			}
		}
		this.headingComments_ = headComments;

		LinkedList<String> selfComments = new LinkedList<>(to.innerOwnerlessComments_);
		for (String myComment : this.innerOwnerlessComments_) {
			if (!selfComments.contains(myComment)) {
				selfComments.add(myComment);
			}
		}
		this.innerOwnerlessComments_ = selfComments;
	}

	/**
	 * 
	 * Rearrange attributes and sub elements according to reference order from the
	 * reference element.
	 * 
	 * @param orderFrom    the reference element from where attributes and
	 *                     sub-elements order is derived.
	 * @param attrManager  manager to provide attributes order
	 * @param childManager manager to provide children order
	 * @param mergeNotes   whether to merge comments
	 */
	public void arrange(ConfigElement orderFrom, OrderManager<String> attrManager,
			OrderManager<ConfigElement> childManager, boolean mergeNotes) {

		if (orderFrom == null) {
			return;
		}

		boolean arrangeAttrContr = attrManager != null ? attrManager.shouldArrange() : false;
		if (childManager == null) {
			throw new IllegalArgumentException("Sub elements order manager should not be null");
		}
		boolean arrangeChildContr = childManager.shouldArrange();
		if (!arrangeAttrContr && !arrangeChildContr && !mergeNotes) {
			return;
		}

		if (arrangeAttrContr) {
			attrManager.arrange(this, orderFrom);
		}

		if (arrangeChildContr) {
			childManager.arrange(this, orderFrom);
		}

		// A copy is taken because the child manager may have reordered the live list, and the loop
		// must not be affected by that.
		List<ConfigElement> tmpThisSubElements = new ArrayList<>(getSubElementsList());
		for (ConfigElement thisChild : tmpThisSubElements) {

			// Each child is paired with the first reference child that has the same identifier and
			// an equal order key. Children whose key is null are not arranged recursively.
			List<ConfigElement> orderRefs = orderFrom.getChildren(thisChild.getIdentifier());
			for (ConfigElement orderRef : orderRefs) {
				Object thisKey = childManager.createOrderKey(thisChild);
				if (Objects.equals(thisKey, childManager.createOrderKey(orderRef))) {
					// matching order key found; recurse only for non-null keys
					if (thisKey != null) {
						thisChild.arrange(orderRef, attrManager, childManager, mergeNotes);
					}
					break;
				}
			}

		}

		// handle comments on ordered element level
		if (mergeNotes) {
			mergeComments(orderFrom);
		}
	}
}
