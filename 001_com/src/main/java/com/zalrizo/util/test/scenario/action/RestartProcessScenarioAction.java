/*
 * Restarts application processes by name through the application admin service and, by default,
 * waits until each one reports ready. Each process is sent "exit 42" in turn. After a fixed pause,
 * the action polls the remaining processes every 5 seconds until all are ready or the timeout has
 * passed. Once all are ready, Spring beans implementing IScenarioProcessReloadListener for those
 * processes are told that their process was reloaded. A diagnose-ignore block can be opened and
 * closed around this work through the "ELTServices" component operator.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.appadmin.IAppAdmin;
import com.zalrizo.appadmin.IComponentOperator;
import com.zalrizo.appadmin.exception.OperatorNotFoundException;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ParameterClass;
import com.zalrizo.util.test.scenario.ScenarioActionException;
import com.zalrizo.util.test.scenario.ScenarioActionParameters;
import com.zalrizo.util.test.scenario.ScenarioActionValues;
import com.zalrizo.util.xml.XMLAttributesMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * @param params
 *            {@link Params#name} - названия процессов;
 *            {@link Params#addFinally} - если true, то по окончанию работы
 *            сценария процессы будут перезапущены ещё раз.
 * @param values
 *            нет.
 */
@ParameterClass(RestartProcessScenarioAction.Params.class)
public class RestartProcessScenarioAction implements IScenarioAction<RestartProcessScenarioAction.Params>,
        ApplicationContextAware {

    /**
     * Set by Spring through ApplicationContextAware; perform reads it only after waiting, to find
     * the reload listener beans.
     */
    private ApplicationContext applicationContext;

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * The default timeout of 5 * 60 * 1000L is 300000 ms, counted from the start of perform.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("UWF_NULL_FIELD")
    public static class Params {

        /**
         * Названия процессов.
         * 
         * @deprecated Используйте вместо этого параметра {@link #name}.
         */
        @Deprecated
        public String[] process = null;

        /**
         * Названия процессов.
         */
        public String[] name = null;

        /**
         * Если true, то по окончанию работы сценария процессы будут
         * перезапущены ещё раз.
         */
        public boolean addFinally = false;

        /**
         * true (по умолчанию), если на время перезапуска во всех процессах
         * открывается блок игнорирования диагностики логгера.
         */
        public boolean diagnoseIgnore = true;

        /**
         * True (по умолчанию), если требуется ожидание, пока процесс будет
         * перезапущен.
         */
        public boolean waitForProcessIsReady = true;

        /**
         * Максимальное время ожидания (в миллисекундах), после которого
         * возникнет ошибка.
         */
        @XMLAttributesMapper.TimeAttribute
        public long timeout = 5 * 60 * 1000L;

    }

    @Override
    public void perform(Params params, IScenarioActionValues values, IScenarioExecutionContext context)
            throws ScenarioActionException, InvalidActionParameterException {
        // The name array takes precedence; the deprecated process array is used only when name is
        // null, and if both are null the action fails with
        // InvalidActionParameterException("name").
        if (params.name == null) {
            params.name = params.process;
        }
        if (params.name == null) {
            throw new InvalidActionParameterException("name");
        }
        // The finally copy passes the names joined by commas under the deprecated "process" key,
        // plus the timeout. Its other flags keep their defaults, so it waits and opens the
        // diagnose-ignore block but does not queue another copy.
        if (params.addFinally) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("process", UtilityFunctions.arrayToString(params.name, ","));
            map.put("timeout", String.valueOf(params.timeout));
            context.addFinallyAction(this, new ScenarioActionParameters(map), new ScenarioActionValues(
                    Collections.emptyMap()));
        }
        IAppAdmin appAdmin = GlobalSystem.getAppAdmin();
        // The deadline is fixed before any command is sent, so sending the exits and the first
        // 15-second pause count against the timeout.
        long endTime = System.currentTimeMillis() + params.timeout;
        try {
            IComponentOperator servicesProcess = appAdmin.getComponentOperator("ELTServices");
            if (params.diagnoseIgnore) {
                servicesProcess.executeCommand(
                        GlobalSystem.getUserTicket(),
                        "aa callAll executeScript -eval \"com.zalrizo.util.log.Logger.beginDiagnoseIgnoreBlock();\"");
            }
            // Exits are sent one process after another, and waiting starts only after all of them
            // are sent.
            for (String pp : params.name) {
                IComponentOperator oo = appAdmin.getComponentOperator(pp);
                oo.executeCommand(GlobalSystem.getUserTicket(), "exit 42");
                if (params.waitForProcessIsReady) {
                    GlobalSystem.getLogFacility().debug().write("Waiting 20 seconds until process " + pp + " is restarted");
                }
            }
            if (params.waitForProcessIsReady) {
                Thread.sleep(15 * 1000);
                Set<String> remaining = new HashSet<String>(Arrays.asList(params.name));
                // The deadline is checked before each 5-second pause, so the loop can run one
                // pause and one polling round past the deadline. With a timeout of 10000 ms, the
                // 15-second pause alone passes the deadline, so the first check throws before any
                // readiness poll.
                while (!remaining.isEmpty()) {
                    if (System.currentTimeMillis() >= endTime) {
                        throw new ScenarioActionException("Time is up");
                    }
                    Thread.sleep(5 * 1000);
                    // The explicit iterator lets ready processes be removed from the set while
                    // walking it.
                    for (Iterator<String> it = remaining.iterator(); it.hasNext();) {
                        String pp = it.next();
                        if (isProcessReady(appAdmin, pp)) {
                            it.remove();
                        } else {
                            GlobalSystem.getLogFacility().debug().write("Waiting 5 seconds until process " + pp + " is ready");
                        }
                    }
                }
                // Listener beans are looked up and notified only when waiting is on, and only
                // those whose getProcessName is among the restarted names.
                for (IScenarioProcessReloadListener listener : applicationContext.getBeansOfType(
                        IScenarioProcessReloadListener.class).values()) {
                    if (UtilityFunctions.indexOfInArray(listener.getProcessName(), params.name) >= 0) {
                        listener.onProcessReloaded();
                    }
                }
            }
            if (params.diagnoseIgnore) {
                servicesProcess.executeCommand(
                        GlobalSystem.getUserTicket(),
                        "aa callAll executeScript -eval \"com.zalrizo.util.log.Logger.endDiagnoseIgnoreBlock();\"");
            }
        } catch (Exception e) {
            // Every exception is wrapped in a new ScenarioActionException, including the "Time is
            // up" ScenarioActionException and an interrupted sleep.
            throw new ScenarioActionException(e);
        }
    }

    /**
     * An operator that cannot be found counts as not ready, so polling goes on; connection
     * failures pass up as CannotConnectException.
     */
    private static boolean isProcessReady(IAppAdmin appAdmin, String pp) throws CannotConnectException {
        try {
            return appAdmin.getComponentOperatorData(pp).isReady();
        } catch (OperatorNotFoundException e) {
            return false;
        }
    }
}
