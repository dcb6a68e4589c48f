/*
 * Waits until the report listener for a named manager and report receives one record with a given
 * ID. The record's fields must match the scenario values and an optional boolean expression.
 * Metadata is resolved as in the added-records action: an explicit metaDataId wins, otherwise the
 * report element spec supplies it. Nothing is written back to the context; returning without an
 * exception is the success signal.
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

public class WaitForAnyReportRecordsScenarioAction implements IScenarioAction
{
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
		// idType "long" reads id as a long; any other value, including the default "String", reads
		// it as a string.
		Object recordId = 
			parms.getStringValue("idType","String").equals("long")?
				parms.getLongValue("id")
				:
				parms.getStringValue("id");
		
		Object metaId = parms.getStringValue("metaDataId",null);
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
			// A blocking call that uses the same 10000 default timeout; any exception it throws
			// becomes ScenarioActionException.
			reportListenerStorage.getReportListener(managerName, reportName). 
					waitForRecord(recordId, fc,expression,timeout);
		}
		catch(Exception e) 
		{
			throw new ScenarioActionException(e);
		}
	}
}
