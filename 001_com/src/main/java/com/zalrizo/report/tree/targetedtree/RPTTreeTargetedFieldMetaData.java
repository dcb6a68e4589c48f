/*
 * Metadata for targeted tree fields: targeting dependencies, a record field id and a flag about
 * overriding with empty values. Dependencies are set as a ';'-separated string and turned into
 * RPTTargetingEventSourceDependency objects by initialize, before the base initialization.
 * getTargetingSourcesDependencies returns the stored string, or rebuilds one from the parsed
 * objects.
 */
package com.zalrizo.report.tree.targetedtree;

import com.zalrizo.report.targeting.IRPTTargetedFieldMetaData;
import com.zalrizo.report.targeting.RPTTargetingEventSourceDependency;
import com.zalrizo.report.tree.fields.RPTTreeFieldMetaData;
import com.zalrizo.util.UtilityFunctions;

public class RPTTreeTargetedFieldMetaData extends RPTTreeFieldMetaData
        implements IRPTTargetedFieldMetaData
{
    @Override
    public void initialize() throws Exception
    {
        // Dependencies are parsed before the base initialization runs.
        initializeDependencies();
        super.initialize();
    }

    /**
     * Initilizes field dependencies
     */
    protected void initializeDependencies()
    {
        // Each token is turned into one dependency by fromString, so the array has exactly one
        // entry per token.
        String[] tokens = UtilityFunctions.getTokens(dependenciesString_, ";", true);
        dependencies_ = new RPTTargetingEventSourceDependency[tokens.length];

        for (int i = 0; i < tokens.length; i++)
        {
            dependencies_[i] = RPTTargetingEventSourceDependency.fromString(tokens[i]);
        }
    }

    /**
     * 
     * Sets dependency information
     * 
     * @param dependencies_str
     */
    public void setTargetingSourcesDependencies(String dependencies_str)
    {
        // Only stores the text. Parsing happens in initialize.
        dependenciesString_ = dependencies_str;
    }

    /**
     * Returns dependencies
     * 
     * @return return dependencies
     */
    public RPTTargetingEventSourceDependency[] getTargetingSourceDependencies()
    {
        // Null until initialize has run.
        return dependencies_;
    }

    /**
     * Sets allow to override with empty value flag
     */
    public void setAllowToOverrideWithEmptyValue(boolean allowToOverrideWithEmptyValue)
    {
        allowToOverrideWithEmptyValue_ = allowToOverrideWithEmptyValue;
    }

    /**
     * Returns allow to override with empty value flag
     */
    public boolean isAllowToOverrideWithEmptyValue()
    {
        return allowToOverrideWithEmptyValue_;
    }

    /**
     * Returns recordFieldId info field
     */
    public String getRecordFieldId()
    {
        return recordFieldId_;
    }

    /**
     * Sets recordFieldId info field
     */
    public void setRecordFieldId(String recordFieldId)
    {
        recordFieldId_ = recordFieldId;
    }

    public String getTargetingSourcesDependencies()
    {
        // The raw string is preferred. Otherwise the string is rebuilt by joining each
        // dependency's asString with ';' and no trailing separator, so two dependencies "A" and
        // "B" give "A;B". With neither set, the result is null.
        String prevDependencies = null;
        if (dependenciesString_ != null)
        {
            prevDependencies = dependenciesString_;
        }
        else if (dependencies_ != null)
        {
            StringBuilder dependenciesSB = new StringBuilder();
            for (int i = 0; i < dependencies_.length; i++)
            {
                dependenciesSB.append(dependencies_[i].asString());
                if (i != dependencies_.length - 1)
                {
                    dependenciesSB.append(';');
                }
            }
            prevDependencies = dependenciesSB.toString();
        }
        return prevDependencies;
    }

    public RPTTreeTargetedFieldMetaData()
    {
        super();
    }

    /**
     * @see com.zalrizo.report.tree.fields.RPTTreeFieldMetaData#RPTTreeFieldMetaData
     */
    public RPTTreeTargetedFieldMetaData(Object ident)
    {
        super(ident);
    }

    /**
     * Field which indicates whether empty value from dependencies can override
     * value of this field or not.
     */
    protected boolean allowToOverrideWithEmptyValue_ = true;
    /**
     * Raw dependency text as given to the setter.
     */
    protected String dependenciesString_;

    /**
     * dependencies information
     */
    protected RPTTargetingEventSourceDependency[] dependencies_;
    /**
     * Read by getRecordFieldId. RPTTimerEventSourceTreeTargetedFieldMetaData fills it lazily with
     * a generated id.
     */
    protected String recordFieldId_;
}
