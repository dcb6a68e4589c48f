/*
 * Builds and holds the field layout of one message or repeating group for a single protocol
 * version, and answers lookups against it. The constructors call initialize, which drops tags the
 * protocol version does not know, maps each remaining tag's protocol index to a compact group
 * index, and derives the required, conditional, unencrypted and encrypted index lists plus a
 * per-slot FieldDescriptor array. Subgroup metadata is attached afterwards through
 * addSubgroupMetadata, forming a tree that compareStructure and dumpContent walk recursively.
 * Every lookup goes protocol index to group index through groupFieldIndexesList_, and back through
 * reverseGroupFieldIndexesList_.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.bool.BoolExpr;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

public class ELTIndexedFieldGroupMetaData implements Cloneable
{
    /**
     * Returns the same instance rather than a copy, so a "clone" shares every array and descriptor
     * with the original.
     */
    public final Object clone() { return this; }

    /**
     * Read once from the system property, falling back to "\n"; used to end each line of the
     * compareStructure report.
     */
    protected static final String LINE_SEPARATOR =   System.getProperty("line.separator", "\n").intern();
    
    protected final ELTIndexedProtocolVersion protocolVersion_;
    /**
     * Not final because addSubgroupMetadata sets it on the child when a subgroup is attached to
     * its parent.
     */
    protected ELTIndexedFieldGroupMetaData owner_;
    protected final int groupTag_;
    /**
     * True only for the top-level message, whose group tag is 0; it changes the wording of the
     * absent-field warning.
     */
    protected final boolean isItMsgMetaData_;

    protected String ownerMsgType_;
    
    /**
     * Set to the first tag that survives the protocol-version filter, in the caller's order;
     * compareStructure reports a mismatch between versions.
     */
    protected int firstFieldTagInTheGroup_ = 0;

    /**
     * Indexed by protocol field index; each entry is that field's group index, and lookups outside
     * its length yield -1.
     */
    protected int[] groupFieldIndexesList_;
    /**
     * Inverse of groupFieldIndexesList_: indexed by group index, gives the protocol field index.
     */
    protected int[] reverseGroupFieldIndexesList_;
    /**
     * One more than the largest group index, so every group index is a valid position in
     * fieldDescriptors_.
     */
    protected int indexSize_;
    
    protected int[] requiredGroupFieldIndexes_;
    protected int[] conditionalGroupFieldIndexes_;

    protected int[] unencryptedGroupFieldIndexes_;
    protected int[] encryptedGroupFieldIndexes_;
    
    /**
     * One descriptor per group index slot, holding the rule flags, condition, default value and
     * subgroup link for that field.
     */
    protected FieldDescriptor[] fieldDescriptors_;
    /**
     * Counts addSubgroupMetadata calls, so it only says whether subgroups exist; it is not looked
     * up by index.
     */
    protected int subgroupCount_;

    /**
     * Every constructor ends here; a group tag of 0 marks the metadata as the message itself
     * rather than a repeating group.
     */
    private ELTIndexedFieldGroupMetaData(final ELTIndexedProtocolVersion ProtocolVersion, final String MsgType, final int groupTag)
    {
        protocolVersion_ = ProtocolVersion;
        
        ownerMsgType_ = MsgType;
        groupTag_ = groupTag;

        isItMsgMetaData_ = (groupTag_ == 0);
    }        

    protected ELTIndexedFieldGroupMetaData(ELTIndexedFieldGroupMetaData owner, final int groupTag)
    {
        // A subgroup inherits the protocol version and message type of its owner, so owner must
        // already be constructed.
        this(owner.getProtocolVersionMetadata(), owner.getOwnerMsgType(), groupTag);
        

        this.owner_ = owner;
    }

    protected ELTIndexedFieldGroupMetaData(ELTIndexedFieldGroupMetaData owner, final int groupTag, final int[] fieldTags, 
            final ELTValue[] defaultValues, final int[] ruleTags, final int[] ruleKinds, final BoolExpr[] conditions, final int[] unencryptedTags) 
    {
        this(owner, groupTag);
        
        initialize(fieldTags, defaultValues, ruleTags, ruleKinds, conditions, unencryptedTags);
    }

    protected ELTIndexedFieldGroupMetaData(final ELTIndexedProtocolVersion ProtocolVersion, final String MsgType, final int[] fieldTags,
            final ELTValue[] defaultValue, final int[] ruleTags, final int[] ruleKinds, final BoolExpr[] conditions, final int[] unencryptedTags) 
    {
        this(ProtocolVersion, MsgType, 0);

        initialize(fieldTags, defaultValue, ruleTags, ruleKinds, conditions, unencryptedTags);        
    }

    protected ELTIndexedFieldGroupMetaData(final int groupTag, final ELTIndexedFieldGroupMetaData owner, final int[] fieldTags, 
            final ELTValue[] defaultValues, final int[] ruleTags, final int[] ruleKinds, final BoolExpr[] conditions, final int[] unencryptedTags) 
    {
        this(owner, groupTag, fieldTags, defaultValues, ruleTags, ruleKinds, conditions, unencryptedTags);
    }
    
    
    /**
     * Step order matters: the group index must exist before the rule and encryption lists are
     * built, because both translate tags through getGroupFieldIndexByTag and the encryption step
     * also reads indexSize_. The parallel input arrays must have matching lengths (fieldTags with
     * defaultValues; ruleTags with ruleKinds and conditions).
     */
    protected final void initialize(int[] fieldTags, ELTValue[] defaultValues, int[] ruleTags, int[] ruleKinds, 
                                    BoolExpr[] conditions, int[] unencryptedTags)
    {
        // process all non-absent for protocol version fields
        Object[] presentFields_ = separatePresentFields(fieldTags, defaultValues);
        // The filters return several parallel arrays packed in an Object[], so each one is cast
        // back by position.
        final int[] presentFieldTags_ = (int[])presentFields_[0];
        final ELTValue[] presentDefaultValues_ = (ELTValue[])presentFields_[1];
        
        final int[] presentUnencryptedTags_ = filterPresentFieldTags(unencryptedTags);
        
        Object[] presentRules_ = filterPresentConditionalFields(ruleTags, ruleKinds, conditions);
        final int[] presentRuleTags_ = (int[])presentRules_[0];
        final int[] presentRuleKinds_ = (int[])presentRules_[1];
        final BoolExpr[] presentConditions_ = (BoolExpr[])presentRules_[2];
        
         // create indexes list 
        initGroupFieldIndexesList(presentFieldTags_);

        initRequiredFieldIndexesList(presentRuleTags_, presentRuleKinds_, presentConditions_);
        
        initEncryptedIndexesList(presentUnencryptedTags_);
        
        // Every slot gets a descriptor, including slot 0 and slots no tag maps to, so descriptor
        // reads by group index never hit null.
        fieldDescriptors_ = new FieldDescriptor[ indexSize_ ];
        for (int i = indexSize_; i-- > 0; )    { fieldDescriptors_[i] = new FieldDescriptor(); }
        
        // Default values are placed by group index, not by input position, so the descriptor array
        // stays aligned with the index.
        for (int i = 0, end = presentFieldTags_.length; i < end; i += 1)
        { fieldDescriptors_[ getGroupFieldIndexByTag(presentFieldTags_[i]) ].defaultValue_ = presentDefaultValues_[i];  }    
        
        for (int i = 0, end = presentRuleTags_.length; i < end ; i += 1)
        {
            int ruleKind = presentRuleKinds_[i];
            // Kind 1 marks a field required and kind 2 marks it conditional with its condition;
            // any other kind leaves the descriptor flags untouched here.
            if (1 == ruleKind)
                fieldDescriptors_[ getGroupFieldIndexByTag(presentRuleTags_[i]) ].required_ = true;
            else if (2 == ruleKind)
            {
                fieldDescriptors_[ getGroupFieldIndexByTag(presentRuleTags_[i]) ].conditional_ = true;
                fieldDescriptors_[ getGroupFieldIndexByTag(presentRuleTags_[i]) ].condition_ = presentConditions_[i];
            }                
        }
        
        // Needs at least one field tag present in this protocol version; with none, the filtered
        // array is empty and this access throws.
        firstFieldTagInTheGroup_ = presentFieldTags_[0];
    }
    
    /**
     * Two passes: the first counts the present tags so the result arrays can be sized exactly, the
     * second copies tag and default value together so they stay paired. A tag counts as present
     * when its protocol index is greater than 0. Absent tags are logged during the counting pass
     * only, so each is warned about once per call.
     */
    private final Object[] separatePresentFields(int[] fieldTags, ELTValue[] defaultValues)
    {
        int count = 0;

        for (int i = 0, end = fieldTags.length; i < end; i += 1)
        if (protocolVersion_.getFieldTagIndex(fieldTags[i]) > 0)
            count += 1;
        else
            logFieldAbsentFromVersion(fieldTags[i]);

        int[] presentFieldTags = new int[count];
        ELTValue[] presentDefaultValues = new ELTValue[count];
        for (int i = 0, j = 0, end = fieldTags.length; i < end; i += 1)
        if (protocolVersion_.getFieldTagIndex(fieldTags[i]) > 0)
        {
            presentFieldTags[j] = fieldTags[i];
            presentDefaultValues[j] = defaultValues[i];
            j++;
        }

        return new Object[] { presentFieldTags, presentDefaultValues };
    }

    /**
     * Same count-then-copy pattern as separatePresentFields, applied to the unencrypted tag list;
     * the output keeps the input order.
     */
    private final int[] filterPresentFieldTags(int[] unencryptedTags)
    {
        int count = 0;

        for (int i = 0, end = unencryptedTags.length; i < end; i++)
        if (protocolVersion_.getFieldTagIndex(unencryptedTags[i]) > 0)
            count += 1;
        else
            logFieldAbsentFromVersion(unencryptedTags[i]);

        int[] presentUnencryptedTags = new int[count];
        for (int i = 0, j = 0, end = unencryptedTags.length; i < end; i++)
        if (protocolVersion_.getFieldTagIndex(unencryptedTags[i]) > 0)
            presentUnencryptedTags[j++] = unencryptedTags[i];

        return presentUnencryptedTags;
    }

    /**
     * Keeps tag, rule kind and condition aligned across the three arrays. Unlike the other two
     * filters, a tag is kept here whenever its protocol index is nonzero, so a negative index
     * passes this test.
     */
    private final Object[] filterPresentConditionalFields(int[] fieldTags, int[] ruleKinds, BoolExpr[] conditions)
    {
        int count = 0;
        
        for (int i = 0, end = fieldTags.length; i < end; i += 1)
        if (0 != protocolVersion_.getFieldTagIndex(fieldTags[i]))
                count += 1;
        else
            logFieldAbsentFromVersion(fieldTags[i]);
        
        int[] presentFieldTags = new int[count];
        int[] presentRuleKinds = new int[count];
        BoolExpr[] presentConditions = new BoolExpr[count];
        for (int i = 0, j = 0, end = fieldTags.length; i < end; i += 1)
        if (0 != protocolVersion_.getFieldTagIndex(fieldTags[i]))
        {
            presentFieldTags[j] = fieldTags[i];
            presentRuleKinds[j] = ruleKinds[i];
            presentConditions[j] = conditions[i];
            j++;
        }

        return new Object[] { presentFieldTags, presentRuleKinds, presentConditions };
    }

    /**
     * Builds a warning naming the tag, its field name, the owning message type and the version;
     * the extra database note is added only for repeating groups, not for the message itself. The
     * 2 passed to write is handed on to the log facility unchanged.
     */
    private final void logFieldAbsentFromVersion(int tag)
    {
        // Looks the tag up in the global field metadata, so the tag must be known there even
        // though the protocol version does not carry it.
        String fieldName = ELTField.getFieldMetaData(tag).getName();
        StringBuffer logMessageBuf_ = new StringBuffer(50);
        logMessageBuf_.append("Field '");
        logMessageBuf_.append(tag);
        logMessageBuf_.append(" : ");
        logMessageBuf_.append(fieldName);
        logMessageBuf_.append("' is present in '");
        logMessageBuf_.append(getOwnerMsgType());
        logMessageBuf_.append("' message metadata but absent in '");
        logMessageBuf_.append(getProtocolVersionMetadata().getVersionName());
        logMessageBuf_.append("' protocol version.");
        logMessageBuf_.append("This field won't be sent to wire");
        if (!isItMsgMetaData())
            logMessageBuf_.append(" and won't be stored in DB");
        logMessageBuf_.append('.');
        ELTSystem.getLogFacility().warning().write(2, logMessageBuf_.toString());            
    }
        
    public final ELTIndexedProtocolVersion getProtocolVersionMetadata() { return protocolVersion_; }

    protected final String getOwnerMsgType() { return ownerMsgType_; }
    
    public final int[] getGroupFieldsIndexesList() { return groupFieldIndexesList_; }
    public final int getIndexSize() { return indexSize_; }
    
    /**
     * Uses > 0, so a tag whose lookup yields group index 0 or -1 is reported as not contained;
     * group index 0 is never used for a real field, as the loops below that start at 1 show.
     */
    public boolean doesItContainFieldByTag(final int tag) { return getGroupFieldIndexByTag(tag) > 0; }
    /**
     * Translates tag to protocol index, then protocol index to group index. Example: if the tag's
     * protocol index is 7 and groupFieldIndexesList_ has length 5, the result is -1; at index 3 it
     * returns whatever group index is stored at position 3.
     */
    public final int getGroupFieldIndexByTag(final int tag)
    {
        final int idx = protocolVersion_.getFieldTagIndex(tag);
        if(idx < 0 || idx >= groupFieldIndexesList_.length)
            return -1;
        else
            return groupFieldIndexesList_[idx];
    }
    public final int getGroupFieldIndexByProtocolIndex(int index)
    {
        if(index < 0 || index >= groupFieldIndexesList_.length)
            return -1;
        else
            return groupFieldIndexesList_[index];
    }
    
    /**
     * No bounds check: an index outside the reverse list throws ArrayIndexOutOfBoundsException.
     */
    public final int getFieldTagByGroupFieldIndex(final int index)
    { return protocolVersion_.getFieldTag(reverseGroupFieldIndexesList_[index]); }
    public final int[] getFieldTagsByGroupFieldIndexes(int[] groupIndexes)
    {
        final int[] tags = new int[groupIndexes.length];
        for(int i = 0, size = tags.length; i < size; i += 1)
            tags[i] = getFieldTagByGroupFieldIndex(groupIndexes[i]);
        return tags;
    }
    public final int getProtocolFieldIndexByGroupFieldIndex(int index)
    { return reverseGroupFieldIndexesList_[index]; }

    public final int[] getRequiredGroupFieldIndexes() { return requiredGroupFieldIndexes_; }
    public final int[] getConditionalGroupFieldIndexes() { return conditionalGroupFieldIndexes_; }
    /**
     * Does not check the lookup result, so a tag that maps to -1 throws instead of returning null.
     */
    public BoolExpr getConditionByTag(final int tag)
    { return fieldDescriptors_[getGroupFieldIndexByTag(tag)].condition_; }
    public BoolExpr getConditionByGroupFieldIndex(final int groupIndex)
    { return fieldDescriptors_[groupIndex].condition_; }

    public final int[] getEncryptedGroupFieldIndexes() { return encryptedGroupFieldIndexes_; }
    public final int[] getUnencryptedGroupFieldIndexes() { return unencryptedGroupFieldIndexes_; }

    public final ELTValue getDefaultFieldValue(final int groupIndex)
    { return fieldDescriptors_[groupIndex].defaultValue_; }
    
    /**
     * Must run after initialize, because it places the child in the descriptor slot of its group
     * tag, and that tag must map to a valid group index. Adding the same subgroup twice overwrites
     * the slot but still increases the count.
     */
    final void addSubgroupMetadata(ELTIndexedFieldGroupMetaData subgroupMetadata)
    {
        fieldDescriptors_[ getGroupFieldIndexByTag(subgroupMetadata.getGroupTag()) ].subgroupMetadata_ = subgroupMetadata;
        subgroupMetadata.owner_ = this;    
        subgroupCount_++;
    }
    
    public final boolean doesHaveSubgroup(){ return subgroupCount_ > 0; }

    /**
     * Bounds-checks the group index, so unknown tags give null rather than an exception.
     */
    public final ELTIndexedFieldGroupMetaData getSubgroupMetadataByTag(final int tag) 
    { 
        int groupIndex = getGroupFieldIndexByTag(tag);
        if(groupIndex >= 0 && groupIndex < fieldDescriptors_.length)
            return fieldDescriptors_[groupIndex].subgroupMetadata_ ;
        else
            return null;        
    }
    /**
     * Unlike the by-tag variant, an out-of-range protocol index gives group index -1, and the
     * array access then throws.
     */
    public final ELTIndexedFieldGroupMetaData getSubgroupMetadataByProtocolIndex(final int index)
    { return fieldDescriptors_[getGroupFieldIndexByProtocolIndex(index)].subgroupMetadata_; }
    public final ELTIndexedFieldGroupMetaData getSubgroupMetadataByGroupFieldIndex(final int index)
    { return fieldDescriptors_[index].subgroupMetadata_; }

    public final int getGroupTag(){ return groupTag_; }
    public final boolean isItMsgMetaData(){ return isItMsgMetaData_; }
    
    public int getFirstFieldTagInTheGroup() { return firstFieldTagInTheGroup_; }
    
    /**
     * A field is a subgroup tag only when a child was attached to its slot through
     * addSubgroupMetadata.
     */
    public final boolean isItSubgroupTag(int tag)
    {
        int groupIndex = getGroupFieldIndexByTag(tag);
        if(groupIndex >= 0)
            return null != fieldDescriptors_[groupIndex].subgroupMetadata_;
        else
            return false;
    }
    public final boolean isItSubgroupIndex(int groupIndex)
    { return null != fieldDescriptors_[groupIndex].subgroupMetadata_; }
    
    public final boolean isFieldRequiredByTag(final int fieldTag)
    {
        final int fieldIndex = getGroupFieldIndexByTag(fieldTag);
        if(fieldIndex >= 0)
            return fieldDescriptors_[fieldIndex].required_;
        else
            return false;
    }
    
    public final boolean isFieldConditionaByTag(final int fieldTag)
    {
        final int fieldIndex = getGroupFieldIndexByTag(fieldTag);
        if(fieldIndex >= 0)
            return fieldDescriptors_[fieldIndex].conditional_;
        else
            return false;
    }

    /**
     * Appends a text report of differences between this layout and another, normally the same
     * message under another protocol version, and recurses into subgroups. A different group tag
     * or a different group index list ends the comparison early, since later checks compare lists
     * by group index and only make sense when both sides index fields the same way.
     */
    public void compareStructure(final ELTIndexedFieldGroupMetaData other, StringBuilder sb)
    {
        if(groupTag_ != other.groupTag_) 
        {
            sb.append("Message ").append(ownerMsgType_).append(" has different structure in ").
                    append(getProtocolVersionMetadata().getVersionName()) .append(" and ").
                    append(other.getProtocolVersionMetadata().getVersionName()).append(LINE_SEPARATOR);
            return;
        }
        
        if(firstFieldTagInTheGroup_ != other.firstFieldTagInTheGroup_)
            sb.append("First tag in subgroup ").append(groupTag_).append(" does not match for message ").append(ownerMsgType_).
                    append(getProtocolVersionMetadata().getVersionName()).append('(').append(firstFieldTagInTheGroup_).append(')').
                    append(" and ").append(other.getProtocolVersionMetadata().getVersionName()).
                    append('(').append(other.firstFieldTagInTheGroup_).append(')').append(LINE_SEPARATOR);
        
        if(!Arrays.equals(groupFieldIndexesList_, other.groupFieldIndexesList_)) 
        {
            sb.append("Group field indexes do not match for message ").append(ownerMsgType_).append(LINE_SEPARATOR);
            
            sb.append("Protocol Index | ").append(getProtocolVersionMetadata().getVersionName()).
                    append(" | ").append(other.getProtocolVersionMetadata().getVersionName()).append(LINE_SEPARATOR);
                        
            // Walks the longer of the two lists, printing "absent" for positions beyond the
            // shorter one, and lists only the positions where the two disagree.
            int maxSize = Math.max(groupFieldIndexesList_.length, other.groupFieldIndexesList_.length);
            
            String myValueStr;
            String otherValueStr;
            
            for(int i = 0; i < maxSize; i += 1)
            {
                myValueStr = ((i < groupFieldIndexesList_.length)
                              ? String.valueOf(groupFieldIndexesList_[i])
                              : "absent");
                otherValueStr = ((i < other.groupFieldIndexesList_.length)
                                ? String.valueOf(other.groupFieldIndexesList_[i])
                                : "absent");
                if(!myValueStr.equals(otherValueStr))
                    sb.append(i).append(" | ").append(myValueStr).append(" | ").append(otherValueStr);
            }
            return;
        }

        // Compares the raw lists first; on a difference, sorted copies are printed so the report
        // does not depend on rule order, and the stored lists stay unchanged.
        if(!Arrays.equals(requiredGroupFieldIndexes_, other.requiredGroupFieldIndexes_))
        {
            int[] myList = requiredGroupFieldIndexes_.clone();
            int[] otherList = other.requiredGroupFieldIndexes_.clone();
            Arrays.sort(myList);
            Arrays.sort(otherList);
            
            sb.append("Required fields for subgroup ").append(groupTag_).append(" in message ").append(ownerMsgType_).
                    append(" are off.").append(LINE_SEPARATOR);
            
            sb.append(getProtocolVersionMetadata().getVersionName()).append("\t: ").
                    append(ArrayUtilityFunctions.asList(getFieldTagsByGroupFieldIndexes(myList))).append(LINE_SEPARATOR);
            sb.append(other.getProtocolVersionMetadata().getVersionName()).append("\t: ").
                    append(ArrayUtilityFunctions.asList(other.getFieldTagsByGroupFieldIndexes(otherList))).append(LINE_SEPARATOR);
        }

        if(!Arrays.equals(conditionalGroupFieldIndexes_, other.conditionalGroupFieldIndexes_))
        {
            int[] myList = conditionalGroupFieldIndexes_.clone();
            int[] otherList = other.conditionalGroupFieldIndexes_.clone();
            Arrays.sort(myList);
            Arrays.sort(otherList);
            
            sb.append("Conditional fields for subgroup ").append(groupTag_).append(" in message ").
                    append(ownerMsgType_).append(" are off.").append(LINE_SEPARATOR);
            
            sb.append(getProtocolVersionMetadata().getVersionName()).append("\t: ").
                    append(ArrayUtilityFunctions.asList(getFieldTagsByGroupFieldIndexes(myList))).append(LINE_SEPARATOR);
            sb.append(other.getProtocolVersionMetadata().getVersionName()).append("\t: ").
                    append(ArrayUtilityFunctions.asList(other.getFieldTagsByGroupFieldIndexes(otherList))).append(LINE_SEPARATOR);
        }
        
        if(!Arrays.equals(unencryptedGroupFieldIndexes_, other.unencryptedGroupFieldIndexes_))
        {
            int[] myList = unencryptedGroupFieldIndexes_.clone();
            int[] otherList = other.unencryptedGroupFieldIndexes_.clone();
            Arrays.sort(myList);
            Arrays.sort(otherList);

            sb.append("Unencrypted fields for subgroup ").append(groupTag_).append(" in message ").
                    append(ownerMsgType_).append(" are off.").append(LINE_SEPARATOR);
            
            sb.append(getProtocolVersionMetadata().getVersionName()).append("\t: ").
                    append(ArrayUtilityFunctions.asList(getFieldTagsByGroupFieldIndexes(myList))).append(LINE_SEPARATOR);
            sb.append(other.getProtocolVersionMetadata().getVersionName()).append("\t: ").
                    append(ArrayUtilityFunctions.asList(other.getFieldTagsByGroupFieldIndexes(otherList))).append(LINE_SEPARATOR);
        }
        
        if(!Arrays.equals(encryptedGroupFieldIndexes_, other.encryptedGroupFieldIndexes_))
        {
            int[] myList = encryptedGroupFieldIndexes_.clone();
            int[] otherList = other.encryptedGroupFieldIndexes_.clone();
            Arrays.sort(myList);
            Arrays.sort(otherList);
            
            sb.append("Encrypted fields for subgroup ").append(groupTag_).append(" in message ").
                    append(ownerMsgType_).append(" are off.").append(LINE_SEPARATOR);
            
            sb.append(getProtocolVersionMetadata().getVersionName()).append("\t: ").
                    append(ArrayUtilityFunctions.asList(getFieldTagsByGroupFieldIndexes(myList))).append(LINE_SEPARATOR);
            sb.append(other.getProtocolVersionMetadata().getVersionName()).append("\t: ").
                    append(ArrayUtilityFunctions.asList(other.getFieldTagsByGroupFieldIndexes(otherList))).append(LINE_SEPARATOR);
        }
        
        // By this point the two group index lists are equal, so both descriptor arrays have the
        // same length and slot i means the same field on both sides; a null on only one side
        // reports a subgroup missing in that version.
        int maxSubgroupCount = Math.max(fieldDescriptors_.length, other.fieldDescriptors_.length);
        
        ELTIndexedFieldGroupMetaData mySubgroup;
        ELTIndexedFieldGroupMetaData otherSubgroup;
        for(int i = 0; i < maxSubgroupCount; i += 1)
        {
            mySubgroup = ((i < fieldDescriptors_.length)
                          ? fieldDescriptors_[i].subgroupMetadata_
                          : null);
            otherSubgroup = ((i < other.fieldDescriptors_.length)
                            ? other.fieldDescriptors_[i].subgroupMetadata_
                            : null);
            
            if(mySubgroup == null && otherSubgroup != null)
            {
                sb.append(getProtocolVersionMetadata().getVersionName()).append(": message ").
                    append(ownerMsgType_).append(" is missing subgroup ").append(otherSubgroup.groupTag_).
                    append(LINE_SEPARATOR);
            }
            else if (mySubgroup != null && otherSubgroup == null)
            {
                sb.append(other.getProtocolVersionMetadata().getVersionName()).append(": message ").
                    append(ownerMsgType_).append(" is missing subgroup ").append(mySubgroup.groupTag_).
                    append(LINE_SEPARATOR);
            }
            else if (mySubgroup != null && otherSubgroup != null)
                mySubgroup.compareStructure(otherSubgroup, sb);
        }
    }
    

    ///*************************************
    ///          SERVICE METHODS
    ///*************************************
    protected void initGroupFieldIndexesList(final int[] fieldTags)
    {
        // The message text passed along gives context (version and message type) for any
        // diagnostic the index builder produces.
        groupFieldIndexesList_= ELTIndexingUtilityFunctions.
            createSecondaryIndex(fieldTags, protocolVersion_.getFieldIndexesList(), 
                                 "Protocol version '" + getProtocolVersionMetadata().getVersionName() +
                                 "', message type '" + getOwnerMsgType() + "'. ");

        reverseGroupFieldIndexesList_ = ELTIndexingUtilityFunctions.createReverseIndexesList(groupFieldIndexesList_);

        // Example: if the largest group index is 5, indexSize_ is 6, so slots 0 to 5 exist and
        // slot 0 stays unused.
        indexSize_ = ELTIndexingUtilityFunctions.getMaxIndex(groupFieldIndexesList_) + 1;
    }

    /**
     * Kind 1 goes to the required list and every other kind goes to the conditional list, whose
     * size is the remainder of ruleTags.length. Each list keeps the input order of the rules.
     */
    protected void initRequiredFieldIndexesList(final int[] ruleTags, final int[] ruleKinds, final BoolExpr[] conditions)
    {
        // Count required fields
        int requiredFieldCount = 0;
        for(int kind : ruleKinds)
            if(1 == kind)
                requiredFieldCount += 1;
        requiredGroupFieldIndexes_ = new int[requiredFieldCount];
        conditionalGroupFieldIndexes_ = new int[ruleTags.length - requiredFieldCount];

        int requiredFieldIndex = 0;
        int conditionalFieldIndex = 0;
        for(int i = 0, end = ruleKinds.length; i < end; i += 1)
            if(1 == ruleKinds[i])
                requiredGroupFieldIndexes_[requiredFieldIndex ++] = getGroupFieldIndexByTag(ruleTags[i]);
            else
                conditionalGroupFieldIndexes_[conditionalFieldIndex ++] = getGroupFieldIndexByTag(ruleTags[i]);
    }

    /**
     * The encrypted list is every group index from 1 to indexSize_ - 1 that is not unencrypted.
     * Example: indexSize_ 6 and unencrypted indexes {4, 2} give the sorted copy {2, 4} and an
     * encrypted array of size 6 - 2 - 1 = 3, filled with {1, 3, 5}. The sizing only matches the
     * fill when the unencrypted indexes are distinct and lie in 1 to indexSize_ - 1.
     */
    protected void initEncryptedIndexesList(int[] unencryptedTags)
    {
        // create list of unencrypted indexes
        unencryptedGroupFieldIndexes_ = new int[ unencryptedTags.length ];
        for (int i = 0, end = unencryptedGroupFieldIndexes_.length; i < end; i += 1)
        unencryptedGroupFieldIndexes_[i] = getGroupFieldIndexByTag(unencryptedTags[i]);

        // sort them
        int[] sortedUnencryptedIndexes = unencryptedGroupFieldIndexes_.clone();
        Arrays.sort(sortedUnencryptedIndexes);

        // create list of encrypted indexes
        encryptedGroupFieldIndexes_ = new int[indexSize_ - unencryptedGroupFieldIndexes_.length - 1];
        for (int i = 1, j = 0; i < indexSize_; i++)
        if (0 > Arrays.binarySearch(sortedUnencryptedIndexes, i))
            encryptedGroupFieldIndexes_[j ++] = i;
    }

    ///*************************************
    ///         INFO/DEBUG METHODS
    ///*************************************
    
    
    public void dumpContent(final Writer out) throws IOException
    {
        // Starts the recursive dump at the top level with four-space indentation.
        dumpContent(out, "", "    ");
    }
    
    /**
     * Writes the field table, the encrypted, required and conditional tag lists, and then each
     * attached subgroup. Each subgroup is written with its indentation grown by one more offset.
     */
    protected void dumpContent(final Writer out, final String prevOffset, final String offset) throws IOException
    {        
        
        UtilityFunctions.writeln(out, prevOffset + offset + "Tag\t\t| Index\t\t| DefaultValue");
        // Starts at group index 1 because slot 0 holds no field; each row shows the tag, its group
        // index and its default value.
        for(int i = 1; i < reverseGroupFieldIndexesList_.length; i += 1)
        {
            UtilityFunctions.writeln(out, prevOffset+offset+"---\t\t+------\t\t+------------");
            UtilityFunctions.writeln(out, prevOffset+offset+protocolVersion_.getFieldTag(reverseGroupFieldIndexesList_[i])+
                    "\t\t|"+i+"\t\t|"+getDefaultFieldValue(i));
                    
        }
        UtilityFunctions.writeln(out, prevOffset+offset+"--------------");
        
       
        UtilityFunctions.writeln(out, prevOffset+offset+"Encrypted field tags list:");
        out.write(prevOffset+offset);
        // An empty list gives end0 = -1, so the loop is skipped and no newline follows the prefix
        // written just before it; the same holds for the two lists below.
        final int end0 = encryptedGroupFieldIndexes_.length - 1;
        for(int i = 0; i <= end0; i += 1)
        {
            out.write(String.valueOf(getFieldTagByGroupFieldIndex(encryptedGroupFieldIndexes_[i])));            
            if(i < end0) out.write(", ");
            else out.write("\n");
        }
        UtilityFunctions.writeln(out, prevOffset+offset+"--------------");
        
        UtilityFunctions.writeln(out, prevOffset+offset+"Required field tags list:");
        out.write(prevOffset+offset);
        final int end1 = requiredGroupFieldIndexes_.length - 1;
        for(int i = 0; i <= end1; i += 1)
        {
            out.write(String.valueOf(getFieldTagByGroupFieldIndex(requiredGroupFieldIndexes_[i])));            
            if(i < end1) out.write(", ");
            else out.write("\n");
        }
        UtilityFunctions.writeln(out, prevOffset+offset+"--------------");
        
        UtilityFunctions.writeln(out, prevOffset+offset+"Conditional field tags list:");
        out.write(prevOffset+offset);
        final int end2 = conditionalGroupFieldIndexes_.length - 1;
        for(int i = 0; i <= end2; i += 1)
        {
            out.write(String.valueOf(getFieldTagByGroupFieldIndex(conditionalGroupFieldIndexes_[i])));            
            out.write("("+getConditionByGroupFieldIndex(conditionalGroupFieldIndexes_[i])+")");
            if(i < end2) out.write(", ");
            else out.write("\n");
        }
        UtilityFunctions.writeln(out, prevOffset+offset+"--------------");
        
        if(subgroupCount_ > 0)
        {
            UtilityFunctions.writeln(out, prevOffset+offset+"Subgroups ("+subgroupCount_+")");
            ELTIndexedFieldGroupMetaData subgroupMetadata;
            // Visits group index slots in ascending order, so subgroups appear in group index
            // order rather than in the order they were added.
            for(int groupIndex = 1, size = indexSize_; groupIndex < size; groupIndex += 1)
            {
                subgroupMetadata = getSubgroupMetadataByGroupFieldIndex(groupIndex);
                if(null != subgroupMetadata)
                {
                    UtilityFunctions.writeln(out, prevOffset+offset+"Subgroup: "+subgroupMetadata.getGroupTag());
                    subgroupMetadata.dumpContent(out, prevOffset+offset, offset);
                }
            }
        }
    }
        
    ///***************************************
    ///         INNER FIELD DESCRIPTOR
    ///***************************************
    protected final static class FieldDescriptor
    {
        boolean required_ = false;
        boolean conditional_ = false;
        BoolExpr condition_ = null;
        ELTValue defaultValue_ = null;
        ELTIndexedFieldGroupMetaData subgroupMetadata_ = null;
    }
    
}
