/*
 * Turns a QuickFIX XML dictionary into an ELTFixProtocolData made of a ProtocolVersion element, a
 * Messages tree, FieldsMetaData and a Comments tree. convert parses the text and derives the
 * version string. It then stores the fields and components sections and a fresh comments tree in
 * instance fields, and builds messages and field metadata from them. buildMessages walks header,
 * trailer and each message through appendChildren, which inlines components recursively and checks
 * every field against the stored fields section. Problems are gathered per event type in one
 * shared ConversionIssuesSummary, which the SAX error handler also writes to.
 */
package com.zalrizo.eltrader.message.superset;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.fix.FIX;
import com.zalrizo.eltrader.util.xml.fields.ELTXMLFieldsMetaData;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;
import com.zalrizo.util.xml.XMLDataUtil;
import com.zalrizo.util.xml.XMLDefaultErrorHandler;
import com.zalrizo.util.xml.XMLException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The <code>ELTQuickFixMetadataConverter</code> is responsible for converting
 * protocol metadata that comes in QuickFIX XML metadata format.
 */
public class ELTQuickFixMetadataConverter {
	
	/**
	 * Element and attribute names as they appear in a QuickFIX dictionary; the names of the output
	 * elements are written inline where they are built.
	 */
	private static final String FIX_TAG = "fix";
	
	private static final String HEADER_TAG = "header";
	
	private static final String TRAILER_TAG = "trailer";
	
	private static final String MESSAGES_TAG = "messages";
	
	private static final String MESSAGE_TAG = "message";
	
	private static final String COMPONENTS_TAG = "components";
	
	private static final String COMPONENT_TAG = "component";
	
	private static final String GROUP_TAG = "group";
	
	private static final String FIELDS_TAG = "fields";
	
	private static final String FIELD_TAG = "field";
	
	private static final String VALUE_TAG = "value";
	
	private static final String MAJOR_ATTR = "major";
	
	private static final String MINOR_ATTR = "minor";
	
	private static final String NAME_ATTR = "name";
	
	private static final String SERVICE_PACK_ATTR = "servicepack";
	
	private static final String REQUIRED_ATTR = "required";
	
	private static final String MSG_TYPE_ATTR = "msgtype";
	
	private static final String MSG_CAT_ATTR = "msgcat";
	
	private static final String NUMBER_ATTR = "number";
	
	private static final String TYPE_ATTR = "type";
	
	private static final String ENUM_ATTR = "enum";
	
	private static final String DESCRIPTION_ATTR = "description";
	
	/**
	 * Created on the first getInstance call; the constructor is private, so getInstance is the
	 * only way to obtain a converter.
	 */
	private static ELTQuickFixMetadataConverter instance = null;
	
	/**
	 * Stores mapping between normalized QuickFIX data type name and it actual named value.
	 * Normalized type name is type name where all characters are in uppercase.
	 * The idea behind the normalized type names is
	 * to have ability to retrieve real type regardless of the case used in actual type name.
	 */
	private static Map<String,String> supportedTypeNames = null;

	/**
	 * Stores list of multiple value type that are converted to the base versions
	 * of the types.
	 */
	private static Map<String,String> multipleValueTypes = null;

	/**
	 * Set by convert from the dictionary's components section and read by appendChildren to
	 * resolve each component reference by name.
	 */
	private XMLData componentsData;
	
	/**
	 * Set by convert before messages are built, because appendField accepts a field reference only
	 * if a field of that name is defined here.
	 */
	private XMLData fieldsData;
	
	/**
	 * Rebuilt on every convert; addFieldComment writes into its FieldCommentList child and the
	 * tree is handed to the result unchanged.
	 */
	private XMLData commentsData;
	
	/**
	 * Shared by the converter and QuickFixErrorHandler, so parser problems and conversion problems
	 * land in the same summary.
	 */
	private ConversionIssuesSummary conversionIssues;

	/**
	 * The null checks mean both static maps are filled only by the first instance; each type from
	 * Value.getSupportedTypes(false) is keyed by its upper-case form.
	 */
	private ELTQuickFixMetadataConverter() {
		if (supportedTypeNames == null) {
			List/*<String>*/ types = UtilityFunctions.iteratorToList(Value.getSupportedTypes(false));
			supportedTypeNames = new HashMap/*<String,String>*/(types.size());
			for (Iterator/*<String>*/ it = types.iterator(); it.hasNext(); ) {
				String type = (String)it.next();
				supportedTypeNames.put(type.toUpperCase(), type);
			}
		}
		if (multipleValueTypes == null) {
			multipleValueTypes = new HashMap();
			// Both multiple-value type names map to this one type string, which
			// buildFieldsMetaData uses in place of an unsupported type.
			String mtype = Value.convertTypeToString(23);
			multipleValueTypes.put("MULTIPLECHARVALUE",mtype);
			multipleValueTypes.put("MULTIPLESTRINGVALUE",mtype);
		}
		conversionIssues = new ConversionIssuesSummary();
	}
	
	public static ELTQuickFixMetadataConverter getInstance() {
		if (instance == null) {
			instance = new ELTQuickFixMetadataConverter();
		}
		return instance;
	}
	
	/**
	 * Converts metadata that comes in QuickFIX XML format to metadata that ELTrader
	 * can work with.
	 * @param fixXMLData FIX metadata in QuickFIX XML format.
	 * @param versionSuffix an optional string that identifies the version of QuickFIX definition document.
	 * This suffix will be appended to the protocol version name to avoid name conflicts.
	 * @return instance of ELTFixProtocolData that holds FIX metdata that can be saved
	 * in the application repository that supports FIX protocol data versioning.
	 * @throws Exception in case of conversion issues.
	 */
	public ELTFixProtocolData convert(String fixXMLData, String versionSuffix) throws Exception {
		// The QuickFixErrorHandler routes SAX errors and warnings into conversionIssues rather
		// than throwing; the root element must be named fix or an XMLException is thrown.
		XMLData quickFIXData = new XMLData(fixXMLData,new QuickFixErrorHandler(),true);
		if (!quickFIXData.getName().equals(FIX_TAG)) {
			throw XMLException.createElementNotFound(FIX_TAG);
		}
		// A missing servicepack attribute counts as 0, and any value of 0 or below adds no SP
		// part.
		int spackNum = quickFIXData.getAttributeIntegerValue(SERVICE_PACK_ATTR,0);
		// The type attribute defaults to FIX; for example major 5, minor 0, servicepack 2 gives
		// FIX.5.0SP2, and servicepack 0 with major 4, minor 4 gives FIX.4.4.
		String protocolVersion = new StringBuilder().
			append(quickFIXData.getAttributeStringValue(TYPE_ATTR,"FIX")).append('.').
			append(quickFIXData.getAttributeIntegerValue(MAJOR_ATTR)).append('.').
			append(quickFIXData.getAttributeIntegerValue(MINOR_ATTR)).
			append(spackNum > 0 ? "SP" + spackNum : "").toString();

		XMLData fixVersionData = XMLData.newInstance("ProtocolVersion");
		// The suffix only marks the stored version name; with suffix X the version becomes
		// FIX.5.0SP2-X, while the wire version below is derived from the unsuffixed string.
		fixVersionData.setAttributeValue("version",protocolVersion +
				(!UtilityFunctions.isEmpty(versionSuffix) ? "-" + versionSuffix : ""));
		fixVersionData.setAttributeValue("wireProtocolVersion",
				FIX.replaceFix50WireVersion(protocolVersion));
		// Both sections must be stored before buildMessages runs, since appendField and
		// appendChildren read these fields rather than taking them as arguments.
		fieldsData = quickFIXData.getDocumentPart(FIELDS_TAG,false);
		componentsData = quickFIXData.getDocumentPart(COMPONENTS_TAG,false);
		// addFieldComment finds the FieldCommentList child by name, so this skeleton has to exist
		// before any field is converted.
		commentsData = XMLData.newInstance("Comments");
		commentsData.addData(XMLData.newInstance("ProtocolComment"));
		commentsData.addData(XMLData.newInstance("MessageCommentList"));
		commentsData.addData(XMLData.newInstance("FieldCommentList"));
		conversionIssues.clear();
		// Java evaluates arguments left to right, so messages are built before field metadata.
		return new ELTFixProtocolData(fixVersionData,buildMessages(quickFIXData),
				buildFieldsMetaData(fieldsData),commentsData);
	}
	
	/**
	 * Gets summary of conversion issues (errors, warnings ...).
	 * @return summary of conversion issues that happened during the last <code>convert(...)</code> method call.
	 */
	public Map<XMLDefaultErrorHandler.EventType,StringBuilder> getConversionIssuesSummary() {
		// Returns the converter's own summary object, which the next convert call clears and
		// refills.
		return conversionIssues;
	}
	
	/**
	 * A RuntimeException on one field is caught and logged, so that field is left out of the
	 * result while the remaining fields are still converted.
	 */
	private FieldsMetaData buildFieldsMetaData(XMLData fieldsData) {
		XMLData[] fldData = fieldsData.getChildrenByTagName(FIELD_TAG);
		FieldsMetaData result = new FieldsMetaData(fldData.length,0.1f);
		for (int i = 0; i < fldData.length; i++) {
			XMLData fld = fldData[i];
			String fieldName = null;
			// Stays -1 if reading the number attribute throws, so the comment and log label for
			// that field then show tag -1.
			int fieldTag = -1;
			try {
				fieldTag = fld.getAttributeIntegerValue(NUMBER_ATTR);
				fieldName = fld.getAttributeStringValue(NAME_ATTR);
				String type = fld.getAttributeStringValue(TYPE_ATTR);
				// The type attribute is looked up exactly as written; a hit replaces it with the
				// name Value itself uses for that type.
				if (supportedTypeNames.containsKey(type)) {
					type = supportedTypeNames.get(type);
				} else {
					String msg = type + " field type is not supported yet";
					addFieldComment(fieldTag,new StringBuilder().append(msg).
							append(". It is the application's responsibility to correctly interpret").
							append(" the field's received string value and properly format it for sending").toString());
					conversionIssues.addIssue(XMLDefaultErrorHandler.EventType.WARNING,
							formatFieldLabel(fieldTag,fieldName) + ": " + msg);
					// An unsupported type falls back to the multiple-value mapping when its name
					// is a key there, otherwise to Value.convertTypeToString(3).
					type = multipleValueTypes.containsKey(type) ? multipleValueTypes.get(type) :
							Value.convertTypeToString(3);
				}
				AbstractFieldMetaData fieldMeta = new AbstractFieldMetaData(fieldTag,fieldName);
				fieldMeta.setType(type);
				XMLData[] values = fld.getChildrenByTagName(VALUE_TAG);
				for (int j = 0; j < values.length; j++) {
					XMLData val = values[j];
					String validValue = val.getAttributeStringValue(ENUM_ATTR);
					// Only values that fail XMLDataUtil.isNameToken produce a warning, but the
					// value is trimmed before it is stored in both cases.
					if (!XMLDataUtil.isNameToken(validValue)) {
						conversionIssues.addIssue(XMLDefaultErrorHandler.EventType.WARNING,
								formatFieldLabel(fieldTag,fieldName) +
								": valid value of '" + validValue + "' has been trimmed");
						validValue = validValue.trim();
					}
					fieldMeta.addValueInfo(validValue.trim(),val.getAttributeStringValue(DESCRIPTION_ATTR));
				}
				result.addFieldMetaData(fieldMeta);
			}
			catch (RuntimeException e) {
				// The cause, when there is one, carries the underlying parse message, and that
				// message becomes the field's comment.
				Throwable te = e.getCause() != null ? e.getCause() : e;
				addFieldComment(fieldTag,te.getMessage());
				String msg = formatFieldLabel(fieldTag,fieldName) +
					": error when parsing field metadata\n";
				// Before ELTSystem is initialized there is no log facility, so the error goes to
				// standard error instead.
				if (ELTSystem.isInitialized()) {
					ELTSystem.getLogFacility().error().write(new Object[]{msg,te});
				}
				else {
					System.err.println(msg + "\n" + e);
				}
			}
		}
		return result;
	}
	
	private static String formatFieldLabel(int fieldTag, String fieldName) {
		// For example, tag 35 with no name read yet gives "Field 35:<Unknown>".
		return "Field " + fieldTag + ":" + (fieldName != null ? fieldName : "<Unknown>");
	}
	
	/**
	 * Keeps at most one FieldComment per tag: a later comment for the same tag overwrites
	 * commentText, as when an unsupported-type note is followed by a parse error.
	 */
	private void addFieldComment(int fieldTag, String comment) {
		XMLData fieldCommentsData = commentsData.getDocumentPart("FieldCommentList",false);
		XMLDataPathElement fpe = new XMLDataPathElement("FieldComment",
				"fieldTag",String.valueOf(fieldTag));
		if (fieldCommentsData.getDocumentPart(fpe,false) == null) {
			XMLData fcomData = XMLData.newInstance("FieldComment");
			fcomData.setAttributeValue("fieldTag",fieldTag);
			fieldCommentsData.addData(fcomData);
		}
		fieldCommentsData.getDocumentPart(fpe,false).
			setAttributeValue("commentText",comment);
	}
	
	/**
	 * The output always lists Header, then Trailer, then each child of messages in document order.
	 */
	private XMLData buildMessages(XMLData fixMetaData) {
		XMLData result = XMLData.newInstance("Messages");
		result.addData(buildMessageElement(fixMetaData.getDocumentPart(HEADER_TAG,false)));
		result.addData(buildMessageElement(fixMetaData.getDocumentPart(TRAILER_TAG,false)));
		XMLData[] fixMsgs = fixMetaData.getDocumentPart(MESSAGES_TAG,false).getDocumentParts();
		for (int i = 0; i < fixMsgs.length; i++) {
			result.addData(buildMessageElement(fixMsgs[i]));
		}
		return result;
	}
	
	private XMLData buildMessageElement(XMLData fixMessageOrSegment) {
		String elementName;
		// Anything under messages other than a message element makes this throw
		// IllegalStateException, which convert passes on to its caller.
		switch (fixMessageOrSegment.getName()) {
			case HEADER_TAG:
				elementName = "Header";
				break;
			case TRAILER_TAG:
				elementName = "Trailer";
				break;
			case MESSAGE_TAG:
				elementName = "Message";
				break;
			default:
				throw new IllegalStateException("Unknown element name: " + fixMessageOrSegment.getName());
		}
		XMLData result = XMLData.newInstance(elementName);
		// Only real messages carry name and type attributes; Header and Trailer have no identity
		// beyond their element name.
		if (elementName.equals("Message")) {
			result.setAttributeValue("name",
					fixMessageOrSegment.getAttributeStringValue(NAME_ATTR));
			result.setAttributeValue("type",
					fixMessageOrSegment.getAttributeStringValue(MSG_TYPE_ATTR));
		}
		appendChildren(fixMessageOrSegment,result);
		return result;
	}
	
	/**
	 * Appends into msgData in document order; children whose tag is not field, group or component
	 * are ignored.
	 */
	private void appendChildren(XMLData fixMessageOrSegment, XMLData msgData) {
		XMLData[] children = fixMessageOrSegment.getDocumentParts();
		for (int i = 0; i < children.length; i++) {
			if (children[i].getName().equals(FIELD_TAG)) {
				appendField(children[i],msgData);
			}
			else if (children[i].getName().equals(GROUP_TAG)) {
				// The group's own children are converted into a separate Group element, which may
				// itself contain nested groups and components.
				XMLData grpData = XMLData.newInstance("Group");
				grpData.setAttributeValue("name",
						children[i].getAttributeStringValue(NAME_ATTR));
				appendChildren(children[i],grpData);
				// The group's name is also added as a Field, before the Group element, so the
				// counter field must be defined in the fields section too.
				appendField(children[i],msgData);
				msgData.addData(grpData);
			}
			else if (children[i].getName().equals(COMPONENT_TAG)) {
				String compName = children[i].getAttributeStringValue(NAME_ATTR);
				XMLDataPathElement cpe = new XMLDataPathElement(COMPONENT_TAG,NAME_ATTR,compName);
				// A found component is flattened: its children are appended straight into the
				// enclosing element, with no Component wrapper.
				XMLData compData = componentsData.getDocumentPart(cpe,false);
				if (compData != null) {
					appendChildren(compData,msgData);
				}
				else {
					conversionIssues.addIssue(XMLDefaultErrorHandler.EventType.ERROR,
							describeLocation(children[i]));
				}
			}
		}
	}
	
	/**
	 * Adds a Field only when the name is defined in fieldsData; otherwise the reference is dropped
	 * and an ERROR naming its location is recorded.
	 */
	private void appendField(XMLData fixField, XMLData msgData) {
		String fieldName = fixField.getAttributeStringValue(NAME_ATTR);
		XMLDataPathElement fpe = new XMLDataPathElement(FIELD_TAG,NAME_ATTR,fieldName);
		if (fieldsData.getDocumentPart(fpe,false) != null) {
			XMLData eltFieldData = XMLData.newInstance("Field");
			eltFieldData.setAttributeValue("name",fieldName);
			// Only the exact value Y marks a field as required; a missing attribute or any other
			// value leaves requiredFlag unset.
			if (fixField.getAttributeStringValue(REQUIRED_ATTR,"").equals("Y")) {
				eltFieldData.setAttributeValue("requiredFlag",
						"required");
			}
			msgData.addData(eltFieldData);
		}
		else {
			conversionIssues.addIssue(XMLDefaultErrorHandler.EventType.ERROR,
					describeLocation(fixField));
		}
	}
	
	/**
	 * Builds the text of a missing-definition error from the DOM parent of the reference, for
	 * example 'Message "D:Order": definition for field "Price" is not found'.
	 */
	private static String describeLocation(XMLData element) {
		Element parentNode = (Element)element.getDocumentRoot().getParentNode();
		String parentElem = parentNode.getTagName();
		if (!parentElem.equals(MESSAGE_TAG) &&
			!parentElem.equals(COMPONENT_TAG) &&
			!parentElem.equals(GROUP_TAG)) {
			// References directly under header or trailer fall here and yield, for example,
			// 'Unknown element "header"'.
			return "Unknown element \"" + parentElem + "\"";
		}
		String parentInfo = parentElem.equals(MESSAGE_TAG) ?
				parentNode.getAttribute(MSG_TYPE_ATTR) + ":" + parentNode.getAttribute(NAME_ATTR) :
				parentNode.getAttribute(NAME_ATTR);
		// Capitalises the parent tag, so message becomes Message, for the message text.
		parentElem = Character.toUpperCase(parentElem.charAt(0)) +
				parentElem.substring(1);
		return parentElem + " \"" + parentInfo + "\": " +
				"definition for " + element.getName() + " \"" + element.getAttributeStringValue(NAME_ATTR) + "\" is not found";
	}
	
	/**
	 * Converts one dictionary and prints the version element, the field metadata and the messages
	 * tree to standard error.
	 */
	public static void main(String[] args) throws Exception {
		ELTFixProtocolData protocolData = ELTQuickFixMetadataConverter.getInstance().
				convert("D:/Vendor/Projects/FIXEngine/trunk/_QuickFix/QuickFIX_APA_v0.2_en.xml","APA_v0.2");
		FieldsMetaData fieldMeta = (FieldsMetaData) protocolData.getFieldsData();
		ELTXMLFieldsMetaData eltFixMeta = new ELTXMLFieldsMetaData(fieldMeta, "DTD");
		System.err.println(protocolData.getVersionData().stringValue(true));
		System.err.println(eltFixMeta.stringValue());
		System.err.println(protocolData.getMessagesData().stringValue(true));
	}
	
	/**
	 * Holds one StringBuilder per event type, created on that type's first issue.
	 */
	private static class ConversionIssuesSummary extends HashMap<XMLDefaultErrorHandler.EventType, StringBuilder> {
		
		private static final long serialVersionUID = 1L;
		
		public void addIssue(XMLDefaultErrorHandler.EventType issueType, String issueMessage) {
			StringBuilder buff = get(issueType);
			if (buff == null) {
				buff = new StringBuilder(issueMessage.length());
				put(issueType,buff);
			}
			// Skips a message already contained anywhere in the buffer, so repeated issues are
			// recorded once.
			if (buff.indexOf(issueMessage) < 0) {
				UtilityFunctions.appendMessage(buff,issueMessage);
			}
		}
		
		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			StringBuilder errors = get(XMLDefaultErrorHandler.EventType.ERROR);
			if (errors != null) {
				result.append("=========== ERRORS ===========\n").
					append(errors);
			}
			StringBuilder warnings = get(XMLDefaultErrorHandler.EventType.WARNING);
			if (warnings != null) {
				result.append(result.length() > 0 ? "\n\n" : "");
				result.append("========== WARNINGS ==========\n").
					append(warnings);
			}
			if (result.length() > 0) {
				result.append("\n==============================");
			}
			return result.toString();
		}
		
	}
	
	/**
	 * An inner class so that it can reach the enclosing converter's conversionIssues.
	 */
	private class QuickFixErrorHandler implements ErrorHandler {
		
		@Override
		public void error(SAXParseException e) throws SAXException {
			conversionIssues.addIssue(XMLDefaultErrorHandler.EventType.ERROR,e.toString());
		}
		
		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			// Fatal errors are recorded as ordinary errors, and the handler itself throws nothing.
			error(e);
		}
		
		@Override
		public void warning(SAXParseException e) throws SAXException {
			conversionIssues.addIssue(XMLDefaultErrorHandler.EventType.WARNING,e.toString());
		}
		
	}
	
}
