/*
 * Waits on one injected report listener for each record ID in the recordId parameter, one ID at a
 * time. Each record's fields must match the scenario values and an optional expression. Unlike the
 * other record-waiting actions, the metadata name, the ID type and the custom function provider
 * come from bean setters rather than from scenario parameters. The timeout applies to each record
 * separately, so N IDs can wait up to N times the timeout.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.math.functions.ICustomFunctionProvider;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;

import java.io.Serializable;

public class WaitForReportRecordsScenarioAction implements IScenarioAction 
{
	private IScenarioRecordReportListener reportListener;
	private String metadataName;
	/**
	 * Only "long" and "String" are recognised; any other value makes perform fail before it waits.
	 */
	private String recordIdType = "long";
	private ICustomFunctionProvider customFunctionProvider;
	
	public void setCustomFunctionProvider(ICustomFunctionProvider customFunctionProvider) 
	{
		this.customFunctionProvider = customFunctionProvider;
	}
	
	public void setReportListener(IScenarioRecordReportListener reportListener) 
	{
		this.reportListener = reportListener;
	}
	
	public void setMetadataName(String metadataName) {
		this.metadataName = metadataName;
	}
	
	public void setRecordIdType(String recordIdType) {
		this.recordIdType = recordIdType;
	}
	
	@Override
	public void perform(IScenarioActionParameters parameters,IScenarioActionValues values,IScenarioExecutionContext context) throws ScenarioActionException, InvalidActionParameterException
	{
		// recordIdType chooses which parameter reader is used; null marks an unsupported type and
		// is rejected just below.
		Serializable[] recordIDs = 
				recordIdType.equals("long")?
						UtilityFunctions.toLongArray(parameters.getLongArrayValue("recordId"))
						:(
								recordIdType.equals("String")?
										parameters.getStringArrayValue("recordId")
										:
										null
					   );
		if(recordIDs == null) {
			throw new ScenarioActionException("Could not get target Ids of type '"+recordIdType+"' from parameters: "+parameters);
		}
		long timeout = parameters.getTimeValue("timeout",10000L);
		String expr = parameters.getStringValue("expr",null);
		// The metadata lookup and field container creation sit outside the try, so a failure there
		// is not wrapped in ScenarioActionException.
		IFieldsMetaData metadata = MetaDataRegistry.getInstance().getMetaData(metadataName).getFieldsMetaData();
		FieldsContainer fc = values.createFieldsContainer(metadata);
		try 
		{
			// The injected function provider is handed to the expression parser, and it is null if
			// it was never set.
			BoolExpr expression = expr!=null?new BoolExpr(metadata,customFunctionProvider,expr):null;
			for(Serializable recordId:recordIDs)
			{
				// Records are awaited in array order, and the first failure stops the remaining
				// waits.
				reportListener.waitForRecord(recordId,fc,expression, timeout);
			}
		}
		catch(Exception e) {
			throw new ScenarioActionException(e);
		}
	}
}
