/*
 * Adds field-group lookups and header/trailer-aware behaviour to the FIX message representation.
 * Each group query forwards to the group metadata held by metaData_. The conditional-requirement
 * check chooses which group metadata to ask by looking for the tag in the header first, then the
 * trailer, and otherwise the message body. Default filling walks the header, body and trailer
 * group metadata. It turns each default's field name into a tag through the protocol fields
 * metadata and sets a default only on fields that are still unset. Every lookup miss is logged,
 * not thrown.
 */
package com.zalrizo.eltrader.engine.fix.message;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTFieldGroupMetaData;
import com.zalrizo.eltrader.message.IELTFieldGroupOwner;
import com.zalrizo.util.FieldsMetaData;

import java.util.HashMap;
import java.util.Iterator;

public class FIXMessageRep2 extends FIXMessageRep implements IELTFieldGroupOwner
{
    /**
     * This and the other group lookups below dereference metaData_ and its group metadata with no
     * null check, so they throw NullPointerException when metaData_ is null.
     */
    public int getFirstFieldInGroup(int i)
    {
        return this.metaData_.getFieldGroupMetadata().getFirstFieldInGroup(i);
    }
    
    public int getGroupSize(int i)
    {
        return this.metaData_.getFieldGroupMetadata().getGroupSize(i);
    }

    public int getIndexOfFirstFieldInGroup(int i)
    {
        return this.metaData_.getFieldGroupMetadata().getIndexOfFirstFieldInGroup(i);
    }

    public int getLastFieldInGroup(int i)
    {
        return this.metaData_.getFieldGroupMetadata().getLastFieldInGroup(i);
    }

    public boolean isFieldInGroup(int i, int j)
    {
        return this.metaData_.getFieldGroupMetadata().isFieldInGroup(i, j);
    }

    public boolean isNumOfGroupsField(int i)
    {
        return this.metaData_.getFieldGroupMetadata().isNumOfGroupsField(i);
    }

    @Override
    protected boolean isConditionalFieldRequired(ELTFieldGroup fieldGroup, int iFieldTag)
    {
        // The tag decides which metadata answers, not the group passed in. A tag known to both
        // header and trailer is decided by the header. A tag found in neither falls through to the
        // body metadata.
        boolean ret;  
        ELTFieldGroupMetaData headerGroupMetaData = metaData().getHeaderMetaData().getFieldGroupMetadata();
        ELTFieldGroupMetaData trailerGroupMetaData = metaData().getTrailerMetaData().getFieldGroupMetadata();
        if(headerGroupMetaData.isFieldExist(iFieldTag))
        {
            ret = headerGroupMetaData.isConditionFieldRequired(fieldGroup, iFieldTag);
        }
        else if(trailerGroupMetaData.isFieldExist(iFieldTag))
        {
            ret = trailerGroupMetaData.isConditionFieldRequired(fieldGroup, iFieldTag);            
        }
        else
        {
            ret = metaData().getFieldGroupMetadata().isConditionFieldRequired(fieldGroup, iFieldTag);            
        }
        return ret;
    }

    @Override
    protected void setDefaultValues()
    {
        if (metaData_ != null)
        {
            // Defaults are applied group by group in header, body, trailer order. Any entry of
            // this array may be null and is handled inside the loop.
            ELTFieldGroupMetaData[] groupMetaDatas = new ELTFieldGroupMetaData[]
            {
                metaData_.getHeaderMetaData().getFieldGroupMetadata(),
                metaData_.getFieldGroupMetadata(),
                metaData_.getTrailerMetaData().getFieldGroupMetadata()                    
            };
            
            for (int i = 0; i < groupMetaDatas.length; i++)
            {
                ELTFieldGroupMetaData groupMetaData = groupMetaDatas[i];
                // A null group metadata is logged with the message type and protocol version and
                // skipped, and the loop goes on to the remaining groups.
                if (groupMetaData != null)
                {
                    // The default map is keyed by field name, with the default value as a String;
                    // the casts below rely on both.
                    HashMap defFields = groupMetaData.getDefaultFields();
                    // The protocol fields metadata is fetched again for each group. If it is null,
                    // that group's defaults are skipped and an error is logged.
                    FieldsMetaData fMetaData = ELTSystem.protocol().getFieldsMetaData();
                    if (fMetaData != null)
                    {
                        if (defFields != null && defFields.size() > 0)
                        {
                            Iterator it = defFields.keySet().iterator();
                            while (it.hasNext())
                            {
                                String key = (String) it.next();
                                // A result of -1 means the field name is unknown to the fields
                                // metadata. The entry is then logged and skipped rather than
                                // failing the whole default step.
                                int nKey = fMetaData.getFieldTag(key);
                                if (nKey != -1)
                                {
                                    ELTField f = getField(nKey);
                                    if (f != null)
                                    {
                                    	// Only unset fields take the default, so values assigned
                                    	// before this method runs are kept.
                                    	if( !f.isSet() )
                                    	{
                                            f.setDefaultValue( (String) defFields.get(key) );
                                    	}
                                    }
                                    else
                                    {
                                        ELTSystem
                                                .getLogFacility().error()
                                                .write(
                                                        new Object[]
                                                        {
                                                                "NULL was obtained as value for field ",
                                                                key,
                                                                ". Default value for this field is not set." });
                                    }
                                }
                                else
                                {
                                    ELTSystem.getLogFacility().error().write(
                                            new Object[]
                                            {"Metadata is not found for field ", key,
                                                    ". Default value for this field is not set."});
                                }
                            }
                        }
                    }
                    else
                    {
                        ELTSystem.getLogFacility().error().write(
                                new Object[] {
                                        "NULL was obtained as fields metadata resource." });
                    }
                }
                else
                {
                    ELTSystem.getLogFacility().error().write(
                                                            new Object[]
                                                            { "NULL was obtained as field group metadata for message ", msgType(),
                                                                ", protocol version ", getProtocolVersion()
                                                            });
                }
            }
        }
        else
        {
            // With no messages metadata at all, no defaults are applied; only this error is
            // logged.
            ELTSystem.getLogFacility().error().write(
                new Object[]
                    {
                    "NULL was obtained as messages metadata resource, protocol version ",
                     getProtocolVersion(),
                     ", msgType: ",
                     msgType_ });
        }
    }
}
