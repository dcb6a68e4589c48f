/*
 * Holds the string keys, attribute names, resource names and default values that configuration and
 * FIX metadata loading refer to. It extends GlobalDefs so these names share one namespace with the
 * shared definitions, and it has no state or behaviour of its own, only constants.
 */
package com.zalrizo.eltrader;

import com.zalrizo.util.GlobalDefs;

public class ELTDefs
	extends GlobalDefs
{
	/**
	 * ELTSystem configuration resource tags
	 */

	public static final String CFG_ELT_SYSTEM = "ELTSystem";

	/**
	 * Element tags below name the sections and entries of the FIX metadata document: messages,
	 * header, trailer, groups and fields, along with their default and user-defined variants.
	 */
	public static final String CFG_FIX_META_DATA = "FIXMetaData";

	public static final String CFG_COMMENTS = "Comments";
	public static final String CFG_MESSAGES = "Messages";
	public static final String CFG_MESSAGE = "Message";
	public static final String CFG_HEADER = "Header";
	public static final String CFG_TRAILER = "Trailer";
	public static final String CFG_GROUP = "Group";
	public static final String CFG_DEFAULT_FIELDS = "DefaultFields";
	public static final String CFG_USER_DEFINED_FIELDS = "UserDefinedFields";
	public static final String CFG_DEFAULT_FIELD  = "DefaultField";
	public static final String CFG_FIELD  = "Field";

	public static final String CFG_FIELD_LIST = "FieldList";

	/**
	 * Tags for descriptive comment entries attached to the protocol, to messages and to fields,
	 * each in a single and a list form.
	 */
	public static final String CFG_PROTOCOL_COMMENT = "ProtocolComment";
	public static final String CFG_MESSAGE_COMMENT = "MessageComment";
	public static final String CFG_MESSAGE_COMMENT_LIST = "MessageCommentList";
	public static final String CFG_FIELD_COMMENT = "FieldComment";
	public static final String CFG_FIELD_COMMENT_LIST = "FieldCommentList";

	public static final String CFG_FIELD_GROUP = "FieldGroup";
	public static final String CFG_FIELD_GROUP_LIST = "FieldGroupList";

	public static final String CFG_CLASS  = "class";

	/**
	 * Several attribute keys share one literal: message, group and field names all read "name",
	 * and CFG_MESSAGE_TYPE equals CFG_FIELD_TYPE ("type"), so only the element being read tells
	 * them apart.
	 */
	public static final String CFG_MESSAGE_NAME  = "name";
	public static final String CFG_GROUP_NAME  = "name";
	public static final String CFG_FIELD_NAME  = "name";
	public static final String CFG_FIELD_ID  = "identifier";
	public static final String CFG_FIELD_TYPE  = "type";
	public static final String CFG_FIELD_VALUE  = "value";
	public static final String CFG_FIELD_REQUIRED_FLAG  = "requiredFlag";
	public static final String CFG_FIELD_TAG = "fieldTag";
	public static final String CFG_MESSAGE_TYPE  = "type";
	public static final String CFG_FIELD_CONDITION_FLAG  = "condition";
	public static final String CFG_FIELD_ENCRYPTED_FLAG  = "encryptedFlag";
	public static final String CFG_TRADING_DAY_START_TIME  = "tradingDayStartTime";
	public static final String CFG_TRADING_DATE_FORMAT = "tradingDateFormat";
	public static final String CFG_COMMENT_TEXT  = "commentText";

	/**
	 * Default value paired with CFG_TRADING_DATE_FORMAT; the pattern orders a four-digit year, a
	 * two-digit month and a two-digit day, separated by slashes.
	 */
	public static final String DEFAULT_TRADING_DATE_FORMAT = "yyyy/MM/dd";

	/*  validation constants */
	public static final String ENCRYPTED_CONST_NONE = "none";
	/**
	 * Accepted values for the encryptedFlag attribute, alongside ENCRYPTED_CONST_NONE.
	 */
	public static final String ENCRYPTED_CONST_UNENCRYPTED = "unencrypted";

	/*  validation constants */
	public static final String REQUIRED_CONST_REQUIRED = "required";
	/**
	 * Accepted values for the requiredFlag attribute, alongside REQUIRED_CONST_REQUIRED.
	 */
	public static final String REQUIRED_CONST_OPTIONAL = "optional";
	public static final String REQUIRED_CONST_CONDITIONAL = "conditional";


	/**
	 * A delimiter string of four separator characters: comma, semicolon, tab and vertical bar.
	 */
	public static final String TOKEN_DELIMITERS = ",;\t|";

	/**
	 * These two are fixed resource file names, whereas the keys from CFG_FIX_METADATA_RESOURCE on
	 * are property names, not file names.
	 */
	public static final String CFG_FIX_METADATA_RESOURCE_NAME = "FIXMetaData.xml";
	public static final String CFG_FIX_MESSAGES_INFO_RESOURCE_NAME = "FIXMessagesInfo.xml";

	public static final String CFG_FIX_METADATA_RESOURCE = "fixMetaDataResource";
	public static final String CFG_FIELDS_RESOURCE = "fieldsResource";
	public static final String CFG_MESSAGES_RESOURCE = "messagesResource";
	public static final String CFG_MESSAGES_SUPERSET_VERSIONS = "messagesSupersetVersions";
	public static final String CFG_MESSAGES_SUPERSET_TYPES = "messagesSupersetTypes";
	public static final String CFG_COMMENTS_RESOURCE = "commentsResource";
	public static final String CFG_USER_DEFINED_FIELDS_RESOURCE = "userDefinedFieldsResource";
    public static final String CFG_USER_DEFINED_MESSAGES_RESOURCE = "userDefinedMessagesResource";
	public static final String CFG_BASE_METADATA_RESOURCE = "baseMetaDataResource";
	public static final String CFG_TAG_PROTOCOL_VERSION = "ProtocolVersion";
	public static final String CFG_MESSAGES_INFO_RESOURCE = "messagesInfoResource";
	public static final String CFG_SUPERSET_FIELD_METADATA_IMPL_CLASS = "supersetFieldMetaDataImplClass";

	public static final String CFG_EDITABLE_HEADER_FIELDS = "editableHeaderFields";
	public static final String CFG_EDITABLE_TRAILER_FIELDS = "editableTrailerFields";

	// Type of event broker to use, if false, only a Consumer thread is created
	// thread to dispatch events to registered listeners
	public static final String CFG_CREATE_EVENT_BROKER = "createEventBroker";
	/**
	 * The default for createEventBroker is true, so a full broker is chosen unless configuration
	 * turns it off.
	 */
	public static final boolean DFLT_CREATE_EVENT_BROKER = true;

	public static final String CFG_FIX_FORMAT = "FIX";
	public static final String CFG_FIXML_FORMAT = "FIXML";
	public static final String CFG_XML_FORMAT = "XML";

	public static final String CFG_FIXML_EXTRA_INFO_RESOURCE = "fixmlExtraInfoResource";
  public static final String CFG_FIXML_DTD_RESOURCE = "fixmlDtdResource";
	public static final String CFG_FIXML_RESOURCE_LIST = "FixmlResourceList";
	public static final String CFG_FIXML_RESOURCE = "fixmlResource";
	/**
	 * Same literal as CFG_FIXML_FORMAT; the two constants compare equal.
	 */
	public static final String CFG_FIXML = "FIXML";

	public static final String CFG_FIX_VERSION = "fixVersion";


  // Recovery service uses the following string name to store its state
  public static final String RECOVERY_NAME = "ELTEngine";


}
