/*
 * Declares the contract for the content behind a field group: fields and nested groups keyed by
 * integer tag, the group's own tag, and links to the enclosing group and to the group that owns
 * this content. Implementations must also be externalizable and cloneable, and can be filled from
 * a FIX-style string through setFields.
 */
package com.zalrizo.eltrader.message.fieldgroup;

import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.IELTGroupFieldsIterator;
import com.zalrizo.util.BadInputStreamException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Interface by which field groups get and set their content.
 */
public interface IELTFieldGroupContent
    extends Externalizable, Cloneable
{
    public void setGroupTag(int tag);
    
    public void markFirstFieldInGroup(int tag);

    public ELTField getFirstFieldInGroup();

    public void addField(ELTField f);

    public void addFieldGroup(ELTFieldGroup fieldGroup);

    public ELTFieldGroup addFieldGroup(int tag);

    public void detachFromSuperGroup();

    public void setSuperGroup(ELTFieldGroup grp);

    public ELTFieldGroup getSuperGroup();
    
    public void setThisGroup(ELTFieldGroup grp);

    public ELTFieldGroup getThisGroup();
    
    public int getGroupTag();

    /**
     * Instance numbers start at 1, so the first nested group with groupTag is instance 1, not 0.
     */
    public ELTFieldGroup getFieldGroup(int groupTag, int oneBasedInstance);
    
    
    public Iterator<Object> getContent();

    public Iterator<ELTFieldGroup> getFieldGroups(int tag);

    public int getFieldGroupCount(int groupTag);

    public boolean isFieldSet(int tag);

    public void setFields(String fixString)
    throws BadInputStreamException, IOException;

    /**
     * Annotated as never returning null; getFieldAsIs and getFieldIfSet carry no such promise.
     */
    public
    @Nonnull
    ELTField getField(int tag);

    public ELTField getFieldAsIs(int tag);

    public Object removeField(int tag);

    public void removeFieldGroups(int tag);

    public void detachFieldGroups(int tag);
    
    public void removeFieldGroup(ELTFieldGroup grpRemove);

    public void clear();

    public ELTField getFieldIfSet(int tag);

    public IELTGroupFieldsIterator getFields(boolean includeNested);

    public int getFieldCount();

    public String getProtocolVersion();

    public Object clone();

    /**
     * Overload of readExternal that takes a caller-supplied StringBuilder along with the stream.
     */
    public void readExternal(ObjectInput gin, StringBuilder tmp) throws IOException, ClassNotFoundException;
}
