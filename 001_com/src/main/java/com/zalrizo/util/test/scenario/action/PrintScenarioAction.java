/*
 * Logs the current scenario values for a set of names as one line of the form "name=value,
 * name=value", at the level chosen by the "logger" parameter.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.log.ILogger;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionParameters;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionValues;
import com.zalrizo.util.test.scenario.ScenarioExecutionContext;

/**
 * @param params
 *            {@linkplain IScenarioActionParameters#getStringValue(String)} с
 *            именем "logger"{@code =}"info" - логгировать в INFO режиме,
 *            "warning" - в WARNING режиме, "error" - в ERROR режиме иначе в
 *            DEBUG режиме.
 * @param values
 *            значения, которые нужно напечатать.
 */
public class PrintScenarioAction implements IScenarioAction {

    @Override
    public void perform(IScenarioActionParameters params, IScenarioActionValues values,
            IScenarioExecutionContext context) throws InvalidActionParameterException {
        ILogger logger = resolveLogger(params);
        ScenarioExecutionContext scenarioContext = (ScenarioExecutionContext) context;
        StringBuilder b = new StringBuilder();
        // Only the keys of the values are used; each key names a value in the context. The casts
        // require the concrete ScenarioActionValues and ScenarioExecutionContext classes.
        for (String p : ((ScenarioActionValues) values).getFields().keySet()) {
            // A key in the form "$(name)" is cut down to the text between "$(" and the last ")".
            // For "$(count)" the substring runs from index 2 to 7 and gives "count".
            if (p.startsWith("$")) {
                p = p.substring(p.indexOf("$(") + 2, p.lastIndexOf(")"));
            }
            String v = scenarioContext.getValue(p);
            // The separator goes only before the second and later entries, so the line has no
            // leading or trailing comma.
            if (b.length() > 0) {
                b.append(", ");
            }
            b.append(p).append("=").append(v);
        }
        logger.write(b);
    }

    private static ILogger resolveLogger(IScenarioActionParameters params) throws InvalidActionParameterException {
        // A missing "logger" parameter means "debug", and any string not matched by a case falls
        // through to the debug logger after the switch.
        switch (params.getStringValue("logger", "debug")) {
        case "debug":
            return GlobalSystem.getLogFacility().debug();
        case "info":
            return GlobalSystem.getLogFacility().info();
        case "warning":
            return GlobalSystem.getLogFacility().warning();
        case "error":
            return GlobalSystem.getLogFacility().error();
        };
        return GlobalSystem.getLogFacility().debug();
    }
}
