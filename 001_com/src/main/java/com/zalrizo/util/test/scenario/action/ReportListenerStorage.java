package com.zalrizo.util.test.scenario.action;

import com.zalrizo.util.test.scenario.ScenarioStateListenerAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Контейнер для конструирования и хранения слушателей отчётов.
 */
public class ReportListenerStorage implements ScenarioStateListenerAdapter {

    /**
     * Keyed by "managerName/reportName", so names containing "/" can collide, for example
     * "a/b"+"c" and "a"+"b/c".
     */
    private Map<String, ScenarioRecordReportListener> listeners = new HashMap<String, ScenarioRecordReportListener>();

    /**
     * Передаёт событие запуска сценария всем хранимым слушателям отчётов.
     */
    @Override
    public void onScenarioStarted(String launchExpression) {
        for (ScenarioRecordReportListener l : listeners.values()) {
            l.onScenarioStarted(launchExpression);
        }
    }

    /**
     * Получить объект для прослушивания отчёта. Если такого слушателя ещё не
     * существовало, то он будет создан.
     * 
     * @param managerName
     *            название сервиса кортежей, в котором находится отчёт.
     * @param reportName
     *            название записи отчёта.
     * @return объект для прослушивания отчёта.
     * @throws Exception
     *             при попытке подписаться на отчёт были ошибки.
     */
    public IScenarioRecordReportListener getReportListener(String managerName, String reportName) throws Exception {
        // The listener is stored only after afterPropertiesSet succeeds, so a failed subscription
        // leaves nothing behind and the next call retries.
        String key = managerName + "/" + reportName;
        ScenarioRecordReportListener result = listeners.get(key);
        if (result == null) {
            result = new ScenarioRecordReportListener();
            result.setManagerName(managerName);
            result.setReportName(reportName);
            result.afterPropertiesSet();
            listeners.put(key, result);
        }
        return result;
    }

    /**
     * Прекратить слушать отчёт. Если отчёт не слушался, то метод ничего не
     * делает.
     * 
     * @param managerName
     *            название сервиса кортежей, в котором находится отчёт.
     * @param reportName
     *            название записи отчёта.
     */
    public void unsubscribeReportListener(String managerName, String reportName) {
        String key = managerName + "/" + reportName;
        // Removing before unsubscribing means a failing unsubscribe still forgets the listener.
        ScenarioRecordReportListener removed = listeners.remove(key);
        if (removed != null) {
            removed.unsubscribe();
        }
    }
}
