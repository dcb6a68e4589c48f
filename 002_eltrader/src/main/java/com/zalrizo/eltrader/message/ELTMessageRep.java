/*
 * Holds one message's data: type, protocol version, wire protocol version, the metadata for that
 * type and version, and the field group that stores the values. A construct method must run after
 * creation; it rejects an unset type, resolves versions and metadata from the protocol registry,
 * and builds or accepts a field group. Type, versions and defaults are then written into that
 * group. clone and copyTo duplicate the group and point its owners at the copy, and two inner
 * iterators walk field tags from the metadata, jumping over repeating-group members.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTValidationMode;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.IIntIterator;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Nonnull;

public abstract class ELTMessageRep implements IELTFieldGroupOwner,
        Cloneable {

    protected ELTMessage owner_ = null;

    protected ELTMessageRep() {
    }

    public void construct(String msgType, String protVersion) {
        msgType_ = msgType;
        construct(protVersion);
    }

    public void constructWithoutFieldGroup(String msgType, String protVersion) {
        msgType_ = msgType;
        constructWithoutFieldGroup(protVersion);
    }

    public abstract void dump(Writer stream) throws IOException;

    public void construct(String protVersion) {
        constructImpl(protVersion, true);
    }

    public void constructWithoutDefaultValues(String msgType, String protVersion) {
        msgType_ = msgType;
        constructWithoutDefaultValues(protVersion);
    }

    public void constructWithoutDefaultValues(String protVersion) {
        constructImpl(protVersion, false);
    }

    /**
     * Resolves versions and metadata like constructImpl but creates no field group; fields_ is
     * left as it was until giveFields installs one and finishes construction.
     */
    public void constructWithoutFieldGroup(String protVersion) {
        if (msgType_.equals(ELT.msgInvalid))
            throw new IllegalArgumentException(
                    "Concrete message rep class has to initialize message type in its constructor");

        protocolVersion_ = protVersion;
        setWireProtocolVersion(ELTSystem.protocol().getWireProtocolVersion(protocolVersion_));
        metaData_ = ELTSystem.protocol().getMessagesMetaData(
                protocolVersion_).getMessageMetaData(msgType_);
    }

    public String getProtocolVersion() {
        return protocolVersion_;
    }

    public String getWireProtocolVersion() {
        return wireProtocolVersion_;
    }

    public final ELTMessageMetaData metaData() {
        return metaData_;
    }

    /**
     * Writes type, versions and, when asked, default values into fields_, and sets this rep as the
     * group's owner last; fields_ must already exist, which constructImpl and giveFields both
     * ensure.
     */
    protected void finishConstruction(boolean applyDefaults) {
        fields_.setMsgType(msgType_);
        fields_.setProtocolVersion(protocolVersion_);
        // 16586 holds the wire protocol version
        fields_.setFieldValue(16586, wireProtocolVersion_);

        if (applyDefaults)
            setDefaultValues();

        fields_.setOwner(this);
    }

    public boolean reinitialize() {
        // Clears each field's value in place, then reruns finishConstruction so type, versions and
        // defaults are written back; the result is always true.
        final IELTGroupFieldsIterator iter = fields_.getFields(false);
        while (iter.hasNext())
            iter.next().getValue().clear();

        finishConstruction(true);
        return true;
    }

    /**
     * Builds a rep of the same type and version through the factory and copies the fields into it.
     * It returns null if the factory gives none or copyTo fails, and the copy refers to the same
     * owner message object.
     */
    public Object clone() {
        ELTMessageRep dup = ELTMessageFactory.createMessageRep(msgType_,
                protocolVersion_);
        if (dup != null) {
            if (copyTo(dup))
                dup.owner_ = owner_;
            else
                dup = null;
        }

        return dup;
    }

    /**
     * Replaces the target's field group with a clone of this one and re-points the clone's owners,
     * recursively, at the target rather than at this rep; this base version always returns true.
     */
    public boolean copyTo(ELTMessageRep rep) {
        rep.fields_ = fields_.clone();
        rep.fields_.setOwnerRecursively(rep);

        return true;
    }

    void giveFields(ELTFieldGroup fields, boolean applyDefaults) {
        fields_ = fields;
        finishConstruction(applyDefaults);
    }

    protected abstract String performValidityCheck(boolean strict, ELTValidationMode validationMode);

    /**
     * Hook run by finishConstruction when defaults are applied; this base version sets nothing.
     */
    protected void setDefaultValues() {
    }

    protected void setOwner(ELTMessage owner) {
        owner_ = owner;
    }

    protected void setProtocolVersion(String value) {
        protocolVersion_ = value;
    }

    /**
     * The value is mirrored into field 16586 only once a field group exists; before that only the
     * private field changes.
     */
    protected void setWireProtocolVersion(String value) {
        wireProtocolVersion_ = value;
        if (fields_ != null)
            fields_.setFieldValue(16586, wireProtocolVersion_);
    }

    protected abstract void setSendingTime(long value);

    protected abstract void setSenderCompany(String compId, String subId);

    protected abstract void setTargetCompany(String compId, String subId);

    protected abstract void setSignature(String value);

    protected abstract void addDebugInfo(String key, String value);

    public boolean isFieldInGroup(int group, int tag) {
        // Only the super group (0) contains fields
        return 0 == group;
    }

    public int getFirstFieldInGroup(int group) {
        return -1;
    }

    public int getLastFieldInGroup(int group) {
        return 10;
    }

    public boolean isNumOfGroupsField(int tag) {
        return false;
    }

    public int getGroupSize(int group) {
        return 0;
    }

    public int getIndexOfFirstFieldInGroup(int group) {
        return 0;
    }

    protected final String protocolVersion() {
        return protocolVersion_;
    }

    protected final String wireProtocolVersion() {
        return wireProtocolVersion_;
    }

    public final IIntIterator getAllFieldTags() {
        return new SuperGroupFieldTagsIterator();
    }

    public final IIntIterator getGroupFieldTags(int group) {
        return getGroupFieldTags(group, false);
    }

    /**
     * Group 0 walks the sectioned whole-message table; any other group walks a slice of the flat
     * message field list.
     */
    public final IIntIterator getGroupFieldTags(int group,
            boolean ignoreRecursion) {
        if (0 == group)
            return new SuperGroupFieldTagsIterator(ignoreRecursion);
        else
            return new SubGroupFieldTagsIterator(group);
    }

    /**
     * Walks tags of the whole message, section by section, from getWholeMessageFields; the table
     * needs at least four sections, or three when recursion is ignored.
     */
    protected class SuperGroupFieldTagsIterator implements IIntIterator {

        int[][] fieldTags_;

        int sectionIdx_;

        int fieldIdx_;

        int lastSectionIdx_;

        SuperGroupFieldTagsIterator() {
            this(false);
        }

        SuperGroupFieldTagsIterator(boolean ignoreRecursion) {
            fieldTags_ = metaData_.getWholeMessageFields();
            // With ignoreRecursion, sections 0 and 3 are left out and only sections 1 and 2 are
            // walked.
            sectionIdx_ = ignoreRecursion ? 1 : 0;
            fieldIdx_ = 0;
            lastSectionIdx_ = ignoreRecursion ? 2 : 3;
            // If every section is empty, sectionIdx_ ends past lastSectionIdx_ and hasNext is
            // false at once.
            while ((sectionIdx_ <= lastSectionIdx_)
                    && (0 == fieldTags_[sectionIdx_].length))
                sectionIdx_++;

        }

        /**
         * The constructor and next() skip empty sections, so only the current section is checked.
         */
        public final boolean hasNext() {
            return ((sectionIdx_ <= lastSectionIdx_) && (fieldIdx_ < fieldTags_[sectionIdx_].length));
        }

        /**
         * Call only while hasNext is true; the indices are not checked here.
         */
        public final int next() {
            int fieldTag = fieldTags_[sectionIdx_][fieldIdx_];
            // A repeating group's count tag is returned but its member tags are jumped: with a
            // group size of 3 at index 5, the next index is 9. Here isNumOfGroupsField is false,
            // so every tag is returned.
            if (isNumOfGroupsField(fieldTag))
                fieldIdx_ += getGroupSize(fieldTag) + 1;
            else
                fieldIdx_++;

            if (fieldIdx_ >= fieldTags_[sectionIdx_].length) {
                // Moves to the next non-empty section and restarts at its first tag; once past the
                // last section, hasNext turns false.
                while ((++sectionIdx_ <= lastSectionIdx_)
                        && (0 == fieldTags_[sectionIdx_].length))
                    ;
                fieldIdx_ = 0;
            }

            return fieldTag;
        }

    }

    /**
     * Walks a contiguous slice of the flat getMessageFields list, starting at the group's first
     * index and spanning getGroupSize entries.
     */
    protected class SubGroupFieldTagsIterator implements IIntIterator {

        int[] fieldTags_;

        int fieldIdx_;

        int lastFieldIdx_;

        SubGroupFieldTagsIterator(int group) {
            fieldTags_ = metaData_.getMessageFields();
            fieldIdx_ = getIndexOfFirstFieldInGroup(group);
            // Inclusive end: first index 4 with size 3 gives indices 4 to 6; with this class's
            // size of 0 the range is empty.
            lastFieldIdx_ = fieldIdx_ + getGroupSize(group) - 1;
        }

        public final boolean hasNext() {
            return fieldIdx_ <= lastFieldIdx_;
        }

        public final int next() {
            int fieldTag = fieldTags_[fieldIdx_];
            if (isNumOfGroupsField(fieldTag))
                fieldIdx_ += getGroupSize(fieldTag) + 1;
            else
                fieldIdx_++;

            return fieldTag;
        }

    }

    /**
     * Fails fast while the type is still the invalid marker, then resolves the wire version and
     * metadata for that type and version before creating the empty field group.
     */
    protected void constructImpl(String protVersion, boolean setDefaultValues) {
        if (msgType_.equals(ELT.msgInvalid))
            throw new IllegalArgumentException(
                    "Concrete message rep class has to initialize message type in its constructor");

        protocolVersion_ = protVersion;
        // fields_ may still be null here, so this only stores the wire version; finishConstruction
        // writes it into the new group.
        setWireProtocolVersion(ELTSystem.protocol().getWireProtocolVersion(protocolVersion_));
        metaData_ = ELTSystem.protocol().getMessagesMetaData(
                protocolVersion_).getMessageMetaData(msgType_);
        fields_ = new ELTFieldGroup(msgType_, protocolVersion_);
        finishConstruction(setDefaultValues);
    }

    protected boolean isConditionalFieldRequired(ELTFieldGroup curGroup,
            int fieldTag) {
        return false;
    }

    final boolean isFieldSet(int tag) {
        return fields_.isFieldSet(tag);
    }

    protected final ELTField getField(int tag) {
        return fields_.getField(tag);
    }

    @Nonnull
    public final ELTValue getFieldValue(int tag) {
        return fields_.getFieldValue(tag);
    }

    public final ELTValue getFieldValueIfSet(int tag) {
        return fields_.getFieldValueIfSet(tag);
    }

    public String msgType() {
        return msgType_;
    }

    public final ELTFieldGroup fields() {
        return fields_;
    }

    protected final ELTMessage owner() {
        return owner_;
    }

    protected ELTFieldGroup fields_;

    /**
     * Stays the invalid marker until a subclass or a construct overload taking a type sets it;
     * every construct path throws while it is unchanged.
     */
    protected String msgType_ = ELT.msgInvalid;

    protected String protocolVersion_;

    private String wireProtocolVersion_;

    protected ELTMessageMetaData metaData_;

}
