/*
 * Turns a plugin on or off for a scenario in one of two ways: with a path, it sends plugin add or
 * plugin remove commands naming a directory; without a path, it flips the enabled attribute in the
 * named plugin's plugin.xml and may then ask for a plugin reload. When it turns a plugin on it
 * queues a finally action that reruns itself with disable set, so the plugin is turned off again
 * when the scenario ends.
 */
package com.zalrizo.util.test.scenario.action.plugin;

import com.zalrizo.appadmin.exception.OperatorNotFoundException;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ScenarioActionException;
import com.zalrizo.util.test.scenario.ScenarioActionParameters;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UsePluginScenarioAction implements IScenarioAction<UsePluginScenarioAction.Params> {

    public static class Params {

        public String path;
        public String name;
        public boolean disable = false;
        public boolean reloadPlugins = true;
    }

    @Override
    public void perform(Params params, IScenarioActionValues values, IScenarioExecutionContext context) throws ScenarioActionException, InvalidActionParameterException {

        boolean toActivate = !params.disable;
        boolean usingZip = params.path != null;
        try {
            if (usingZip) {

                File scenarioDir = context.getFile(params.path);
                // The plugin name defaults to the directory's own name.
                String name = params.name != null ? params.name : scenarioDir.getName();

                if (toActivate) {
                    runCommand("plugin add -n " + name + " " + scenarioDir.getCanonicalPath());

                    Map<String, String> paramMap = new HashMap<>();
                    paramMap.put("disable", "true");
                    paramMap.put("path", params.path);
                    paramMap.put("name", name);

                    // The cleanup keeps path, so it takes this same branch and removes the plugin
                    // by name; it carries no values.
                    context.addFinallyAction(this, new ScenarioActionParameters(paramMap), null);

                } else {
                    runCommand("plugin remove -n " + name);
                }

            } else {
                // Without a path the name is required; this exception is thrown inside the try, so
                // callers receive it wrapped in ScenarioActionException.
                if (params.name == null) {
                    throw new InvalidActionParameterException("name");
                }
                if (toActivate) {
                    // A cleanup is queued only when the descriptor actually changed, so a plugin
                    // that was already enabled stays enabled after the scenario.
                    if (enablePlugin(params.name)) {
                        Map<String, String> paramMap = new HashMap<>();
                        paramMap.put("disable", "true");
                        paramMap.put("name", params.name);
                        paramMap.put("reloadPlugins", String.valueOf(params.reloadPlugins));

                        context.addFinallyAction(this, new ScenarioActionParameters(paramMap), null);
                    }
                } else {
                    disablePlugin(params.name);
                }
                if (params.reloadPlugins) {
                    reloadPlugins();
                }
            }
        } catch (Exception e) {
            throw new ScenarioActionException(e);
        }
    }

    private static boolean enablePlugin(String name) throws ResourceLoaderException {
        // Every enabled="false" becomes enabled="true"; the file is written back, and true
        // returned, only if something was replaced. Bytes are decoded and encoded with the
        // platform default charset.
        String descriptor = "directory://Plugin/" + name + "/plugin.xml";
        String config = new String(ResourceLoader.load(descriptor));
        String newConfig = config.replace("enabled=\"false\"", "enabled=\"true\"");
        if (!config.equals(newConfig)) {
            ResourceLoader.save(descriptor, newConfig.getBytes());
            return true;
        }
        return false;
    }

    private static void disablePlugin(String name) throws ResourceLoaderException {
        String descriptor = "directory://Plugin/" + name + "/plugin.xml";
        String config = new String(ResourceLoader.load(descriptor));
        // Unlike enablePlugin, the descriptor is saved even when nothing was replaced.
        String newConfig = config.replace("enabled=\"true\"", "enabled=\"false\"");
        ResourceLoader.save(descriptor, newConfig.getBytes());
    }

    private static void runCommand(String command) throws CannotConnectException, OperatorNotFoundException {
        GlobalSystem.getAppAdmin().getComponentOperator("ELTServices").executeCommand(GlobalSystem.getUserTicket(), command);
    }

    private static void reloadPlugins() throws CannotConnectException, OperatorNotFoundException {
        GlobalSystem.getAppAdmin().getComponentOperator("ELTServices").executeCommand(GlobalSystem.getUserTicket(), "plugin reload");
    }
}
