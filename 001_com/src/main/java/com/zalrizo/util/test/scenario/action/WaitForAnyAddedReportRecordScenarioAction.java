/*
 * Waits for a newly added record in a report named by the action parameters and stores its
 * identifier in the context as ADDED_RECORD_ID. The listener for that manager and report comes
 * from reportListenerStorage. Field values and the expression are read through metadata given by
 * "metaDataId", or, when that is absent, by the report's table element spec. Any failure,
 * including a timeout, becomes ScenarioActionException.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;

public class WaitForAnyAddedReportRecordScenarioAction implements IScenarioAction
{
    private ReportListenerStorage reportListenerStorage;

    public void setReportListenerStorage(ReportListenerStorage reportListenerStorage)
    {
        this.reportListenerStorage = reportListenerStorage;
    }

    @Override
    public void perform(IScenarioActionParameters parameters, IScenarioActionValues values, IScenarioExecutionContext context)
        throws ScenarioActionException, InvalidActionParameterException
    {
        String managerName = parameters.getStringValue("managerName");
        String reportName = parameters.getStringValue("reportName");
        // Declared as Object because it may be replaced by the table element spec's metadata
        // identifier.
        Object metaDataId = parameters.getStringValue("metaDataId", null);
        // Default timeout is 10000 ms when the parameter is absent.
        long timeout = parameters.getTimeValue("timeout", 10000);
        String exprString = parameters.getStringValue("expr", null);

        try
        {
            if (metaDataId == null)
            {
                RPTTableElementSpec elementSpec = RPTUtilityFunctions.getElementSpec(managerName, reportName,
                    RPTTableElementSpec.class);
                metaDataId = elementSpec.getTableMetaDataIdentifier();
            }
            IFieldsMetaData fmd = MetaDataRegistry.getInstance().getMetaData(metaDataId).getFieldsMetaData();
            FieldsContainer fc = values.createFieldsContainer(fmd);
            // No custom function provider is passed, so the expression has no custom functions to
            // call.
            BoolExpr be = (exprString != null) ? new BoolExpr(fmd, null, exprString) : null;
            // The identifier is stored as a string whatever its type.
            context.setValue("ADDED_RECORD_ID", String
                .valueOf(reportListenerStorage.getReportListener(managerName, reportName).waitForAddedRecord(fc, be, timeout).getIdentifier()));
        }
        catch (Exception e)
        {
            throw new ScenarioActionException(e);
        }
    }
}
