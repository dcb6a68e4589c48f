package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.engine.ELTValidationMode;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldVersionSpecificMetaData;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupValidator;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;

/**
 * Provides functions which implement FIX message validations.
 * @see ELTFieldGroupValidator
 */
public final class ELTIndexedFixValidator extends ELTFieldGroupValidator {

    /**
     * Validates FIX message.
     * @param msg message to validate
     * @param outBuf during process of validation the produced result goes to this buffer
     * @param validationMode defines validation behavior
     * @return true if message is successfully validated and false otherwise.
     */
    public static boolean validateMessage(ELTIndexedFieldGroup msg,
            ObjectHolder<StringBuffer> outBuf,
            ELTValidationMode validationMode) {

        // The initial false is always overwritten by the validation call below, so it carries no
        // meaning.
        boolean result = false;

        // Header and trailer fields are included here, unlike validateMessageBodyOnly, because the
        // group's own required and conditional index lists are used.
        result = validateFieldGroup(msg, outBuf, validationMode);
        // tag 16584 carries the validation error text
        if (!result) {
            // On failure the accumulated error text is stored on the message itself, creating the
            // field if absent, so callers can read the reason from the message.
            msg.createFieldByTag(16584).setValue(outBuf.getObject().toString());
        } else {
            // A successful pass removes any error text left from an earlier failed validation, so
            // a stale reason never survives.
            msg.removeFieldByTag(16584);
            
        }
        
        return result;
    }
    

    /**
     * Validates only body of FIX message.
     * @param msg message which body has to be validated
     * @param outBuf if during process of validation errors are encountered the produced result goes to this buffer
     * @param validationMode defines validation behavior
     * @return true if message's body is successfully validated and false otherwise.
     */
    public static boolean validateMessageBodyOnly(ELTIndexedFieldGroup msg,
            ObjectHolder<StringBuffer> outBuf,
            ELTValidationMode validationMode) {
        boolean result = true;
        // The cast assumes msg is a top-level message; a subgroup passed here would fail with a
        // ClassCastException.
        ELTIndexedMessageMetaData msgMetaData = (ELTIndexedMessageMetaData) msg.metadata_;
        // Only the body index lists are checked, so header and trailer fields are neither required
        // nor condition-tested here.
        result = validateGroupFields(msg, msgMetaData.bodyRequiredGroupFieldIndexes_,
                msgMetaData.bodyConditionalGroupFieldIndexes_, outBuf, validationMode);
        // tag 16584 carries the validation error text
        if (!result) {
            msg.createFieldByTag(16584).setValue(outBuf.getObject().toString());
        } else {
            msg.removeFieldByTag(16584);
        }
        
        return result;
    }

    
    /**
     * Checks if all first fields in entire sub group tree are set. Since all optimized readers are supposing that
     * subgroup instances start always with pre-defined field it is important to validate it during construction of
     * message.
     * 
     * @param subgroup group whose subgroup tree is checked
     * @param outError validation errors if any
     * @return true if every subgroup starts with its first field set
     */
    public static final boolean isFirstFieldSetInSubgroups(ELTIndexedFieldGroup subgroup,
            ObjectHolder<StringBuffer> outError) {
        boolean result = true;
        ELTIndexedFieldGroupMetaData metaData = subgroup.metadata_;
        // The message level has no leading field rule; only repeating subgroup instances must
        // start with their first field.
        if (!metaData.isItMsgMetaData()) {
            int firstFieldTag = metaData.getFirstFieldTagInTheGroup();
            ELTField firstField = subgroup.getFieldByTag(firstFieldTag);
            result = (null != firstField && firstField.isSet());
            if (!result) {
                addError(outError, "Subgroup '" + metaData.getGroupTag()
                        + "' has always to be started with tag '" + firstFieldTag + "'");
            }
        } else {
            // tag 35 is the FIX message type
            String msgType = subgroup.getFieldByTag(35).stringValue();
            // For the message level a heading naming the message type is written first, so later
            // subgroup errors appear under it.
            addError(outError, "Message '" + msgType + "':");
        }
        
        // Stops at the first failure; deeper subgroups are not visited once any check has failed.
        if (!result || !metaData.doesHaveSubgroup()) {
            return result;
        }

        // check the rest of groups
        int index = 1;
        int fieldsCount = metaData.getIndexSize();
        // Index 0 is skipped; loops over group field indexes here start at 1.
        for (; index < fieldsCount && result; ++index) {
            // if it's an index of some repeating subgroup
            if (metaData.isItSubgroupIndex(index)) {
                ELTIndexedFieldGroup[] groups = subgroup.getSubgroupListByIndexImpl(index);
                if (null != groups) {
                    for (int i = 0, len = groups.length; i < len && result; ++i) {
                        // Recursion walks the whole subgroup tree; the loop condition stops at the
                        // first subgroup that fails.
                        result = isFirstFieldSetInSubgroups(groups[i], outError);
                    }
                }
            }
        }

        return result;
    }

    
    /**
     * Validate <code>FieldGroup</code>.
     * 
     * @param subgroup <code>FieldGroup</code> object to be validated
     * @param outError validation errors if any
     * @param validationMode defines validation behavior
     * @return validation result
     */
    public static boolean validateFieldGroup(ELTIndexedFieldGroup subgroup, ObjectHolder<StringBuffer> outError, ELTValidationMode validationMode) {
        boolean result = true;
        ELTIndexedFieldGroupMetaData metaData = subgroup.metadata_;
        
        result = validateGroupFields(subgroup, metaData.getRequiredGroupFieldIndexes(),
                metaData.getConditionalGroupFieldIndexes(), outError, validationMode);

        return result;
    }

    
    /**
     * Tag 16590 set to true on a group switches off all its checks, including those of its nested
     * subgroups.
     */
    private static boolean isValidationBypassed(ELTIndexedFieldGroup subgroup) {
        ELTField bypassField = subgroup.getFieldByTag(16590);
        if (null != bypassField && bypassField.booleanValue()) {
            return true;
        }
        return false;
    }
    
    private static boolean validateGroupFields(ELTIndexedFieldGroup subgroup, int[] requiredFields,
            int[] conditionalFields, ObjectHolder<StringBuffer> outError, ELTValidationMode validationMode) {

        // if validation is explicitly bypassed
        if (isValidationBypassed(subgroup)) {
            // A bypassed group reports success without touching outError.
            return true;
        }
        
        boolean result = true;

        // OFF skips every check, including inner subgroups, so the result stays true.
        if (validationMode != ELTValidationMode.OFF) {
            ELTIndexedFieldGroupMetaData metaData = subgroup.metadata_;
            // Validate required fields
            for (int index : requiredFields) {
                ELTField field = subgroup.getFieldByGroupFieldIndex(index);
                if (null == field || !field.isSet()) {
                    // Every missing required field is reported, not just the first, so outError
                    // lists them all.
                    addRequiredMustHaveAValueError(outError, metaData.getFieldTagByGroupFieldIndex(index));
                    result = false;
                }
            }

            // Conditional and value checks run only in ON; other non-OFF modes check required
            // fields and recurse into subgroups only.
            if (validationMode == ELTValidationMode.ON) {
	            // Validate conditional fields
	            for (int index : conditionalFields) {
	                boolean isMissing = false;
	                BoolExpr condition = metaData.getConditionByGroupFieldIndex(index);
	                // The condition object is shared metadata, so evaluation is serialized per
	                // condition across threads validating at once.
	                synchronized (condition) {
	                    try {
	                        ELTField field = subgroup.getFieldByGroupFieldIndex(index);
	                        isMissing = (condition.evaluate(subgroup) && (null == field || !field.isSet()));
	                    } catch(ExprException 
	                            e) {
	                        // A condition that cannot be evaluated counts as a missing field, so
	                        // expression errors make validation fail rather than pass.
	                        isMissing = true;
	                    }
	                }
	                
	                if (isMissing) {
	                    int tag = metaData.getFieldTagByGroupFieldIndex(index);
	                    addConditionalMustHaveAValueError(outError, condition.toSQLString(), tag);
	                    result = false;
	                }
	            }
                
                // Validate field values (tag 8, BeginString, is skipped)
                ELTIndexedProtocolVersion metaDataset = metaData.protocolVersion_;
                // Maps a group field index back to the protocol-wide field index used by
                // getFieldMetadataByIndex.
                int[] reverseGroupFieldIndexes = metaData.reverseGroupFieldIndexesList_;
                
                for (int index = 1, len = metaData.indexSize_; index < len; ++index) {
                    ELTField field = subgroup.getFieldByGroupFieldIndex(index);
                    // Unset fields are not value-checked; their absence is handled by the required
                    // and conditional checks above.
                    if (null != field && field.tag() != 8 && field.isSet()) {
                        ELTFieldVersionSpecificMetaData fieldMetaData =
                                metaDataset.getFieldMetadataByIndex(reverseGroupFieldIndexes[index]);
                        // Fields with no version-specific metadata are accepted without a value
                        // check.
                        if (null != fieldMetaData && !field.isValid(fieldMetaData.getValidationInfo(),
                                fieldMetaData.getValidationStyle())) {
                            addInvalidValueError(outError, field);
                            result = false;
                        }
                    }
                }
            }

            // Validate inner subgroups
            for (int i = 1, len = metaData.indexSize_; i < len; ++i) {
                ELTField field = subgroup.getFieldByGroupFieldIndex(i);

                // Any failure while recursing is rethrown with the group tag and field, so the
                // failing spot is named in the stack trace.
                try {
                    // if it's an index of some repeating subgroup
                    if (null != field && metaData.isItSubgroupIndex(i) && field.intValue() > 0
                            && subgroup.doesFieldExistByGroupFieldIndex(i)) {

                        // A count field with a value of zero or less, or one that does not exist
                        // in the group, is skipped, so empty groups are never iterated.
                        for (int j = 0, count = subgroup.getSubgroupCountByTag(field.tag()); j < count; ++j) {
                            ELTIndexedFieldGroup subgroup2 = subgroup.getSubgroupByTag(field.tag(), j);
                            // Recursion does not stop at the first failing instance, so errors
                            // from every instance are collected.
                            if (!validateFieldGroup(subgroup2, outError, validationMode)) {
                                result = false;
                            }
                        }

                    }
                } catch (Throwable t) {
                    throw new RuntimeException("Error processing field group " + metaData.groupTag_ + ", field " + field, t);
                }
            }
        }

        return result;
    }

    /**
     * Only static members; instances are not meant to exist.
     */
    private ELTIndexedFixValidator() {
    }

}
