/*
 * Reads scenario parameters that name a report. It resolves the report's field metadata, then
 * blocks until the report listener held in the injected storage sees the requested number of added
 * records. Those records must match the scenario values and an optional boolean filter. The IDs of
 * the returned records are converted to strings and stored in the execution context under
 * ADDED_RECORD_IDS, where later actions can read them. Any failure after the parameters are read
 * is wrapped in ScenarioActionException.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;

import java.util.List;

public class WaitForAnyAddedReportRecordsScenarioAction implements IScenarioAction
{
	/**
	 * Set through the setter; perform dereferences it without a check, so it must be set before
	 * the action runs.
	 */
	private ReportListenerStorage reportListenerStorage;
	public void setReportListenerStorage(ReportListenerStorage reportListenerStorage)
	{
		this.reportListenerStorage = reportListenerStorage;
	}
	@Override
	public void perform(IScenarioActionParameters parms,IScenarioActionValues vals,IScenarioExecutionContext ctx) throws ScenarioActionException, InvalidActionParameterException
	{
		String managerName = parms.getStringValue("managerName");
		String reportName = parms.getStringValue("reportName");
		// metaDataId is optional; when it is absent, the table metadata identifier of the report's
		// element spec is used instead.
		Object metaId = parms.getStringValue("metaDataId",null);
		int recordCount = parms.getIntegerValue("count");
		// Defaults to 10000 when no timeout parameter is given.
		long timeout = parms.getTimeValue("timeout",10000L);
		String expr = parms.getStringValue("expr",null);
		try 
		{
			if(metaId==null) {
				metaId = RPTUtilityFunctions.getElementSpec(managerName,reportName,RPTTableElementSpec.class)
					.getTableMetaDataIdentifier();
			}
			IFieldsMetaData fMD = MetaDataRegistry.getInstance().
					getMetaData(metaId).getFieldsMetaData();
			FieldsContainer fc = vals.createFieldsContainer(fMD);
			BoolExpr expression=null;
			if(expr!=null)
			{
				expression = new BoolExpr(fMD,null,expr);
			}
			// The wait result is cast to Object[] before it is wrapped as a list, so a non-array
			// result raises ClassCastException, which the catch below wraps.
			List<Object> result = java.util.Arrays.asList((Object[]) reportListenerStorage.getReportListener(managerName, reportName).
					waitForAddedRecords(recordCount, fc,expression,timeout));
			ctx.setValue("ADDED_RECORD_IDS",UtilityFunctions.objectArrayToStringArray(RPTUtilityFunctions.getRecordIDs(result)));
		}
		catch(Exception e) 
		{
			throw new ScenarioActionException(e);
		}
	}
}
