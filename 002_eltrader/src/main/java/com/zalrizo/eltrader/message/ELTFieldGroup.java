package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupContentIndexed;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupContentMapped;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupContentUtils;
import com.zalrizo.eltrader.message.fieldgroup.IELTFieldGroupContent;
import com.zalrizo.eltrader.message.timeprecision.IFieldsTimePrecisionSchema;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.BadInputStreamException;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.diagnostics.MemoryMonitor;
import com.zalrizo.util.value.datetime.SubSecondPrecision;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Container to hold some FIX message fields.
 */
public class ELTFieldGroup implements IELTMessage, IELTMessageSubgroup, 
    IExternalizable, IValueProvider<Integer, ELTValue>, Cloneable
{
    private static final long serialVersionUID = -1727173432633214145L;


    // Protocol version tags (8 and 16586).
    public static final int[]           NON_CLENABLE_FIELDS =
    { 8,
      16586 };


    /**
     * Constructs an empty message fieldgroup.
     */
    public ELTFieldGroup()
    {
        this(GRPTAG_MSGFIELDS, 5);
    }


    /**
     * Constructs an empty message fieldgroup.
     * 
     * @param groupTag
     *            the groupTag value for the new fieldgroup.
     */
    public ELTFieldGroup(final int groupTag)
    {
        this(groupTag, 5);
    }

    /**
     * Constructs an empty message fieldgroup.
     * 
     * @param groupTag
     *            the groupTag value for the new fieldgroup.
     * @param size
     *            the initial size of the fieldgroup contents.
     */
    public ELTFieldGroup(final int groupTag, final int size)
    {
        if (MemoryMonitor.EXTENDED_MEMORY_DEBUGGING
            && GlobalSystem.getDiagnosticsCenter() != null)
        {
            GlobalSystem.getDiagnosticsCenter().getMemoryMonitor()
                        .trackObject(this);
        }

        content_ = new ELTFieldGroupContentMapped(this, groupTag, size);
    }

    /**
     * Adopts the given content as is, not a copy, and points all of its nested groups back at this
     * instance.
     */
    public ELTFieldGroup(IELTFieldGroupContent content)
    {
        if (MemoryMonitor.EXTENDED_MEMORY_DEBUGGING
            && GlobalSystem.getDiagnosticsCenter() != null)
        {
            GlobalSystem.getDiagnosticsCenter().getMemoryMonitor()
                        .trackObject(this);
        }

        content_ = content;
        ELTFieldGroupContentUtils.setThisGroupRecursively(content_, this);
    }

    /**
     * Constructs an empty message fieldgroup.
     * 
     * @param msgType
     *            the message type (35-th tag) to use.
     * @param protocolVersion
     *            the protocol version to use.
     */
    public ELTFieldGroup(final String msgType, final String protocolVersion)
    {
        if (MemoryMonitor.EXTENDED_MEMORY_DEBUGGING
            && GlobalSystem.getDiagnosticsCenter() != null)
        {
            GlobalSystem.getDiagnosticsCenter().getMemoryMonitor()
                        .trackObject(this);
        }

        if (msgType == null || msgType.length() <= 0 || protocolVersion == null
            || protocolVersion.length() <= 0)
        {
            content_ = new ELTFieldGroupContentMapped(null);
            ELTFieldGroupContentUtils.setThisGroupRecursively(content_, this);
            if (msgType != null && msgType.length() > 0)
                setMsgType(msgType);
            if (protocolVersion != null && protocolVersion.length() > 0)
                setProtocolVersion(protocolVersion);
        }
        else
        {
            content_ = new ELTFieldGroupContentIndexed(null, protocolVersion,
                                                       msgType);
            ELTFieldGroupContentUtils.setThisGroupRecursively(content_, this);
        }
    }

    
    /**
     * Constructs an empty message fieldgroup with the given message type.
     * 
     * @param msgType
     *            the message type (35-th tag) to use.
     */
    protected ELTFieldGroup(String msgType)
    {
        this();
        setMsgType(msgType);
    }

    
    /**
     * The content is deep-cloned and re-linked to the copy. The copy is detached from any super
     * group and owner, so changing it never touches the source's tree or owner.
     */
    @Override
    public synchronized ELTFieldGroup clone()
    {
        try
        {
            final ELTFieldGroup res =
                (ELTFieldGroup)super.clone();
            res.content_ =
                (IELTFieldGroupContent)content_.clone();
            ELTFieldGroupContentUtils.setThisGroupRecursively(res.content_, res);
            res.content_.setSuperGroup(null);
            res.owner_ = null;
            return res;
        }
        catch (CloneNotSupportedException e)
        {
            // That never can happen...
            throw new RuntimeException(e);
        }
    }

    // Sets the tag code of this group. Top-level message field group has a tag code of 0.
    public synchronized void setGroupTag(final int groupTag)
    {
        switchToMappedContent();
        content_.setGroupTag(groupTag);
    }

    /**
     * Sets the value of <code>field</code> field. If that field not exists in
     * the group, it will be automatically created and appended to the group (at
     * the end).
     * 
     * @param tag
     *            the code of the field.
     * @param value
     *            the value to set.
     */
    public synchronized void setFieldValue(final int tag, final String value)
    {
        getFieldValue(tag).setValue(value);
    }

    /**
     * Sets the value of <code>field</code> field. If that field not exists in
     * the group, it will be automatically created and appended to the group (at
     * the end).
     * 
     * @param tag
     *            the code of the field.
     * @param value
     *            the value to set.
     */
    public synchronized void setFieldValue(final int tag, final int value)
    {
        getFieldValue(tag).setValue(value);
    }

    public synchronized void setFieldValue(final int tag, final long value)
    {
        getFieldValue(tag).setValue(value);
    }

    /**
     * Sets the value of <code>field</code> field. If that field not exists in
     * the group, it will be automatically created and appended to the group (at
     * the end).
     * 
     * @param tag
     *            the code of the field.
     * @param value
     *            the value to set.
     */
    public synchronized void setFieldValue(final int tag, final double value)
    {
        getFieldValue(tag).setValue(value);
    }

    /**
     * Sets the value of <code>field</code> field. If that field not exists in
     * the group, it will be automatically created and appended to the group (at
     * the end).
     * 
     * @param tag
     *            the code of the field.
     * @param value
     *            the value to set.
     */
    public synchronized void setFieldValue(final int tag, final boolean value)
    {
        getFieldValue(tag).setValue(value);
    }

    /**
     * Sets the value of <code>field</code> field. If that field not exists in
     * the group, it will be automatically created and appended to the group (at
     * the end).
     * 
     * @param tag
     *            the code of the field.
     * @param value
     *            the value to set.
     */
    public synchronized void setFieldValue(final int tag, final char value)
    {
        getFieldValue(tag).setValue(value);
    }

    /**
     * Sets the value of <code>field</code> field. If that field not exists in
     * the group, it will be automatically created and appended to the group (at
     * the end).
     * 
     * @param tag
     *            the code of the field.
     * @param value
     *            the value to set.
     */
    public synchronized void setFieldValue(final int tag, final ELTValue value)
    {
        getFieldValue(tag).setValue(value);
    }

    /**
     * Sets the value of <code>lengthAwareField</code> field and sets the
     * corresponding RawDataLength field to the value equals to length of the
     * given value. If the <code>lengthAwareField</code> field not exists in the
     * group, it will be automatically created and appended to the group (at the
     * end).
     * 
     * @param lengthAwareField
     *            the code of the field.
     * @param value
     *            the value to set.
     */
    public synchronized void setRawDataFieldValue(final int lengthAwareField,
        final String value)
    {
        setFieldValue(getTagOfRawDataLengthField(lengthAwareField), value
            .length());
        setFieldValue(lengthAwareField, value);
    }

    /**
     * Appends <code>fieldGroup</code> group to this group.
     * 
     * @param fieldGroup
     *            fieldgroup to append.
     */
    public synchronized void addFieldGroup(final ELTFieldGroup fieldGroup)
    {
        content_.addFieldGroup(fieldGroup);
        fieldGroup.setSuperGroup(this);
    }

    /**
     * Appends new group to the end of this group.
     * 
     * @param groupTag
     *            the groupTag value to assign to the new group.
     */
    public synchronized ELTFieldGroup addFieldGroup(final int groupTag)
    {
        return content_.addFieldGroup(groupTag);
    }

    /**
     * Appends <code>fieldGroup</code> group to this group and tags it by
     * <code>groupTag</code> tag.
     * 
     * @param groupTag
     *            the tag value to assign to the group being appended.
     * @param fieldGroup
     *            fieldgroup to append.
     */
    public synchronized void addFieldGroupAs(final int groupTag,
        final ELTFieldGroup fieldGroup)
    {
        fieldGroup.setGroupTag(groupTag);
        addFieldGroup(fieldGroup);
    }

    /**
     * Marks a contained field as the beginning of a {@link ELTFieldGroup field
     * group}.
     * 
     * @param tag
     *            tag of field inside this field group from which the beginning
     *            of another group will be picked.
     */

    public synchronized void markFirstFieldInGroup(final int tag)
    {
        content_.markFirstFieldInGroup(tag);
    }


    /**
     * Sets the message's owner.
     * 
     * @param owner
     *            the owner to set.
     */
    public final synchronized void setOwner(final IELTFieldGroupOwner owner)
    {
        owner_ = owner;
        if (null != owner)
        {
            switchToIndexedContent();
        }
        else
        {
            switchToMappedContent();
        }
    }

        
    /**
     * Converts indexed content back to the free-form mapped content, copying every field. This is
     * a no-op if the content is already mapped.
     */
    protected final synchronized void switchToMappedContent()
    {
        ELTFieldGroupContentMapped newContent = null;
        if (content_ instanceof ELTFieldGroupContentIndexed)
        {
            newContent = new ELTFieldGroupContentMapped(this);
        }
        if (null != newContent)
        {
            ELTFieldGroupContentUtils.addFieldsFromGroup(content_, newContent, false);
            ELTFieldGroupContentUtils.setThisGroupRecursively(content_, null);
            ELTFieldGroupContentUtils.setThisGroupRecursively(newContent, this);
            content_ = newContent;
        }
    }

    
    /**
     * Converts mapped content to indexed content. Both values the indexed form needs come from the
     * owner when there is one, which is cast to ELTMessageRep, so any owner must be of that type.
     * Without an owner they come from fields 35 and 8. A missing or null 35 raises
     * IllegalStateException and leaves the content unchanged. A missing 8 logs a warning and falls
     * back to the protocol's default version. If the content is already indexed, nothing happens.
     */
    protected final synchronized void switchToIndexedContent()
    {
        ELTFieldGroupContentIndexed newContent = null;
        if (content_ instanceof ELTFieldGroupContentMapped)
        {
            String protocolVersion = null;
            String msgType = null;
            if (null != owner_)
            {
                ELTMessageRep rep = (ELTMessageRep)owner_;
                msgType = rep.msgType();
                protocolVersion = rep.protocolVersion();
            }
            else
            {
                ELTValue v = getFieldValueIfSet(35);
                if (null != v && !v.isNull())
                {
                    msgType = v.stringValue();
                }
                else
                {
                    // we can't switch to indexed field group content without msgType value.
                    throw new IllegalStateException("msgType field is missed.");
                }
                v = getFieldValueIfSet(8);
                if (null != v && !v.isNull())
                {
                    protocolVersion = v.stringValue();
                }
                else
                {
                    ELTSystem.getLogFacility().warning().write(
                        "Default protocol version will be used.");
                    protocolVersion = ELTSystem.protocol().getDefaultVersion();
                }
            }
            newContent = new ELTFieldGroupContentIndexed(this, protocolVersion, msgType);
        }
        if (null != newContent)
        {
            // Fields are copied before the back-references change. The old content is then
            // unlinked from this group so no stale object still reports this group as its holder.
            ELTFieldGroupContentUtils.addFieldsFromGroup(content_, newContent, false);
            ELTFieldGroupContentUtils.setThisGroupRecursively(content_, null);
            ELTFieldGroupContentUtils.setThisGroupRecursively(newContent, this);
            content_ = newContent;
        }
    }

    /**
     * Sets the message's owner for itself and all subgroups recursively.
     * 
     * @param owner
     *            the owner to set.
     */
    public final synchronized void setOwnerRecursively(
        final IELTFieldGroupOwner owner)
    {
        new ELTFieldGroupWalkerAdapter()
        {
            @Override
            protected void fieldGroupStartMet(ELTFieldGroup group)
            {
                group.setOwner(owner);
            }
        }.walkThrough(this);
    }

    /**
     * Detaches this group from its container group.
     */
    public final synchronized void detachFromSuperGroup()
    {
        content_.detachFromSuperGroup();
    }

    public final void setSuperGroup(final ELTFieldGroup container)
    {
        content_.setSuperGroup(container);
    }

    /**
     * A null or empty version is ignored, and so is a version equal to the current one. When a
     * version is already set, the content is first turned mapped, because the indexed layout is
     * tied to the old version. The new version is then written to field 8 and the content is
     * rebuilt as indexed. That rebuild throws if no message type (35) is present and there is no
     * owner.
     */
    public synchronized void setProtocolVersion(final String protocolVersion)
    {
        if (protocolVersion == null || protocolVersion.length() <= 0)
            return;
        String old = getProtocolVersion();
        if (!protocolVersion.equals(old))
        {
            if (old != null && old.length() > 0)
                switchToMappedContent();
            setFieldValue(8, protocolVersion);
            switchToIndexedContent();
        }
    }

    /**
     * Switches to mapped form before clearing field 8, since the indexed layout depends on a
     * protocol version.
     */
    public synchronized void clearProtocolVersion()
    {
        switchToMappedContent();
        getFieldValue(8).clear();
    }

    public synchronized void setMsgType(final String msgType)
    {
        setFieldValue(35, msgType);
    }

    /**
     * Adds or sets all non-empty fields from given fieldgroup to this group.
     * 
     * @param from
     *            the group from which to set fields.
     */
    public synchronized void addNonEmptyFieldsFromGroup(final ELTFieldGroup from)
    {
        ELTFieldGroupContentUtils.addFieldsFromGroup(from.content_, content_, true);
    }

    /**
     * Adds or sets all non-empty fields from given fieldgroup to this group.
     * 
     * @param from
     *            the group from which to set fields.
     * @param raiseError
     *            <tt>true</tt> means non-dictionary fields should throw
     *            exceptions, <tt>false</tt> where errors are ignored
     */
    public synchronized void addNonEmptyFieldsFromGroup(
        final ELTFieldGroup from, final boolean raiseError)
    {
        ELTFieldGroupContentUtils.addFieldsFromGroup(from.content_, content_, true, 
            raiseError);
    }

    /**
     * Adds all fields from given fieldgroup to this group.
     * 
     * @param from
     *            the group from which to set fields.
     */
    public synchronized void addFieldsFromGroup(final ELTFieldGroup from)
    {
        ELTFieldGroupContentUtils.addFieldsFromGroup(from.content_, content_, false);
    }

    public synchronized void addFieldsFromMessage(
        final IELTMessageFields from)
    {
        for (IIntIterator it = from.getTagsIterator(); it.hasNext(); )
        {
            final int tag = it.next();
            final String stringValue = from.getStringFieldValue(tag);
            if (stringValue != null)
                setFieldValue(tag, stringValue);
            else
                setFieldValue(tag, from.getNumericFieldValue(tag));
        }
    }

    /**
     * Adds all fields from the given <code>fieldGroup</code> group to this
     * group. Some fields from that group may overwrite existing values.
     * 
     * @param fieldGroup
     *            fieldgroup to copy.
     * @param ownFieldsFirst
     *            specifies priority of fieldgroup merging.
     */
    public synchronized void addFieldsFromGroupWithoutSubgroups(
        final ELTFieldGroup fieldGroup, final boolean ownFieldsFirst)
    {
        ELTFieldGroupContentUtils.addFieldsFromGroupWithoutSubgroups(fieldGroup.content_, 
                                                                     content_, false, 
                                                                     ownFieldsFirst);
    }

    /**
     * Gets the code of this message. Top-level message field group has a tag
     * code of 0.
     * 
     * @return the code of this message.
     */
    public final synchronized int getGroupTag()
    {
        return content_.getGroupTag();
    }

    /**
     * Gets the super group.
     * 
     * @return the container group of this group, or <tt>null</tt> if this group
     *         has no container group.
     */
    public final synchronized ELTFieldGroup getSuperGroup()
    {
        return content_.getSuperGroup();
    }

    /**
     * Gets the message's owner.
     * 
     * @return the owner of the message.
     */
    public final IELTFieldGroupOwner getOwner()
    {
        return owner_;
    }

    /**
     * Gets the group with particular code.
     * 
     * @param groupTag
     *            the code of the group that caller tries to read.
     * @param ordinal
     *            ordinal number (starts from 0). This specifies wich group with
     *            particular code to return in case if there are multiple groups
     *            with same code in this container.
     * @return the fieldgroup with required code, or <tt>null</tt> if none found.
     */
    public synchronized ELTFieldGroup getFieldGroup(final int groupTag,
        final int ordinal)
    {
        return content_.getFieldGroup(groupTag, ordinal);
    }

    
    /**
     * Returns iterator over fields and field groups.
     * 
     * @return an iterator over this group's contained elements (<tt>Fields</tt>
     *         s and <tt>FieldGroup</tt>s appearing in the order of their
     *         occurrence in the message). Do not attempt to change elements in
     *         any way on the fly using this iterator!
     */
    public final synchronized Iterator<Object> getContent()
    {
        return content_.getContent();
    }

    /**
     * Gets all groups with particular code.
     * 
     * @param groupTag
     *            the code of the group that caller tries to read in this
     *            container.
     * @return an iterator over groups with same code in this container.
     */
    public synchronized Iterator<ELTFieldGroup> getFieldGroups(final int groupTag)
    {
        return content_.getFieldGroups(groupTag);
    }

    /**
     * Gets count of groups with particular code.
     * 
     * @param groupTag
     *            the code of the group that caller tries to count in this
     *            container.
     * @return the number of groups with the required code in this container.
     */
    public synchronized int getFieldGroupCount(final int groupTag)
    {
        return content_.getFieldGroupCount(groupTag);
    }

    /**
     * Returns iterator over tags of the fields.
     * 
     * @return an iterator over this group's field tags.
     */
    @Override
    public IIntIterator getTagsIterator()
    {
        return new TagsIterator(content_.getFields(false));
    }

    @Override
    public final synchronized boolean isFieldSet(final int tag)
    {
        return content_.isFieldSet(tag);
    }

    @Override
    public final String getStringFieldValue(final int tag)
    {
        ELTValue v = getFieldValueIfSet(tag);
        return (v != null ? v.stringValue() : null);
    }

    @Override
    public final double getNumericFieldValue(final int tag)
    {
        ELTValue v = getFieldValueIfSet(tag);
        return (v != null ? v.doubleValue() : Double.NaN);
    }

    @Override
    public final void setNumericFieldValue(final int tag, final double value)
    {
        setFieldValue(tag, value);
    }

    @Override
    public final void setStringFieldValue(final int tag, final String value)
    {
        setFieldValue(tag, value);
    }

    /**
     * Gets all set and empty fields as a collection.
     * 
     * @return an array of all fields in this FieldGroup.
     */
    public final synchronized ArrayList<ELTField> getArrayOfAllFields()
    {
        ArrayList<ELTField> a = new ArrayList<ELTField>(100);
        for (IELTGroupFieldsIterator it = getFields(false); it.hasNext();)
        {
            a.add(it.next());
        }
        return a;
    }

    /**
     * Gets all non-empty fields as a collection.
     * 
     * @return an array of non-empty fields in this FieldGroup.
     */
    public final synchronized ArrayList<ELTField> getArrayOfNonEmptyFields()
    {
        ArrayList<ELTField> a = new ArrayList<ELTField>(100);
        for (IELTGroupFieldsIterator it = getFields(false); it.hasNext();)
        {
            ELTField next = it.next();
            if (next.isSet())
            {
                a.add(next);
            }
        }
        return a;
    }

    public synchronized String getProtocolVersion()
    {
        return getInternalContent().getProtocolVersion();
    }

    public synchronized String getWireProtocolVersion()
    {
        return getFieldValue(16586)
            .stringValue();
    }

    /**
     * Sets fields group fields from string representation.
     * 
     * @param buf
     *            coded string representation of fields in repeating group.
     */
    public synchronized void setFields(final String buf)
        throws BadInputStreamException, IOException
    {
        content_.setFields(buf);
    }

    @Override
    public synchronized String toString()
    {
        StringWriter w = new StringWriter();
        dump(w);
        return w.toString();
    }

    public synchronized XMLData toXMLData()
    {
        return ELTFieldGroupXMLConverter.convertFieldGroupToXMLData(this);
    }

    /**
     * Dumps this message to an output destination (character sink).
     * 
     * @param dest
     *            output destination (character sink).
     */
    public synchronized void dump(final Writer dest)
    {
        ELTFieldGroupContentUtils.dumpFieldGroup(dest, content_);
    }

    /**
     * Compares two fieldgroups.
     * 
     * @param o
     *            FieldGroup to compare this group with.
     * @return <tt>true</tt> if the contents of both fieldgroups are equal.
     */
    @Override
    public synchronized boolean equals(Object o)
    {
        boolean b = false;
        if (o instanceof ELTFieldGroup)
        {
            ELTFieldGroup fg = (ELTFieldGroup)o;
            b = content_.equals(fg.content_);
        }
        return b;
    }

    /**
     * Converts this container to it's ordered string serial representation.
     * 
     * @return string serial representation of this message.
     */
    public synchronized String stringValue() throws IOException
    {
        switchToIndexedContent();
        return ELTFieldGroupContentUtils.stringValue(content_, true);
    }

    /**
     * Converts this container to it's string serial representation unordered.
     * 
     * @return string serial representation of this message.
     */
    public synchronized String stringValueUnordered() throws IOException
    {
    	return ELTFieldGroupContentUtils.stringValue(content_, false);
    }

    /**
     * Converts this container to it's string serial representation unordered with given subsecond precision.
     * 
     * @param reportPrecision precision with which resulting strings should represent times that are held in
     * 			corresponding time {@link ELTValue values}.
     * @param fieldsTimePrecisionSchema
     *            The configurable schema that allows to define precision with
     *            which particular time fields should be output.
     * @return string serial representation of this message.
     */
    public synchronized String stringValueUnordered(
            SubSecondPrecision reportPrecision,
            @Nullable IFieldsTimePrecisionSchema fieldsTimePrecisionSchema
        ) throws IOException {
        return stringValueUnordered(reportPrecision, fieldsTimePrecisionSchema, EmptyArrays.INT_ARRAY);
    }
    
    /**
     * Converts this container to it's string serial representation unordered with given subsecond precision.
     * 
     * @param reportPrecision
     *            precision with which resulting strings should represent times
     *            that are held in corresponding time {@link ELTValue values}.
     * @param fieldsTimePrecisionSchema
     *            The configurable schema that allows to define precision with
     *            which particular time fields should be output.
     * @param preferredOrdering
     *            array of FIX tags that determines the preferred order to output
     *            elements of the group.
     * @return string serial representation of this message.
     */
    public synchronized String stringValueUnordered(
        SubSecondPrecision reportPrecision,
        @Nullable IFieldsTimePrecisionSchema fieldsTimePrecisionSchema,
        @Nonnull int[] preferredOrdering
    ) throws IOException {
        return ELTFieldGroupContentUtils.stringValue(content_, false,
            reportPrecision, fieldsTimePrecisionSchema, preferredOrdering);
    }

    /**
     * Finds field with specified tag.
     * 
     * @param field
     *            the code of the field to find.
     * @return the instance of the required field.
     * @see #getFieldIfSet(int)
     */
    @Nonnull
    public synchronized ELTField getField(final int field)
    {
    	return content_.getField(field);
    }

    /**
     * Finds field with specified tag as it is held in this group.
     * 
     * @param field
     *            the code of the field to find.
     * @return the instance of the required field, or <tt>null</tt>.
     * @see #getFieldIfSet(int)
     */
    @Nullable
    public synchronized ELTField getFieldAsIs(final int field)
    {
        return content_.getFieldAsIs(field);
    }

    /**
     * Finds the value of the field with specified tag.
     * 
     * @param field
     *            the code of the field to find.
     * @return the value of the required field.
     * @see #getFieldIfSet(int)
     */
    @Nonnull
    public final synchronized ELTValue getFieldValue(final int field)
    {
        return getField(field).getValue();
    }

    /**
     * Finds value of the field with specified tag. If field is not set in this
     * group, a value of a new detached field is returned.
     * 
     * @param field
     *            the code of the field ot find.
     * @return an instance of {@link ELTValue} holding the value of the required
     *         field. Will not return {@code null} if no such field is
     *         contained.
     */
    public synchronized ELTValue getValue(final int field)
    {
        ELTField f = content_.getFieldIfSet(field);
        if (f == null)
        {
        	f = new ELTField(field);
        }
        return f.getValue();
    }
    
    @Override
    public synchronized ELTValue getValue(Integer field)
    {
    	return getValue(field.intValue());
    }

    /**
     * Finds field with specified tag and removes it from this container.
     * 
     * @param field
     *            the code of the field to remove.
     * @return the field that has been removed.
     */
    public final synchronized Object removeField(final int field)
    {
        return content_.removeField(field);
    }

    /**
     * Removes all fields groups with particular code.
     * 
     * @param groupTag
     *            the code of the groups to remove.
     */
    public final synchronized void removeFieldGroups(final int groupTag)
    {
        content_.removeFieldGroups(groupTag);
    }

    /**
     * Detaches all fields groups with particular code from this.
     * 
     * @param groupTag
     *            the code of the groups to detach.
     */
    public final synchronized void detachFieldGroups(final int groupTag)
    {
        content_.detachFieldGroups(groupTag);
    }

    /**
     * Removes a group.
     * 
     * @param fieldgroup
     *            the fieldgroup to remove.
     */
    public final synchronized void removeFieldGroup(
        final ELTFieldGroup fieldgroup)
    {
        content_.removeFieldGroup(fieldgroup);
    }

    public final synchronized void removeAll()
    {
        clear();
    }

    public synchronized void clear()
    {
        content_.clear();
    }

    /**
     * Finds an initialized field with specified tag.
     * 
     * @param field
     *            the code of the field to find.
     * @return the instance of the required field, or <tt>null</tt> if such
     *         field was not initialized.
     * @see #getField(int)
     */
    public final synchronized ELTField getFieldIfSet(final int field)
    {
        return content_.getFieldIfSet(field);
    }

    @Override
    public final synchronized ELTValue getFieldValueIfSet(final int field)
    {
        return getFieldIfSet(field);
    }

    /**
     * Gets the iterator over certain fields of that fieldgroup.
     * 
     * @param raiseError
     *            <tt>true</tt> means non-dictionary fields should throw
     *            exceptions, <tt>false</tt> where errors are ignored
     * @return a pseudo-iterator over fields of this FieldGroup.
     */
    public synchronized IELTGroupFieldsIterator getFields(
        final boolean raiseError)
    {
        return content_.getFields(raiseError);
    }

    /**
     * Gets the total number of fields contained in the group.
     * 
     * @return the total number of fields.
     */
    public synchronized int getFieldCount()
    {
        return content_.getFieldCount();
    }

    /**
     * Constructs an empty fieldgroup and sets it's fields from given string.
     * 
     * @param seq
     *            the string representation of the fields contained in the group.
     * @return an instance of created FieldGroup.
     */
    public static ELTFieldGroup valueOf(String seq)
    {
        try
        {
            ELTFieldGroup g = new ELTFieldGroup();
            g.setFields(seq);
            return g;
        }
        catch (Exception e)
        {
            ELTSystem.getLogFacility().error().write(0, e);
            return null;
        }
    }

    /**
     * Constructs an empty fieldgroup and sets it's fields from given string.
     * 
     * @param groupTag
     *            the groupTag value to set to new group.
     * @param seq
     *            the string representation of the fields contained in the group.
     * @return an instance of created FieldGroup.
     */
    public static ELTFieldGroup valueOf(int groupTag, String seq)
    {
        try
        {
            ELTFieldGroup g = new ELTFieldGroup(groupTag);
            g.setFields(seq);
            return g;
        }
        catch (Exception e)
        {
            ELTSystem.getLogFacility().error().write(0, e);
            return null;
        }
    }

    /**
     * Constructs fieldgroup from XMLData description of it.
     * 
     * @param xml
     *            XML description of the fieldgroup and all it's fields.
     * @return an instance of created FieldGroup by given XMLData description.
     */
    public static ELTFieldGroup valueOf(XMLData xml)
    {
        ELTFieldGroup g = null;
        try
        {
            g = ELTFieldGroupXMLConverter.convertXMLDataToFieldGroup(xml);
        }
        catch (XMLBadDataException e)
        {
            ELTSystem.getLogFacility()
                .error()
                .write(
                    "Error while converting XMLData into ELTFieldGroup: "
                        + e.getMessage());
        }
        return g;
    }

    /**
     * Returns the tag of the field that corresponds to a RawDataLength field
     * for that caller tries to find out proper Length field.
     * 
     * @param rawDataTagId
     *            - the ID of the RawData-type field to use.
     * @return tag of RawDataLength field for given RawData field, or the tag
     *         just before the source tag if the protocol defines none.
     */
    public static final int getTagOfRawDataLengthField(int rawDataTagId)
    {
        int ret = ELTSystem.protocol().getTagOfRawDataLengthField(rawDataTagId);
        return ret == 0 ? rawDataTagId - 1 : ret;
    }

    /**
     * Adds fields inside <code>subGroup</code> subgroup to this group.
     * 
     * @param subGroup
     *            the subgroup to copy fields from.
     * @param fieldsToAdd
     *            an array that specifies which fields from that group should be
     *            added.
     */
    public synchronized void addFieldsFromGroup(final ELTFieldGroup subGroup,
        final int[] fieldsToAdd)
    {
        ELTFieldGroupContentUtils.addFieldsFromGroup(subGroup.content_, content_, fieldsToAdd);
    }

    /**
     * Copies fields of the <code>subGroup</code> subgroup into this group.
     * 
     * @param subGroup
     *            the subgroup to copy fields from.
     * @param fieldsToAdd
     *            an array that specifies which fields from that group should be
     *            copied.
     */
    public synchronized void copyFieldsFromGroup(final ELTFieldGroup subGroup,
        final int[] fieldsToAdd)
    {
        ELTFieldGroupContentUtils.copyFieldsFromGroup(subGroup.content_, content_, 
            fieldsToAdd);
    }

    /**
     * Removes some fields in this container.
     * 
     * @param fieldsToRemove
     *            the array of fields to remove.
     */
    public synchronized void removeFields(final int[] fieldsToRemove)
    {
        for (int i = fieldsToRemove.length - 1; i >= 0; i--)
        {
            removeField(fieldsToRemove[i]);
        }
    }

    /**
     * Exposes the live content object. Replacing it with setInternalContent neither re-links
     * back-references nor takes the lock.
     */
    public IELTFieldGroupContent getInternalContent()
    {
        return content_;
    }

    public void setInternalContent(final IELTFieldGroupContent newContent)
    {
        content_ = newContent;
    }

    /**
     * Sets the value of <code>field</code> field if it's not currently set. If
     * that field not exists in the group,it will be automatically created and
     * appended to the group (at the end).
     * 
     * @param tag
     *            the code of the field.
     * @param val
     *            the value to set.
     */
    public void setFieldValueIfNotSet(final int tag, final String val)
    {
        if (!isFieldSet(tag))
        {
            setFieldValue(tag, val);
        }
    }

    /**
     * Sets the value of <code>field</code> field if it's not currently set. If
     * that field not exists in the group,it will be automatically created and
     * appended to the group (at the end).
     * 
     * @param tag
     *            the code of the field.
     * @param val
     *            the value to set.
     */
    public void setFieldValueIfNotSet(final int tag, final char val)
    {
        if (!isFieldSet(tag))
        {
            setFieldValue(tag, val);
        }
    }

    /**
     * Sets the value of <code>field</code> field if it's not currently set. If
     * that field not exists in the group,it will be automatically created and
     * appended to the group (at the end).
     * 
     * @param tag
     *            the code of the field.
     * @param val
     *            the value to set.
     */
    public void setFieldValueIfNotSet(final int tag, final boolean val)
    {
        if (!isFieldSet(tag))
        {
            setFieldValue(tag, val);
        }
    }

    /**
     * Sets the value of <code>field</code> field if it's not currently set. If
     * that field not exists in the group,it will be
     * automatically created and appended to the group (at the end).
     * 
     * @param tag
     *            the code of the field.
     * @param val
     *            the value to set.
     */
    public void setFieldValueIfNotSet(final int tag, final double val)
    {
        if (!isFieldSet(tag))
        {
            setFieldValue(tag, val);
        }
    }

    public void setFieldValueIfNotSet(final int tag, final int val)
    {
        if (!isFieldSet(tag))
        {
            setFieldValue(tag, val);
        }
    }

    public void setFieldValueIfNotSet(final int tag, final long val)
    {
        if (!isFieldSet(tag))
        {
            setFieldValue(tag, val);
        }
    }

    /**
     * Writes a flag telling the reader which content type to rebuild: true with msgType and
     * protocol version means indexed content, false means mapped. A group with no 35 field or no
     * protocol version is always written as mapped, even if it is currently indexed.
     */
    public void writeExternal(final ObjectOutput output) throws IOException
    {
    	ELTValue val = getFieldValueIfSet(35);
    	final String msgType = val!=null? val.stringValue() : null;
        final String protocolVersion = getProtocolVersion();
        if (msgType == null || msgType.length() < 1
            || protocolVersion == null || protocolVersion.length() < 1)
        {
            output.writeBoolean(false);
        }
        else
        {
            // Switching to indexed form here keeps the written content consistent with the true
            // flag, because readExternal rebuilds indexed content from the two strings that
            // follow.
            switchToIndexedContent();
            output.writeBoolean(true);
            ELTAsciiUtilityFunctions.writeStringAsAscii(output, msgType);
            ELTAsciiUtilityFunctions.writeStringAsAscii(output, protocolVersion);
        }
        // The content body is written last, after the header, so readExternal can pick the content
        // type before reading the fields.
        getInternalContent().writeExternal(output);
    }

    public void readExternal(final ObjectInput input) throws IOException,
        ClassNotFoundException
    {
        readExternal(input, new StringBuilder());
    }

    /**
     * The shared StringBuilder is passed to every ASCII string read and to the content reader, so
     * one buffer serves the whole stream.
     */
    public void readExternal(final ObjectInput input, final StringBuilder sb)
        throws IOException, ClassNotFoundException
    {
        IELTFieldGroupContent newContent = null;
        if (input.readBoolean())
        {
            final String msgType = ELTAsciiUtilityFunctions
                .readStringAsAscii(input, sb);
            final String protocolVersion = ELTAsciiUtilityFunctions
                .readStringAsAscii(input, sb);
            newContent = new ELTFieldGroupContentIndexed(this, 
                protocolVersion, msgType);
        }
        else
        {
            newContent = new ELTFieldGroupContentMapped(this);
        }
        // The fields are read into the new content before it replaces content_, so a failed read
        // leaves the previous content in place.
        newContent.readExternal(input, sb);
        content_ = newContent;
        // Back-references are set only after content_ is replaced, so every nested subgroup points
        // to this group and not to a stale holder.
        ELTFieldGroupContentUtils.setThisGroupRecursively(content_, this);
    }

    @Override
    public IELTMessageSubgroup addSubgroup(int tagInContainer)
    {
        return addFieldGroup(tagInContainer);
    }

    @Override
    public int getSubgroupCount(int groupTag)
    {
        return getFieldGroupCount(groupTag);
    }

    @Override
    public IELTMessageSubgroup getSubgroupAt(int groupTag, int ordinal)
    {
        return getFieldGroup(groupTag, ordinal);
    }

    @Override
    public boolean removeSubgroupAt(int groupTag, int ordinal)
    {
        ELTFieldGroup f = getFieldGroup(groupTag, ordinal);
        if (f != null)
        {
            removeFieldGroup(f);
            return true;
        }
        return false;
    }

    @Override
    public void removeSubgroups(int groupTag)
    {
        removeFieldGroups(groupTag);
    }

    /**
     * The top-level tag 0 is reported as -1. Every other tag is returned unchanged.
     */
    @Override
    public int getTagInContainer()
    {
        int ret = getGroupTag();
        if (ret == 0)
        {
            ret = -1;
        }
        return ret;
    }
    
    private static class TagsIterator implements IIntIterator
    {
        private final IELTGroupFieldsIterator fields;

        public TagsIterator(IELTGroupFieldsIterator fields)
        {
            this.fields = fields;
        }

        @Override
        public boolean hasNext()
        {
            return fields.hasNext();
        }

        @Override
        public int next()
        {
            return fields.next().tag();
        }
    }

    
    /**
     * Tag of the top-level message group. getTagInContainer reports it as -1.
     */
    public static final int GRPTAG_MSGFIELDS = 0;
	IELTFieldGroupOwner owner_;
	IELTFieldGroupContent content_;
	
	private static final boolean ALWAYS_TRUE = true;
    private static final boolean ALWAYS_FALSE = false;

	
}
