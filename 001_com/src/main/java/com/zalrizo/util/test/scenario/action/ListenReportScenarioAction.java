/*
 * Subscribes a scenario to a report record, or cancels that subscription, through the injected
 * ReportListenerStorage, which keeps one listener for each pair of manager name and report name.
 * When subscribing, the action can first register a copy of itself with unsubscribe set to true as
 * a finally action. The scenario context then cancels the subscription when the scenario ends.
 */
package com.zalrizo.util.test.scenario.action;

import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioActionValues;
import com.zalrizo.util.test.scenario.IScenarioExecutionContext;
import com.zalrizo.util.test.scenario.InvalidActionParameterException;
import com.zalrizo.util.test.scenario.ParameterClass;
import com.zalrizo.util.test.scenario.ScenarioActionException;
import com.zalrizo.util.test.scenario.ScenarioActionParameters;
import com.zalrizo.util.test.scenario.ScenarioActionValues;
import com.zalrizo.util.xml.XMLAttributesMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * @param params
 *            {@linkplain Params#managerName}
 *            {@linkplain Params#reportName}
 * @param values
 *            нет.
 */
@ParameterClass(ListenReportScenarioAction.Params.class)
public class ListenReportScenarioAction implements IScenarioAction<ListenReportScenarioAction.Params> {

    /**
     * Injected through the setter; perform uses it in both branches, so it must be set before the
     * first perform.
     */
    private ReportListenerStorage reportListenerStorage;

    /**
     * @param reportListenerStorage
     *            сервис работы со слушателями отчётов.
     */
    public void setReportListenerStorage(ReportListenerStorage reportListenerStorage) {
        this.reportListenerStorage = reportListenerStorage;
    }

    @Override
    public void perform(Params params, IScenarioActionValues values, IScenarioExecutionContext context)
            throws ScenarioActionException, InvalidActionParameterException {

        if (params.unsubscribe) {
            reportListenerStorage.unsubscribeReportListener(params.managerName, params.reportName);
        } else {
            // The finally copy is built from string parameters only. Because it sets unsubscribe
            // to true, it takes the first branch and never registers another finally action.
            if (params.addFinally) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("managerName", params.managerName);
                map.put("reportName", params.reportName);
                map.put("unsubscribe", "true");
                context.addFinallyAction(this, new ScenarioActionParameters(map), new ScenarioActionValues(
                        Collections.emptyMap()));
            }
            try {
                // On the first call, creates and subscribes a listener under the key managerName +
                // "/" + reportName; later calls with the same pair reuse the stored listener, so
                // subscribing twice does not subscribe twice. Any failure is rethrown as
                // ScenarioActionException.
                reportListenerStorage.getReportListener(params.managerName, params.reportName);
            } catch (Exception e) {
                throw new ScenarioActionException(e);
            }
        }
    }

    /**
     * Filled from the action's XML attributes; managerName and reportName are required, and the
     * two flags default to subscribing with cleanup at scenario end.
     */
    public static class Params {

        /**
         * Имя сервиса кортежей, в котором существует запись отчёта.
         */
        @XMLAttributesMapper.Required
        public String managerName;

        /**
         * Имя записи отчёта.
         */
        @XMLAttributesMapper.Required
        public String reportName;

        /**
         * Если true, то по окончанию работы сценария будет выполнена операция
         * {@linkplain ListenReportScenarioAction} с параметром
         * {@linkplain Params#unsubscribe}, равным true.
         */
        public boolean addFinally = true;

        /**
         * Если false, то выполняется подписка, если true, то подписка
         * отменяется.
         */
        public boolean unsubscribe = false;
    }
}
