package com.zalrizo.eltrader.message.fieldgroup;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTAllMessagesMetaData;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTFieldGroupMetaData;
import com.zalrizo.eltrader.message.ELTFieldVersionSpecificMetaData;
import com.zalrizo.eltrader.message.ELTMessageMetaData;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.expr.ExprException;

/**
 * A class that validates a <code>ELTFieldGroup</code> object according to the current <code>ELTMessageMetaData</code>.
 *
 */
public class ELTFieldGroupValidator {
    /**
     * Checks if this field group is valid according to <code>ELTMessageMetaData</code>
     * of the default protocol version.
     * @param errors if the field group is invalid and this parameter is not null then buffer will be filled with an error message.
     * If the group is valid it will not be filled.
     * @param messageName message name in protocol (e.g. D).
     * @return true if valid, false if invalid.
     */
    public static final boolean isValid(ELTFieldGroup fg, StringBuffer errors, String messageName, int groupTag) {
        return isValid (fg, errors, ELTSystem.protocol().getDefaultVersion(), messageName, groupTag);
    }

    /**
     * Checks if this field group is valid according to <code>ELTMessageMetaData</code>
     * of a given protocol version.
     * @param errors if the field group is invalid and this parameter is not null then buffer will be filled with an error message.
     * If the group is valid it will not be filled.
     * @param protocolVersion name of the protocol version the group to be checked against.
     * @param messageName message name in protocol (e.g. D).
     * @return true if valid, false if invalid.
     */
    public static final boolean isValid(ELTFieldGroup fg, StringBuffer errors, String protocolVersion, String messageName, int groupTag) {
        boolean result = true;
        // The holder lets addError start a new buffer when errors is null; otherwise messages are
        // appended to the caller's buffer.
        ObjectHolder errorBuffer = new ObjectHolder(errors);

        // A null group is reported as valid without any metadata lookup, so none of the exceptions
        // below can be thrown for it.
        if (null != fg) {
            if (null == protocolVersion)
                throw new IllegalStateException("Protocol version is not defined.");
            ELTAllMessagesMetaData messagesMetaData = ELTSystem.protocol().getMessagesMetaData(protocolVersion);
            if (null == messagesMetaData)
                throw new IllegalStateException("There is no metadata for '" + protocolVersion + "'.");
            else {
                ELTMessageMetaData metaData = messagesMetaData.getMessageMetaData(messageName);
                if (null == metaData)
                    throw new IllegalStateException("There is no metadata for message '" + messageName + "' in '" + protocolVersion + "'.");

                ELTFieldGroupMetaData fgMD = metaData.getFieldGroupMetadata();
                int[] requiredFields = fgMD.getGroupFields(groupTag);
                FieldsMetaData fmd = ELTSystem.protocol().getFieldsMetaData(protocolVersion);
                
                
                // Every field of the group is visited, not only required ones. Flag 1 means
                // required and flag 2 means conditionally required; any other flag only gets the
                // value check further down.
                for (int requiredField : requiredFields) {
                	ELTField currentField = fg.getFieldIfSet(requiredField);
                    if (1 == fgMD.getRequiredFieldFlag(requiredField)) { // required
                        if (null == currentField || !currentField.isSet()) {
                            result = false;
                            addRequiredMustHaveAValueError(errorBuffer, requiredField);
                        }
                    } else if (2 == fgMD.getRequiredFieldFlag(requiredField)) { // conditionally required
                        ELTMessageBoolExpr condition = fgMD.getCondition(requiredField);
                        try {
                            // The field is reported missing only when the condition holds. An
                            // optional field that is absent is never an error.
                            if (condition.evaluate(fg) && (null == currentField || !currentField.isSet())) {
                                result = false;
                                addConditionalMustHaveAValueError(errorBuffer, condition.toSQLString(), requiredField);
                            }
                        }
                        catch(ExprException e) {
                            result = false;
                            addConditionalMustHaveAValueError(errorBuffer, condition.toSQLString(), requiredField);
                        }
                    }

                    // Values are checked only for set fields with version-specific metadata. This
                    // applies to optional fields as well as required ones.
                    if ((null != currentField && currentField.isSet()) && fmd.getFieldMetaData(requiredField) instanceof ELTFieldVersionSpecificMetaData) {
                        ELTFieldVersionSpecificMetaData fmdV = (ELTFieldVersionSpecificMetaData) fmd.getFieldMetaData(requiredField);
                        if (null != fmdV && !currentField.isValid(fmdV.getValidationInfo(), fmdV.getValidationStyle())) {
                            result = false;
                            addInvalidValueError(errorBuffer, currentField);
                        }
                    }
                }
            }
        }

        // Checking does not stop at the first problem. All errors are collected, and the result is
        // false if any check failed.
        return result;
    }


    protected static final void addRequiredMustHaveAValueError(ObjectHolder errorBuffer, int field) {
    	addError(errorBuffer, "Field " + describeField(field) + " must have a value.");
    }
    
    protected static final void addConditionalMustHaveAValueError(ObjectHolder errorBuffer, String condition, int field) {
    	addError(errorBuffer, "Conditional field " + describeField(field) + " (" + condition + ") must have a value.");
    }

    protected static final void addInvalidValueError(ObjectHolder errorBuffer, ELTField field) {
        AbstractFieldMetaData fmd = ELTSystem.protocol().getFieldsMetaData().getFieldMetaData(field.tag());

        String value = field.stringValue();

        // try to reverse-translate
        if (fmd.hasValues()) {
            // The message shows the value's description when the metadata has one. The raw value
            // is kept if the description is null or empty.
            Object translation = fmd.getDescriptionForValue(value);
            if (null != translation && translation.toString().length() > 0) value = translation.toString();
        }

    	addError(errorBuffer, "Field " + describeField(field.tag()) + " has invalid value: '" + value + "'.");
    }
    
    /**
     * Messages are joined with a single space, e.g. "A." then "B." gives "A. B.".
     */
    protected static final void addError(ObjectHolder errorBuffer, String aMsg) {
        StringBuffer sb = (StringBuffer) errorBuffer.getObject();
        if (null == sb) {
            sb = new StringBuffer(aMsg);
            errorBuffer.setObject(sb);
        } else
            sb.append(" ").append(aMsg);
    }
    
    private static final String describeField(int aTag) {
        // The result has the form '44 : name', with the tag number and the field name from
        // metadata, quoted in single quotes.
        String desc = ELTField.getFieldMetaData(aTag).getName();
        
        StringBuilder retVal = new StringBuilder(50);
        retVal.append('\'');
        retVal.append(aTag).append(" : ").append(desc);
        retVal.append('\'');
        
        return retVal.toString();
        
    }
}
