/*
 * Converts field groups to and from XML. Parsing feeds the data to an XML2ELTGroupsBuilder through
 * XMLParser and returns the groups it collected. Writing uses an ELTFieldGroupWalker subclass. On
 * each group start it pushes a new FieldGroup element, and on each field it appends a Field
 * element to the element on top. On each group end it pops that group's element and attaches it to
 * its parent; the outermost element becomes the document root. Verbose mode adds tag and type
 * attributes.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.message.xml.XML2ELTGroupsBuilder;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.parser.XMLParser;

import java.io.File;
import java.util.List;
import java.util.Stack;

import org.w3c.dom.Element;

public class ELTFieldGroupXMLConverter {

	private final static String groupListElement = "FieldGroupList"; //NOI18N
	private final static String groupElement = "FieldGroup";
	private final static String fieldElement = "Field";
	private final static String nameAttribute = "name";
	private final static String valueAttribute = "value";
	private final static String fieldTagAttribute = "fieldTag";
	private final static String typeAttribute = "type";
	
	public static ELTFieldGroup[] convertXMLDataToFieldGroups(XMLData data) throws XMLBadDataException {
		XML2ELTGroupsBuilder groupsTree = new XML2ELTGroupsBuilder();
		(new XMLParser(groupsTree)).parseData(data);
		
		List groups = groupsTree.getGroupsList();
		return (ELTFieldGroup[]) groups.toArray(new ELTFieldGroup[groups.size()]);
	}
	
	public static ELTFieldGroup convertXMLDataToFieldGroup(XMLData data) throws XMLBadDataException {
		// Returns the first group. Data with no groups makes the indexing throw
		// ArrayIndexOutOfBoundsException.
		return convertXMLDataToFieldGroups(data)[0];
	}

	public static XMLData convertFieldGroupsToXMLData(ELTFieldGroup[] fieldGroups) {
		// A throwaway XMLData creates the FieldGroupList element, and the result is built around
		// that element.
		XMLData result = new XMLData(new XMLData().createNewElement(groupListElement));
		// One walker serves every group because fieldGroupToXMLData resets its state on each call.
		// Verbose output is off here.
		XMLFieldGroupWalker walker = new XMLFieldGroupWalker();
		for (int i = 0; i < fieldGroups.length; i++)
			result.addData(walker.fieldGroupToXMLData(fieldGroups[i], false));
		
		return result;
	}
	
	public static XMLData convertFieldGroupToXMLData(ELTFieldGroup fieldGroup) {
		return convertFieldGroupToXMLData(fieldGroup, false);
	}

	public static XMLData convertFieldGroupToXMLData(ELTFieldGroup fieldGroup, boolean includeAdditionalFieldInfo) {
		XMLData result = (new XMLFieldGroupWalker()).fieldGroupToXMLData(fieldGroup, includeAdditionalFieldInfo);
		
		return result;
	}
	
	static class XMLFieldGroupWalker extends ELTFieldGroupWalker {

		/**
		 * Replaced on every call to fieldGroupToXMLData.
		 */
		protected XMLData xml_;
		protected boolean isVerbose_ = false;
		/**
		 * Holds the elements of the groups still being walked, with the innermost on top.
		 */
		protected Stack stack_ = new Stack();
		
		/**
		 * Constructs and returns XMLData instance, containing the XML structure built from the 
		 * given Fields Group
		 */
		public XMLData fieldGroupToXMLData(ELTFieldGroup fieldGroup, boolean includeAdditionalFieldInfo) {
			isVerbose_ = includeAdditionalFieldInfo;
			
			xml_ = new XMLData();
			// Clearing drops elements left from an earlier walk, so the outermost group of this
			// walk is the one that becomes the root.
			stack_.clear();
			
			walkThrough(fieldGroup);
			return xml_;
		}		

		/* (non-Javadoc)
		 * @see com.zalrizo.eltrader.message.ELTFieldGroupWalker#fieldGroupStartMet(com.zalrizo.eltrader.message.ELTFieldGroup)
		 */
		protected void fieldGroupStartMet(ELTFieldGroup fieldGroup) {
			Element fieldGroupElement = xml_.createNewElement(groupElement);
			int fieldTag = fieldGroup.getGroupTag();
			// Only nested groups are named, using the protocol's field name for their tag. The
			// main group's element gets no attributes.
			if (fieldTag != ELTFieldGroupMetaData.MAIN_GROUP_TAG) {
				XMLData.setAttributeValueImpl(fieldGroupElement, nameAttribute, ELTSystem.protocol().getFieldsMetaData().getFieldName(fieldTag));
				if (isVerbose_)
					XMLData.setAttributeValueImpl(fieldGroupElement, fieldTagAttribute, fieldTag+"");			
			}
			stack_.push(fieldGroupElement);
		}

		/* (non-Javadoc)
		 * @see com.zalrizo.eltrader.message.ELTFieldGroupWalker#fieldMet(com.zalrizo.eltrader.message.ELTField, com.zalrizo.eltrader.message.ELTFieldGroup)
		 */
		protected void fieldMet(ELTField field, ELTFieldGroup fieldGroup) {
			Element parentElement = (Element)stack_.peek();
			// The element is created in the parent's owner document so that it can be appended to
			// the parent.
			Element fieldElement2 = parentElement.getOwnerDocument().createElement(fieldElement);
			XMLData.setAttributeValueImpl(fieldElement2, nameAttribute, field.name());
			XMLData.setAttributeValueImpl(fieldElement2, valueAttribute, field.getValue().stringValue());
			
			if (isVerbose_) {
				XMLData.setAttributeValueImpl(fieldElement2, fieldTagAttribute, field.tag()+"");
				XMLData.setAttributeValueImpl(fieldElement2, typeAttribute, Value.convertTypeToString(field.type()));			
			}
			parentElement.appendChild(fieldElement2);
		}

		/* (non-Javadoc)
		 * @see com.zalrizo.eltrader.message.ELTFieldGroupWalker#fieldGroupEndMet(com.zalrizo.eltrader.message.ELTFieldGroup)
		 */
		protected void fieldGroupEndMet(ELTFieldGroup fieldGroup) {
			// The empty check keeps an end call that has no matching start from popping an empty
			// stack.
			if (!stack_.empty()) {
				Element element = (Element)stack_.pop();
				// An empty stack after the pop means this was the outermost group, so its element
				// becomes the document root rather than a child.
				if (stack_.empty())
					xml_.setDocumentRoot(element);
				else {
					Element parent = (Element)stack_.peek();
					parent.appendChild(element);
				}
			}
		}
	}
	
	/**
	 * Manual check: it initializes the system from a bootstrap config at a fixed local path and
	 * loads messages from a fixed file. It then converts each message's field group and prints the
	 * resulting XML.
	 */
	public static void main(String[] args) {
		try {
			GlobalSystem.initialize(new XMLData("C:/Acme/Projects/clients/acme/FIXEngine/cfg/bootstrap.xml"), "ELTVEngineConfigViewComponent");
			ELTSystem.initialize();
			File file = new File("C:/temp/Messages/test1_FIX42.fix");
			ELTMessage[] messages = ELTEngineUtil.loadMessagesFromFile(file).toArray(ELTEngineUtil.EMPTY_MESSAGE_ARRAY);
			ELTFieldGroup[] groups = new ELTFieldGroup[messages.length];
			for (int i = 0; i < groups.length;i++) {
				groups[i] = messages[i].getFields();
			}
			
			XMLData xmlData = convertFieldGroupsToXMLData(groups);
			System.out.println("XMLData :" + xmlData.stringValue(true));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the try block whether or not an exception was caught.
		GlobalSystem.uninitialize();
	}
	
}
