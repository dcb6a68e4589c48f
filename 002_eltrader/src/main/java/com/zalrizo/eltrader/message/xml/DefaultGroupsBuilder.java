/*
 * Receives parser callbacks for a messages metadata XML document and turns each Message, Header
 * and Trailer element into an ELTFieldGroupMetaData whose fields are resolved to tag numbers
 * through the FieldsMetaData. Element starts reset or create state in the protected fields,
 * attribute callbacks fill that state, and element ends commit it to the current group, so
 * attributes must arrive after their element's start. When a Message, Header or Trailer closes,
 * its group is converted into an ELTMessageMetaData and stored in the ELTAllMessagesMetaData, and
 * also in the ELTMessagesMetaData when one is set. setFieldsMetaData and setMessagesDataToFill
 * must be called before parsing.
 */
package com.zalrizo.eltrader.message.xml;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTAllMessagesMetaData;
import com.zalrizo.eltrader.message.ELTFieldGroupMetaData;
import com.zalrizo.eltrader.message.ELTIllegalFieldException;
import com.zalrizo.eltrader.message.ELTMessageMetaData;
import com.zalrizo.eltrader.message.ELTMessagesMetaData;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.xml.parser.XMLDataBuilderAdapter;

/**
 * XML builder for metadata of groups.
 */
public class DefaultGroupsBuilder extends XMLDataBuilderAdapter
{
    /**
     * Publish metadata for groups to this object.
     */
    public void setGroupsMetaData(ELTMessagesMetaData metaData) 
    {
        groupsMetaData_ = metaData;
    }

    /**
     * Metadata for fields.
     */
    public void setFieldsMetaData(FieldsMetaData metaData)
    {
        fieldsMetaData_ = metaData;
    }

    /** Publish read data to this object. */
    public void setMessagesDataToFill(ELTAllMessagesMetaData messages)
    {
        readMessages_ = messages;
    }

    public void elementStartMet(String elementName)
    {
        switch (elementName) {
            // Resets per-field state to defaults, so a Field without requiredFlag is optional (0),
            // a Field without encryptedFlag gets "none", and a Field without a condition keeps
            // null.
            case "Field":
	        fieldCondition_ = null;
                fieldName_ = null;
                fieldRequiredFlag_ = 0;
                fieldEncryptedFlag_ = "none";
                break;
            case "Group":
                // The group tag comes from the name of the most recently named Field, so a Field
                // carrying the group's name must be met before its Group element.
                String groupName = fieldName_;
                int groupNumber = fieldsMetaData_.getFieldMetaData(groupName).getTag();
                currentGroup_.openGroup(groupNumber);
                break;
            case "DefaultField":
                defaultFieldName_ = null;
                defaultFieldValue_ = null;
                break;
            // Each message gets a fresh group; its id and name are filled in later from the type
            // and name attributes.
            case "Message":
                currentGroup_ = new ELTFieldGroupMetaData();
                break;
            // Stays set until the matching end, routing every Field in between to
            // addUserDefinedField.
            case "UserDefinedFields":
                currentFieldIsUserDefined_ = true;
                break;
            case "Header":
                // Header and Trailer take fixed ids and names here because attributeMet reads
                // attributes only for Message, Field and DefaultField.
                currentGroup_ = new ELTFieldGroupMetaData();
                currentGroup_.setGroupId("_HeaderMetaData_");
                currentGroup_.setGroupName("Header");
                break;
            case "Trailer":
                currentGroup_ = new ELTFieldGroupMetaData();
                currentGroup_.setGroupId("_TrailerMetaData_");
                currentGroup_.setGroupName("Trailer");
                break;
        }
    }

    public void elementEndMet(String elementName)
    {
        switch (elementName) {
            case "Field":
                AbstractFieldMetaData fieldMeta =
                    fieldsMetaData_.getFieldMetaData(fieldName_);
                // An unknown field name is logged and then thrown out of this callback as
                // ELTIllegalFieldException.
                if (fieldMeta == null) {
                    String message = "Metadata is not found for field '"+
                        fieldName_+"'";
                    ELTSystem.getLogFacility().error().write(message);
                    throw new ELTIllegalFieldException(message);
                }
                final int fieldNumber = fieldMeta.getTag();
                if (currentFieldIsUserDefined_)
                {
                    currentGroup_.addUserDefinedField(fieldNumber,
                                       fieldName_, fieldRequiredFlag_,
                                       fieldEncryptedFlag_,fieldCondition_);
                }
                else
                {
                    currentGroup_.addField(fieldNumber,
                                           fieldName_, fieldRequiredFlag_,
                                           fieldEncryptedFlag_, fieldCondition_);
                }
                break;
            case "Group":
                // Pairs with the openGroup call made at the Group start.
                currentGroup_.closeCurrentGroup();
                break;
            case "DefaultField":
                // Either the name or the value stays null if its attribute was absent, since the
                // start resets both.
                currentGroup_.addDefaultField(defaultFieldName_,
                                              defaultFieldValue_);
                break;
            case "Message":
                /* put message metadata */
                if (groupsMetaData_ != null) {
                    // The group is stored under its id, which is the message's type attribute.
                    groupsMetaData_.addMessageMetaData(currentGroup_.getGroupId(),
                                                       currentGroup_);
                }
                /* read message metadata */
                ELTMessageMetaData msgMeta = new ELTMessageMetaData
                    (currentGroup_.getMessageFields(),
                     currentGroup_.getMessageFieldsRequiredFlags(),
                     currentGroup_.getMessageFieldsRepeatingFlags(),
                     currentGroup_.getMessageUnencryptedFields());
                // The message metadata is built from the group's field, required, repeating and
                // unencrypted arrays. It keeps a link back to the group, is stored under the same
                // id, and gains a user-defined part when the group has any user-defined fields.
                msgMeta.setFieldGroupMetadata(currentGroup_);
                readMessages_.addMessageMetaData(currentGroup_.getGroupId(),
                                                 msgMeta);
                addUserDefinedMessagesMetaData(currentGroup_, msgMeta);
                // Cleared after committing; the next Message, Header or Trailer start creates a
                // new group.
                currentGroup_ = null;
                break;
            case "UserDefinedFields":
                currentFieldIsUserDefined_ = false;
                break;
            case "Header":
                /* put message metadata */
                if (groupsMetaData_ != null) {
                    groupsMetaData_.addHeaderMetaData(currentGroup_);
                }
                /* read message metadata */
                msgMeta = new ELTMessageMetaData
                    (currentGroup_.getMessageFields(),
                     currentGroup_.getMessageFieldsRequiredFlags(),
                     currentGroup_.getMessageFieldsRepeatingFlags(),
                     currentGroup_.getMessageUnencryptedFields());
                msgMeta.setFieldGroupMetadata(currentGroup_);
                // Same conversion as for a Message, but stored as the single header entry rather
                // than under a type.
                readMessages_.setHeaderMetaData(msgMeta);
                addUserDefinedMessagesMetaData(currentGroup_, msgMeta);
                currentGroup_ = null;
                break;
            case "Trailer":
                /* put message metadata */
                if (groupsMetaData_ != null) {
                    groupsMetaData_.addTrailerMetaData(currentGroup_);
                }
                /* read message metadata */
                msgMeta = new ELTMessageMetaData
                    (currentGroup_.getMessageFields(),
                     currentGroup_.getMessageFieldsRequiredFlags(),
                     currentGroup_.getMessageFieldsRepeatingFlags(),
                     currentGroup_.getMessageUnencryptedFields());
                msgMeta.setFieldGroupMetadata(currentGroup_);
                // Same as the header, but stored as the single trailer entry.
                readMessages_.setTrailerMetaData(msgMeta);
                addUserDefinedMessagesMetaData(currentGroup_, msgMeta);
                currentGroup_ = null;
                break;
            case "Messages":
                // Runs when the root closes, after every nested Message, Header and Trailer has
                // been stored.
                readMessages_.assignHeaderTrailerMetaData();
                break;
        }
    }

    public void attributeMet(String elementName,
                                String attributeName,
                                String attributeValue)
    {
        switch (elementName) {
            case "Field":
                switch (attributeName) {
                    case "name":
                        fieldName_ = attributeValue;
                        break;
                    case "requiredFlag":
                        // Maps required to 1, optional to 0 and conditional to 2; any other word
                        // leaves the value set at the Field start, which is 0.
                        switch (attributeValue) {
                            case "required":
                                fieldRequiredFlag_ = 1;
                                break;
                            case "optional":
                                fieldRequiredFlag_ = 0;
                                break;
                            case "conditional":
                                fieldRequiredFlag_ = 2;
                                break;
                        }
                        break;
                    case "encryptedFlag":
                        // Kept verbatim; the start default "none" applies when this attribute is
                        // absent.
                        fieldEncryptedFlag_ = attributeValue;
                        break;
                    case "condition":
			fieldCondition_ = attributeValue;
			break;

		}
                break;
            case "Message":
                // The type attribute becomes the group id, the key under which elementEndMet
                // stores the message.
                if (attributeName.equals("type")) {
                    currentGroup_.setGroupId(attributeValue);
                } else 
                if (attributeName.equals("name")) {
                    currentGroup_.setGroupName(attributeValue);
                }
                
                break;
            case "DefaultField":
                if (attributeName.equals("name")) {
                    defaultFieldName_ = attributeValue;
                } else
                if (attributeName.equals("value")) 
                {
                	defaultFieldValue_ = attributeValue;
                }
                
                break;
        }
    }
    /**
     * Static helper shared by the Message, Header and Trailer ends; its parameter shadows the
     * field of the same name. When the group has no user-defined fields, msgMeta is left without a
     * user-defined part. Otherwise a second ELTMessageMetaData, built from the user-defined tags,
     * required flags and repeating flags, is attached.
     */
    protected static void addUserDefinedMessagesMetaData
           (ELTFieldGroupMetaData currentGroup_,
           ELTMessageMetaData msgMeta)
    {
                /* add  user-defined fields metadata */
                int[] userDefinedFields= currentGroup_.getUserDefinedMessageFields();
                
                if (userDefinedFields.length>0)
                {
                        msgMeta.setUserDefinedFieldsMetaData(new ELTMessageMetaData
                        (userDefinedFields,
                        currentGroup_.getRequiredFlagsOfUserDefinedFields(),
                        currentGroup_.getRepeatingFlagsUserDefinedFields()));
                }
    }

    //=========================
    //      Data members
    //=========================

    protected ELTMessagesMetaData groupsMetaData_;
    /**
     * Name-to-tag lookup; it must be set before parsing because every Field and Group element uses
     * it, while groupsMetaData_ above may stay null.
     */
    protected FieldsMetaData fieldsMetaData_;
    /**
     * Receives every finished message, header and trailer; it must be set before parsing.
     */
    protected ELTAllMessagesMetaData readMessages_;
    /**
     * Group under construction; null before the first and between top-level Message, Header and
     * Trailer elements.
     */
    protected ELTFieldGroupMetaData currentGroup_;
    protected String defaultFieldName_;
    protected String defaultFieldValue_;
    protected String fieldCondition_;
    protected String fieldName_;
    protected String fieldEncryptedFlag_;
    /**
     * Holds the code 0, 1 or 2 as mapped in attributeMet.
     */
    protected int fieldRequiredFlag_;
    /**
     * True only between a UserDefinedFields start and its end.
     */
    protected boolean currentFieldIsUserDefined_;
	
}
