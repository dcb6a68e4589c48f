/*
 * Builds a list of top-level ELTFieldGroup objects from XML parser callbacks on FieldGroup and
 * Field elements. The start of a FieldGroup pushes a new group onto a stack, and the group's tag
 * is then resolved from its name or fieldTag attribute against the protocol's field metadata. When
 * a Field ends, its tag and value are set on the group at the top of the stack. When a FieldGroup
 * ends, it is popped and either added to the result list or nested in its parent. The code relies
 * on each element's attribute callbacks arriving between its start and end callbacks, and on
 * currentTag_ being reset at each start.
 */
package com.zalrizo.eltrader.message.xml;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTIllegalFieldException;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.xml.parser.XMLDataBuilderAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
* XMLParserInterface implementor used to parse incoming messages content.
*
**/
public class XML2ELTGroupsBuilder extends XMLDataBuilderAdapter
{
    public void elementStartMet(String elementName)
    {
        if (elementName.equals(FIELD))
        {
            // Resetting to -1 means a Field with neither a name nor a fieldTag attribute is
            // skipped when it ends.
            currentTag_ = -1;
            // Clearing the value keeps a previous Field's value from carrying over, so a Field
            // with no value attribute is stored with null.
            currentValue_ = null;
        }
        else if (elementName.equals(FIELD_GROUP))
        {
            currentTag_ = -1;
            // The group's tag is unknown at this point and is filled in by attributeMet once the
            // name or fieldTag attribute arrives.
            groupsStack_.push(new ELTFieldGroup());
        }

        return;
    }

    public void elementEndMet(String elementName)
    {
        if (elementName.equals(FIELD))
        {
            try
            {
                // A Field whose tag was never resolved is dropped silently rather than reported.
                if (currentTag_ != -1)
                {
                    ((ELTFieldGroup)groupsStack_.peek()).
                     setFieldValue(currentTag_, currentValue_);
                }
            }
            catch (ELTIllegalFieldException excp)
            {
                logException(excp);
                // The error is logged and then wrapped in a new exception, so parsing stops at the
                // first group that refuses a field.
                throw new ELTIllegalFieldException(excp);
            }
        }
        else if (elementName.equals(FIELD_GROUP))
        {
            ELTFieldGroup fg = (ELTFieldGroup)groupsStack_.pop();
            // An empty stack after the pop means the group was outermost, so it goes into the
            // result list instead of into a parent.
            if (groupsStack_.empty())
            {
                groupsList_.add(fg);
            }
            else
            {
                try
                {
                    ((ELTFieldGroup)groupsStack_.peek()).addFieldGroup(fg);
                }
                catch (ELTIllegalFieldException excp)
                {
                    logException(excp);
                    throw new ELTIllegalFieldException(excp);
                }
            }
        }

        return;
    }

    public void attributeMet(String elementName, String attName, String attValue)
    {
        // The metadata is fetched from the protocol on every attribute callback, including
        // attributes this builder ignores.
        FieldsMetaData fields = ELTSystem.protocol().getFieldsMetaData();

        if (elementName.equals(FIELD))
        {
            if (attName.equals(FIELD_NAME))
            {
                // getFieldTag returns -1 for an unknown name, which is checked just below.
                currentTag_ = fields.getFieldTag(attValue);
                if (currentTag_ == -1)
                {
                    String msg = "Illegal field name: '" + attValue + '\'';
                    logError(msg);
                    throw new ELTIllegalFieldException(msg);
                }
            }
            else if (attName.equals(FIELD_VALUE))
            {
                currentValue_ = attValue;
            }
            else if (attName.equals(FIELD_TAG))
            {
                int tag = -1;
                try
                {
                    // A value such as "35" gives 35, while "abc" throws NumberFormatException and
                    // is reported as an illegal tag.
                    tag = Integer.valueOf(attValue).intValue();
                }
                catch (NumberFormatException excp)
                {
                    String msg = "Illegal field tag value: '" + attValue + '\'';
                    logError(msg);
                    throw new ELTIllegalFieldException(msg);                   
                }

                if (!fields.fieldExists(tag))
                {
                    String msg = "Field with tag '" + attValue + "' does not exist.";
                    logError(msg);
                    throw new ELTIllegalFieldException(msg); 
                }   
                // For a Field, whichever of name or fieldTag comes later sets the tag, and the two
                // are not compared.
                currentTag_ = tag;
            }
        }
        else if (elementName.equals(FIELD_GROUP))
        {
            if (attName.equals(FIELD_NAME))
            {
                int tag = fields.getFieldTag(attValue);
                if (tag == -1)
                {
                    String msg = "Illegal field group name: '" + attValue + '\'';
                    logError(msg);
                    throw new ELTIllegalFieldException(msg);
                }

                // For a group, the first of name or fieldTag sets the tag and any later one must
                // agree. For example, a name resolving to 10 followed by fieldTag="11" fails here.
                if (currentTag_ == -1)
                {
                    currentTag_ = tag;
                    ((ELTFieldGroup)groupsStack_.peek()).setGroupTag(tag);
                }
                else if (currentTag_ != tag)
                {
                    String name = fields.getFieldName(currentTag_);
                    String msg = "Wrong field name for tag '" + currentTag_ + "' was provided." + 
                                 " Expected '" + name + "' instead of '" + attValue + "'";
                    logError(msg);
                    throw new ELTIllegalFieldException(msg);
                }
            }
            else if (attName.equals(FIELD_TAG))
            {
                int tag = -1;
                try
                {
                    tag = Integer.valueOf(attValue).intValue();
                }
                catch (NumberFormatException excp)
                {
                    String msg = "Illegal field tag value: '" + attValue + '\'';
                    logError(msg);
                    throw new ELTIllegalFieldException(msg);                   
                }

                if (!fields.fieldExists(tag))
                {
                    String msg = "Field with tag '" + attValue + "' does not exist.";
                    logError(msg);
                    throw new ELTIllegalFieldException(msg); 
                }

                if (currentTag_ == -1)
                {
                    currentTag_ = tag;
                    ((ELTFieldGroup)groupsStack_.peek()).setGroupTag(tag);
                }
                else if (currentTag_ != tag)
                {
                    String name = fields.getFieldName(currentTag_);
                    String msg = "Wrong tag for field name '" + name + "' was provided." + 
                                 " Expected '" + currentTag_ + "' instead of '" + tag + "'";
                    logError(msg);
                    throw new ELTIllegalFieldException(msg);
                }
            }
        }        
    }

    /**
     * Returns the list the builder fills, holding only outermost groups in the order they closed.
     * It is complete only after the parse has finished.
     */
    public List getGroupsList()
    {
        return groupsList_;
    }

    private void logError(String msg)
    {
        ELTSystem.getLogFacility().error().write(msg);
    }

    private void logException(Throwable excp)
    {
        ELTSystem.getLogFacility().error().write(excp);
    }

    /**
     * Holds the groups that are currently open, with the innermost one on top, so its depth equals
     * the current FieldGroup nesting.
     */
    protected Stack groupsStack_ = new Stack();

    /**
     * Set to -1 when no tag has been resolved for the current element.
     */
    int             currentTag_;
    String          currentValue_;
    List            groupsList_ = new ArrayList();

    public static final String FIELD_GROUP_LIST = "FieldGroupList";
    /**
     * Element and attribute names are matched with equals, so they are case-sensitive.
     */
    public static final String FIELD_GROUP      = "FieldGroup";
    public static final String FIELD            = "Field";
    public static final String FIELD_NAME       = "name";
    public static final String FIELD_TAG        = "fieldTag";
    public static final String FIELD_VALUE      = "value";
}
