package com.zalrizo.eltrader.message.fieldgroup;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.IELTConnectionConfig;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTFieldGroupWalkerAdapter;
import com.zalrizo.eltrader.message.ELTIllegalFieldException;
import com.zalrizo.eltrader.message.IELTGroupFieldsIterator;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFieldGroupMetaData;
import com.zalrizo.eltrader.message.timeprecision.IFieldsTimePrecisionSchema;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.DefaultEqualComparator;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.IEqualComparator;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.value.datetime.SubSecondPrecision;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Stack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class for field group contents.
 * 
 */
public final class ELTFieldGroupContentUtils {
    private ELTFieldGroupContentUtils() {
    }

    /**
     * Copies fields from a group specified to this one overwriting all existing values.
     * 
     * @param srcContent content from which to copy values. 
     * @param destContent content to which to copy values.
     * @param skipNullValues skip the fields with null values
     */
    public static void addFieldsFromGroup(IELTFieldGroupContent srcContent, IELTFieldGroupContent destContent, boolean skipNullValues) {
        addFieldsFromGroup(srcContent, destContent, skipNullValues, true, true);
    }

    /**
     * Copies fields from a group specified to this one.
     * 
     * @param srcContent content from which to copy values. 
     * @param destContent content to which to copy values.
     * @param skipNullValues skip the fields with null values
     * @param overwriteExisting if true then replace the fields in this group with the fields from the other group.
     *          Otherwise keep the existing values. 
     */
    public static void addFieldsFromGroup(IELTFieldGroupContent srcContent,
            IELTFieldGroupContent destContent, boolean skipNullValues, boolean overwriteExisting) {
        addFieldsFromGroup(srcContent, destContent, skipNullValues, overwriteExisting,
                srcContent.getClass().equals(
                        destContent.getClass()));
    }

    /**
     * Copies fields from a group specified to this one.
     *
     * @param srcContent content from which to copy values.
     * @param destContent content to which to copy values.
     * @param skipNullValues skip the fields with null values
     * @param overwriteExisting if true then replace the fields in this group with the fields from the other group.
     *          Otherwise keep the existing values.
     * @param cloneGroups if true then clone the subgroups, otherwise just add reference to the group.
     */
    public static void addFieldsFromGroup(IELTFieldGroupContent srcContent,
            IELTFieldGroupContent destContent, boolean skipNullValues, boolean overwriteExisting, boolean cloneGroups) {
        synchronized (srcContent) {
            synchronized (destContent) {
                boolean destExtendable = destContent instanceof ELTFieldGroupContentIndexed;
                ELTIndexedFieldGroupMetaData destIndexedMetaData = destExtendable ? ((ELTFieldGroupContentIndexed) destContent).getMetadata() : null;
                for (Iterator iter = srcContent.getContent(); iter.hasNext();) {
                    Object  obj = iter.next();
                    if (obj instanceof ELTField) {
                        ELTField other = (ELTField) obj;
                        if ((skipNullValues && other.isNull()) || (!overwriteExisting && destContent.isFieldSet(other.tag())))
                            continue;
                        destContent.addField((ELTField) other.clone());
                    } else {
                        for (Iterator iterForSeveralEntries = (Iterator) obj; iterForSeveralEntries.hasNext();) {
                            ELTFieldGroup other = (ELTFieldGroup) iterForSeveralEntries.next();
                            if (!destExtendable) {
                                destContent.addFieldGroup(cloneGroups ? other.clone() : other);
                            } else {
                                if (destIndexedMetaData.isItSubgroupTag(other.getGroupTag())) {
                                    destContent.addFieldGroup(cloneGroups ? other.clone() : other);
                                } else {
                                    destContent.removeField(other.getGroupTag());
                                    ELTSystem.getLogFacility().warning().write(2,
                                            "Subgroup " + other.getGroupTag() + " from message [" + srcContent.getThisGroup() + 
                                            "] was not copied to [" + destContent.getThisGroup() + "] because it is not present in destination's metadata.");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies fields from a group specified to this one.
     *
     * @param srcContent content from which to copy values.
     * @param destContent content to which to copy values.
     * @param skipNullValues skip the fields with null values
     * @param overwriteExisting if true then replace the fields in this group with the fields from the other group.
     *          Otherwise keep the existing values.
     */
    public static void addFieldsFromGroupWithoutSubgroups(IELTFieldGroupContent srcContent,
            IELTFieldGroupContent destContent, boolean skipNullValues, boolean overwriteExisting) {
        synchronized (srcContent) {
            synchronized (destContent) {
                for (Iterator iter = srcContent.getContent(); iter.hasNext();) {
                    Object  obj = iter.next();
                    if (obj instanceof ELTField) {
                        ELTField other = (ELTField) obj;
                        if ((skipNullValues && other.isNull()) || (!overwriteExisting && destContent.isFieldSet(other.tag())))
                            continue;
                        destContent.addField((ELTField) other.clone());
                    }
                }
            }
        }
    }

    /**
     * Copies fields from given tags from this group to a group specified.
     * 
     * @param srcContent content from which to copy values. 
     * @param destContent content to which to copy values.
     * @param tags tags to copy.
     */
    public static final void addFieldsFromGroup(IELTFieldGroupContent srcContent,
            IELTFieldGroupContent destContent, int[] tags) {
        synchronized (srcContent) {
            synchronized (destContent) {
                for (int i = tags.length - 1; i >= 0; i--) {
                    ELTField f = srcContent.getFieldIfSet(tags[i]);
                    if (f != null)
                        destContent.getField(tags[i]).setValue(f);
                }
            }
        }
    }

    public static void copyFieldsFromGroup(IELTFieldGroupContent srcContent,
            IELTFieldGroupContent destContent, int[] tags) {
        synchronized (srcContent) {
            synchronized (destContent) {
                for (int i = tags.length - 1; i >= 0; i--) {
                    ELTValue f = srcContent.getFieldIfSet(tags[i]);
                    if (f != null && !f.isNull())
                        destContent.getField(tags[i]).setValue(f);
                    else
                        destContent.removeField(tags[i]);
                }
            }
        }
    }

    /**
     * Returns the concatenated string containing the string representation of all fields in this group.
     * @param allFields if true then return string representation of all fields (not only set). 
     * @return the concatenated string containing the string representation of all fields in this group.
     */
    public static final String stringValue(IELTFieldGroupContent content, boolean allFields) {        
        return stringValue(content, allFields, resolveSubSecondPrecision(content), null);
    }

    /**
     * Returns the concatenated string containing the string representation of all fields in this group.
     * @param allFields if true then return string representation of all fields (not only set).
     * @param precision precision of time values, unless the schema gives one for the field.
     * @return the concatenated string containing the string representation of all fields in this group.
     */
    public static final String stringValue(IELTFieldGroupContent content,
            boolean allFields, SubSecondPrecision precision, @Nullable IFieldsTimePrecisionSchema schema) {
        return stringValue(content, allFields, precision, schema, EmptyArrays.INT_ARRAY);
    }
    
    /**
     * Returns the concatenated string containing the string representation of all fields in this group.
     * 
     * @param allFields if true then return string representation of all fields (not only set).
     * @param precision precision of time values, unless the schema gives one for the field.
     * 
     * @param excludedTags sorted IDs of fields to be excluded. Unless all fields are requested, field types 4 and 27 are not shown;
     *   in a top-level message begin string (8), body length (9), msgtype (35) and checksum (10) are shown if set
     * 
     * @return the concatenated string containing the string representation of all fields in this group.
     */
    public static final String stringValue(IELTFieldGroupContent content,
            boolean allFields, SubSecondPrecision precision, 
            @Nullable IFieldsTimePrecisionSchema schema, @Nonnull int[] excludedTags) {
        
        StringBuilder sb = new StringBuilder(1000);

        try {
            IELTGroupFieldsIterator fieldsIter = content.getFields(allFields);
            
            if (allFields) { // processing subgroups and all fields
                while (fieldsIter.hasNext())
                    appendField(sb, fieldsIter.next(), precision, schema);
            }
            else { // processing only set fields
                if (0 == content.getGroupTag()) { // top level message
                    final ELTField beginStr = content.getFieldIfSet(8);
                    final ELTField bodyLength = content.getFieldIfSet(9);
                    final ELTField chkSum = content.getFieldIfSet(10);
                    final ELTField msgType = content.getFieldIfSet(35);

                    if (null != beginStr) appendField(sb, beginStr, precision, schema);
                    if (null != bodyLength) appendField(sb, bodyLength, precision, schema);
                    if(null != msgType) appendField(sb, msgType, precision, schema);

                    while (fieldsIter.hasNext()) {
                        ELTField currField = fieldsIter.next();
                        if (currField != beginStr &&
                                currField != bodyLength &&
                                currField != msgType &&
                                currField != chkSum &&
                                currField.type() != Value.typeRawDataLen && 
                                currField.type() != Value.typeLength &&
                                Arrays.binarySearch(excludedTags, currField.tag()) < 0) {
    
                            if (currField.type() == Value.typeRawData && currField.isSet()) 
                                // raw data is preceded by its length field
                                appendRawDataLength(sb, currField);
                            appendField(sb, currField, precision, schema);
                        }
                    }
                    
    				if (null != chkSum) appendField(sb, chkSum, precision, schema);
                }
                else { // found a sub group
                	
                	if (null == content.getFirstFieldInGroup() && null != content.getSuperGroup())
                		throw new ELTIllegalFieldException("First field has to be marked in a subgroup " + content.getGroupTag());

                    while (fieldsIter.hasNext()) {
                        ELTField currField = fieldsIter.next();

                        if(currField.type() != Value.typeRawDataLen && 
                    	   currField.type() != Value.typeLength &&
                               Arrays.binarySearch(excludedTags, currField.tag()) < 0) {

                            if (currField.type() == Value.typeRawData && currField.isSet()) 
                                // raw data is preceded by its length field
                                appendRawDataLength(sb, currField);
                            appendField(sb, currField, precision, schema);
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            ELTSystem.getLogFacility().error().write(e);
            return null;
        }
        
        return sb.toString();
    }
    
    /**
     * Writes the string representation for a group.
     *
     * @param writer where the group is written.
     */
    public static final void dumpFieldGroup(Writer writer, IELTFieldGroupContent content) {
        SubSecondPrecision precision = resolveSubSecondPrecision(content);
        IELTGroupFieldsIterator fieldsIter = content.getFields(false);
        try {
            while (fieldsIter.hasNext()) {
                ELTField field = fieldsIter.next();
                if (!field.isSet()) continue;
                writer.write('|');
                writer.write(String.valueOf(field.tag()));
                writer.write(':');
                writer.write(field.name());
    			writer.write(" = ");
                writer.write(field.stringValue(null, precision));
            }

            writer.write('|');
        }
        catch (IOException ex) {}
    }

    /**
     * Appends the string representation of the <code>ELTField</code> to the <code>Appendable</code>.
     */
    private static final void appendField(Appendable sb,
            ELTField field, SubSecondPrecision defaultPrecision,
            @Nullable IFieldsTimePrecisionSchema schema) throws IOException {
        if (field.isSet()) {
            sb.append(field.getStringTag());
            sb.append('=');
            if(null != schema) {
                int fieldType = field.type();
                if(Value.isTypeRepresentedAsTimeOnly(fieldType) || Value.isTypeRepresentedAsTime(fieldType))
                    defaultPrecision = schema.getTimePrecisionByTag(field.tag());
            }
            field.append(sb, null, defaultPrecision);
            sb.append('\u0001');
        }
    }
    
    private static final void appendRawDataLength(Appendable sb, ELTField field) throws IOException {
        // add RawDataLength field for the given raw data field
        ELTField rawDataFieldLength = new ELTField(ELTSystem.protocol().getTagOfRawDataLengthField(field.tag())); 
        rawDataFieldLength.setValue(field.stringValue().length());
        appendField(sb, rawDataFieldLength, SubSecondPrecision.NONE, null);
    }

    /**
     * Sets group for all subgroups and fields of the same group. Works recursively for
     * all underlying subgroups.
     * 
     * @param fg content the target group should be set for.
     * @param tg target group.
     */
    public static final void setThisGroupRecursively(IELTFieldGroupContent fg, final ELTFieldGroup tg) {
        ELTFieldGroup fromG = fg.getThisGroup();  // group changed from
        fg.setThisGroup(tg);
        if (null != fromG) {
            new ELTFieldGroupWalkerAdapter() {
                final Stack<ELTFieldGroup> fieldGroups_ = new Stack<ELTFieldGroup>();

                @Override
                protected void fieldGroupStartMet(ELTFieldGroup g) {
                    if (fieldGroups_.empty())
                        // continue, as looking for subgroups
                        fieldGroups_.push(g);
                    else {
                        g.setSuperGroup(fieldGroups_.peek());
                        fieldGroups_.push(g);
                    }
                }
                @Override
                protected void fieldGroupEndMet(ELTFieldGroup g) {
                    fieldGroups_.pop();
                }
            }.walkThrough(fromG);
        }
    }

    public static final boolean equal(ELTField[] field, ELTField[] tls) {
        return arraysEqual(field, tls, FieldComparator.getThisInstance());
    }

    private static final boolean arraysEqual(Object[] o1, Object[] o2, IEqualComparator comp) {
        if ((null == o1 && null == o2) || o1 == o2) return true;
        if ((null != o1 && null == o2) || (null != o2 && null == o1)) return false;
        if (o1.length != o2.length) return false;
        
        boolean isEqual = true;
        
        for (int i = 0, size = o1.length; isEqual && i < size; i++) {
            isEqual = comp.isEqual(o1[i], o2[i]);
        }
        
        return isEqual;
    }
    
    private final static class FieldComparator extends DefaultEqualComparator
    {
        private static final long serialVersionUID = 1L;

        private static FieldComparator INSTANCE = new FieldComparator();
        
        public static FieldComparator getThisInstance() {
            return INSTANCE;
        }
        
        @Override protected boolean checkEquality(Object o1, Object o2) {
            return ((ELTField)o1).equalsWithValue((ELTField)o2);
        }
    } 
    
	private static SubSecondPrecision resolveSubSecondPrecision(
			IELTFieldGroupContent content) {
		ELTField isSystemMessageField = content.getFieldIfSet(16575);
		if (isSystemMessageField == null
				|| !isSystemMessageField.booleanValue()) {
			ELTField connField = content.getFieldIfSet(16576);
			if (connField != null) {
				ELTConnectionName connName = new ELTConnectionName(connField.stringValue());
				IELTConnectionConfig config = ELTEngineUtil
						.getConnectionConfig(connName);
				if (config != null) {
					return config.getSubSecondPrecision();
				}
			}
		}
		return SubSecondPrecision.NANOSECONDS;
	}
    
	  /**
	     * Checks if any of the groups has the field set.
	     */
	    public static boolean isFieldSet(ELTFieldGroup[] groups, int field) {
	        boolean result = false;
	        for (ELTFieldGroup fieldGroup : groups) {
	            if (fieldGroup != null && fieldGroup.isFieldSet(field)) {
	                result = true;
	                break;
	            }
	        }
	        return result;
	    }
}
