/*
 * Blocks until the report listener reports a newly added record matching the action's field values
 * and optional expression, then records results in the scenario context. Field values and the
 * expression are read through the fields metadata registered under metadataId, and the expression
 * may call the configured custom functions. Optionally the record identifier or one field value is
 * stored under outputVariable, and each listed field under saveFieldsPrefix plus its name.
 * Failures inside the try block, including timeout, become ScenarioActionException.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.math.functions.ICustomFunctionProvider;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;

public class WaitForAddedReportRecordScenarioAction implements IScenarioAction
{
    private IScenarioRecordReportListener reportListener;
    private String metadataId;
    private String outputField;
    private String outputVariable;
    /**
     * With the default prefix, saving field price stores it under "ord.price".
     */
    private String saveFieldsPrefix = "ord.";
    private ICustomFunctionProvider customFunctionProvider;

    public void setCustomFunctionProvider(ICustomFunctionProvider customFunctionProvider)
    {
        this.customFunctionProvider = customFunctionProvider;
    }

    public void setReportListener(IScenarioRecordReportListener reportListener)
    {
        this.reportListener = reportListener;
    }

    public void setOutputVariable(String outputVariable)
    {
        this.outputVariable = outputVariable;
    }

    public void setOutputField(String outputField)
    {
        this.outputField = outputField;
    }

    public void setMetadataId(String metadataId)
    {
        this.metadataId = metadataId;
    }

    public void setSaveFieldsPrefix(String saveFieldsPrefix)
    {
        this.saveFieldsPrefix = saveFieldsPrefix;
    }

    @Override
    public void perform(IScenarioActionParameters parameters, IScenarioActionValues values, IScenarioExecutionContext context)
        throws ScenarioActionException, InvalidActionParameterException
    {
        // This lookup runs before the try block, so its failures reach the caller unwrapped.
        IFieldsMetaData fmd = MetaDataRegistry.getInstance().getMetaData(metadataId).getFieldsMetaData();
        FieldsContainer fc = values.createFieldsContainer(fmd);
        // Default timeout is 10000 ms when the parameter is absent.
        long timeout = parameters.getTimeValue("timeout", 10000);
        String[] saveFields = parameters.getStringArrayValue("saveFields", null);
        String exprString = parameters.getStringValue("expr", null);

        try
        {
            BoolExpr be = (exprString != null) ? new BoolExpr(fmd, customFunctionProvider, exprString) : null;
            // The listener claims the returned record, so running this action again will not
            // return the same record.
            IRPTRecord rec = reportListener.waitForAddedRecord(fc, be, timeout);

            if (outputVariable != null)
            {
                // Without outputField the record identifier is stored; otherwise the named field's
                // value as a string.
                context.setValue(outputVariable,
                    (outputField == null) ? String.valueOf(rec.getIdentifier()) : RPTUtilityFunctions.getFieldValue(rec, outputField).stringValue());
            }
            if (null != saveFields && 0 < saveFields.length)
            {
                IRPTRecordContext rc = rec.getRecordContext();
                for (String name : saveFields)
                {
                    int n = rc.getFieldIndex(name);
                    String key = saveFieldsPrefix + name;
                    // Numeric fields are stored as numbers and the others as strings, following
                    // the field type in the record context.
                    if (rc.isFieldNumericAt(n))
                    {
                        context.setValue(key, rec.getNumericFieldValueAt(n));
                    }
                    else
                    {
                        context.setValue(key, rec.getStringFieldValueAt(n));
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new ScenarioActionException(e);
        }

    }
}
