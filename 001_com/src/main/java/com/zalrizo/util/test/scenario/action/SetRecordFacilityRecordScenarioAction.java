/*
 * Writes one record into a record facility by sending a text command to a named process. The field
 * names and values come from the action's values, read through metadata built from the facility's
 * record context, and are sent as two comma-joined lists with numeric fields before string fields.
 * Any failure, from the facility lookup to running the command, becomes ScenarioActionException.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.ObjectToDoubleHashMap;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SetRecordFacilityRecordScenarioAction implements IScenarioAction
{
    private String facility;

    public void setFacility(String facility)
    {
        this.facility = facility;
    }

    @Override
    public void perform(IScenarioActionParameters parameters, IScenarioActionValues values, IScenarioExecutionContext context)
        throws ScenarioActionException, InvalidActionParameterException
    {
        // The "facility" parameter overrides the configured facility, and "process" defaults to
        // ELTMarketDataFacilities.
        String facility_ = parameters.getStringValue("facility", facility);
        String instrument_ = parameters.getStringValue("instrument");
        String pre = parameters.getStringValue("process", "ELTMarketDataFacilities");

        try
        {
            FieldsContainer d = values.createFieldsContainer(RPTUtilityFunctions.createMetaData(
                GlobalSystem.getRecordFacilityProxy(facility_).getRecordContext()));

            List<String> names = new ArrayList<>();
            List<String> values_ = new ArrayList<>();

            // Names and values are appended in step so positions line up: a numeric field bid 1.5
            // and a string field sym X give names "bid,sym" and values "1.5,X".
            for (Iterator<ObjectToDoubleHashMap.Entry<String>> iterator = d.getNumericFields(); iterator.hasNext(); )
            {
                ObjectToDoubleHashMap.Entry<String> entry = iterator.next();
                names.add(String.valueOf(entry.getKey()));
                // NaN is sent as the text -Infinity; other numbers use Double.toString, so 2
                // becomes "2.0".
                values_.add((Double.isNaN(entry.getValue())) ? "-Infinity" : Double.toString(entry.getValue()));
            }
            for (Iterator<Map.Entry<String, String>> iterator = d.getStringFields(); iterator.hasNext(); )
            {
                Map.Entry<String, String> entry = iterator.next();
                names.add(String.valueOf(entry.getKey()));
                values_.add(entry.getValue());
            }

            // Command layout: "rdf sr", facility, instrument, names list, values list, each
            // followed by a space.
            String s = "rdf sr " + facility_ + " " + instrument_ + " " + UtilityFunctions.listToString(names, ",", null)
                + " " + UtilityFunctions.listToString(values_, ",", null) + " ";

            GlobalSystem.getAppAdmin().getComponentOperator(pre).executeCommand(GlobalSystem.getUserTicket(), s);
        }
        catch (Exception e)
        {
           throw new ScenarioActionException(e);
        }
    }
}
