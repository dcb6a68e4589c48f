/*
 * Collects timing, errors and custom metrics for nested scenarios and writes them as an XML report
 * when the outermost scenario finishes. Start and finish events push and pop Test records on
 * testStack; finished records go into tests, and once the stack is empty buildReport turns them
 * into a document that writeReport saves at outputPath. As a Spring BeanPostProcessor it also
 * swaps the beans named by restartProcessActionName and sleepActionName for timing proxies, whose
 * durations are added to every open scenario, so restart time can be taken out of execution time
 * and both appear as metrics.
 */
package com.zalrizo.util.test.scenario.util;

import com.zalrizo.net.service.IServiceInwardMethodInfo;
import com.zalrizo.net.service.ServiceInwardMethodInfoProvider;
import com.zalrizo.net.service.ServiceUtils;
import com.zalrizo.net.service.interceptor.IServiceInterceptor;
import com.zalrizo.net.service.interceptor.MethodInvoke2Interceptor;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.test.scenario.IScenarioAction;
import com.zalrizo.util.test.scenario.IScenarioStateListener;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.w3c.dom.Element;

/**
 * Listener for Scenario that outputs the execution report.
 */
public class PerfPublisherScenarioStateListener implements IScenarioStateListener, BeanPostProcessor {
    /**
     * Matches only when the stack text begins with an indented "at" frame; group 1 is the path and
     * group 2 the line number of the first parenthesised "path:line", so "\tat
     * step(scenarios/login.txt:12)" gives scenarios/login.txt and 12. DOTALL lets the trailing .*
     * take the remaining lines.
     */
    private static final Pattern stackTracePattern = Pattern.compile("^\\s+at .*?\\(([^()]+?):(\\d+)\\).*$", Pattern.MULTILINE | Pattern.DOTALL);

    private String outputPath;
    /**
     * When true, scenarios that started a nested scenario are left out of the report.
     */
    private boolean includeOnlyLeafTests = false;
    /**
     * When true, a "Total" test is appended and per-test execution times are marked not relevant.
     */
    private boolean totalTime = false;

    /**
     * Name of the bean whose calls count as process restarts; while null, nothing is wrapped for
     * it and no per-test RestartProcesses metric is written.
     */
    private String restartProcessActionName;
    private String sleepActionName;

    /**
     * Open scenarios, outermost first; getLast is the innermost.
     */
    private Deque<Test> testStack = new ArrayDeque<>();
    /**
     * Finished scenarios in finish order, so nested ones come before their parent; it is never
     * cleared, so a later top-level scenario's report also holds earlier entries.
     */
    private List<Test> tests = new ArrayList<>();

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setIncludeOnlyLeafTests(boolean includeOnlyLeafTests) {
        this.includeOnlyLeafTests = includeOnlyLeafTests;
    }

    public void setTotalTime(boolean totalTime) {
        this.totalTime = totalTime;
    }

    public void setRestartProcessActionName(String restartProcessActionName) {
        this.restartProcessActionName = restartProcessActionName;
    }

    public void setSleepActionName(String sleepActionName) {
        this.sleepActionName = sleepActionName;
    }

    /**
     * With no scenario open, getLast on the empty deque throws NoSuchElementException.
     */
    public void addMetric(String name, String value, String unit, boolean isRelevant) {
        Test top = testStack.getLast();
        top.addMetric(name, value, unit, isRelevant);
    }

    /**
     * The three totals feed only the Total entry; every other figure comes from the Test records
     * in tests.
     */
    private XMLData buildReport(long totalExecutionTime, long totalRestartProcessesTime, long totalSleepTime) {
        Set<String> testNames = new HashSet<>();

        XMLData xmlData = XMLData.newInstance("report");
        Element documentRoot = xmlData.getDocumentRoot();
        documentRoot.setAttribute("name", "GeneratedReport-0");
        documentRoot.setAttribute("categ", "GeneratedReport");

        Element start = xmlData.createNewElement("start");
        Element dateElement = xmlData.createNewElement("date");
        dateElement.setAttribute("format", "YYYYMMDD");
        // Date and time are taken when the report is built, which is when the outermost scenario
        // finishes; the format attributes are fixed labels.
        dateElement.setAttribute("val", new SimpleDateFormat("yyyyMMdd").format(new Date()));
        start.appendChild(dateElement);
        Element timeElement = xmlData.createNewElement("time");
        timeElement.setAttribute("format", "HHMMSS");
        timeElement.setAttribute("val", new SimpleDateFormat("HHmmss").format(new Date()));
        start.appendChild(timeElement);
        documentRoot.appendChild(start);

        for (Test test : tests) {
            Element testElement = xmlData.createNewElement("test");

            String testName = test.name;
            Throwable error = test.error;
            String errorCallStack = test.errorCallStack;

            int number = 0;
            // Repeated names take the first free counter: a second "a.txt" becomes "a.txt(1)", a
            // third "a.txt(2)".
            while (testNames.contains(testName)) {
                ++number;
                testName = test.name + "(" + number + ")";
            }

            testNames.add(testName);

            testElement.setAttribute("name", testName);
            testElement.setAttribute("executed", "yes");
            Element result = xmlData.createNewElement("result");
            Element success = xmlData.createNewElement("success");
            success.setAttribute("passed", error == null ? "yes" : "no");
            success.setAttribute("state", error == null ? "100" : String.valueOf(100 * test.errorLine / test.errorFileLineCount));
            result.appendChild(success);
            Element executiontime = xmlData.createNewElement("executiontime");
            executiontime.setAttribute("unit", "s");
            executiontime.setAttribute("mesure", String.valueOf(test.getExecutionTime() / 1000.));
            executiontime.setAttribute("isRelevant", totalTime ? "false" : "true");
            result.appendChild(executiontime);

            if (error != null) {
                String message = error.getMessage();
                if (message == null) {
                    message = error.getClass().getName();
                }

                Element errorlog = xmlData.createNewElement("errorlog");
                errorlog.appendChild(xmlData.createCDataSection(message));
                result.appendChild(errorlog);

                Element log = xmlData.createNewElement("log");
                log.setAttribute("name", "exception");
                log.appendChild(xmlData.createCDataSection(message + "\n" + errorCallStack));
                result.appendChild(log);
            }

            Element metrics = xmlData.createNewElement("metrics");

            // Per-test restart and sleep times are informational, hence isRelevant false.
            if (restartProcessActionName != null) {
                Element restartProcesses = xmlData.createNewElement("RestartProcesses");
                restartProcesses.setAttribute("unit", "s");
                restartProcesses.setAttribute("mesure", String.valueOf(test.restartProcessTime / 1000.));
                restartProcesses.setAttribute("isRelevant", "false");

                metrics.appendChild(restartProcesses);
            }

            if (sleepActionName != null) {
                Element sleep = xmlData.createNewElement("Sleep");
                sleep.setAttribute("unit", "s");
                sleep.setAttribute("mesure", String.valueOf(test.sleepTime / 1000.));
                sleep.setAttribute("isRelevant", "false");

                metrics.appendChild(sleep);
            }

            for (Metric metric : test.metrics) {
                // The metric name becomes the element tag, so it has to be a valid XML name.
                Element metricElement = xmlData.createNewElement(metric.getName());
                metricElement.setAttribute("mesure", metric.getValue());
                metricElement.setAttribute("unit", metric.getUnit());
                metricElement.setAttribute("isRelevant", String.valueOf(metric.isRelevant()));

                metrics.appendChild(metricElement);
            }

            result.appendChild(metrics);
            testElement.appendChild(result);
            documentRoot.appendChild(testElement);
        }

        if (totalTime) {
            Element testElement = xmlData.createNewElement("test");

            testElement.setAttribute("name", "Total");
            testElement.setAttribute("executed", "yes");
            Element result = xmlData.createNewElement("result");
            Element success = xmlData.createNewElement("success");
            success.setAttribute("passed", "yes");
            success.setAttribute("state", "100");
            result.appendChild(success);
            Element executiontime = xmlData.createNewElement("executiontime");
            executiontime.setAttribute("unit", "s");
            executiontime.setAttribute("mesure", String.valueOf(totalExecutionTime / 1000.));
            executiontime.setAttribute("isRelevant", "true");

            result.appendChild(executiontime);

            Element metrics = xmlData.createNewElement("metrics");

            // The Total entry's Sleep element is written only inside this block, so it appears
            // only when restartProcessActionName is set, whatever sleepActionName is.
            if (restartProcessActionName != null) {
                Element restartProcesses = xmlData.createNewElement("RestartProcesses");
                restartProcesses.setAttribute("unit", "s");
                restartProcesses.setAttribute("mesure", String.valueOf(totalRestartProcessesTime / 1000.));
                restartProcesses.setAttribute("isRelevant", "true");

                metrics.appendChild(restartProcesses);

                Element sleep = xmlData.createNewElement("Sleep");
                sleep.setAttribute("unit", "s");
                sleep.setAttribute("mesure", String.valueOf(totalSleepTime / 1000.));
                sleep.setAttribute("isRelevant", "true");

                metrics.appendChild(sleep);
            }

            result.appendChild(metrics);

            testElement.appendChild(result);
            documentRoot.appendChild(testElement);
        }

        return xmlData;
    }

    private void writeReport(String report) throws ResourceLoaderException {
        // getBytes encodes with the platform default charset.
        ResourceLoader.save(outputPath, report.getBytes());
    }

    // ========================================================================
    // IScenarioStateListener implementation
    // ========================================================================

    @Override
    public void onScenarioStarted(String path) {
        // A scenario starting while another is open marks the open one as a container, which
        // includeOnlyLeafTests uses to drop it.
        if (!testStack.isEmpty()) {
            Test top = testStack.getLast();
            top.setContainer(true);
        }

        testStack.add(new Test(path));
    }

    @Override
    public void onScenarioFinished(String path) {
        long finishedTime = System.currentTimeMillis();

        Test test = testStack.removeLast();
        // Checked only when assertions are enabled; otherwise the innermost record is finished
        // whatever path arrives.
        assert path.equals(test.name);

        test.setFinished(finishedTime);

        if (!includeOnlyLeafTests || !test.container) {
            tests.add(test);
        }

        // An empty stack means the outermost scenario just ended; its own time and accumulated
        // restart and sleep durations serve as the totals.
        if (testStack.isEmpty()) {
            try {
                XMLData report = buildReport(test.getExecutionTime(), test.restartProcessTime, test.sleepTime);
                String reportString = report.stringValue(true);
                writeReport(reportString);
            } catch (ResourceLoaderException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
    }

    /**
     * A second error on the same scenario replaces the first.
     */
    @Override
    public void onScenarioError(String path, Throwable error, String errorCallStack) {
        Test top = testStack.getLast();
        assert path.equals(top.name);
        top.setError(error, errorCallStack);
    }

    /**
     * Every open scenario gets the duration, so a 2000 ms restart inside a scenario nested three
     * deep adds 2000 ms to all three records.
     */
    private void notifyProcessesRestarted(long duration) {
        for (Test test : testStack) {
            test.afterProcessesRestarted(duration);
        }
    }

    private void notifySleep(long duration) {
        for (Test test : testStack) {
            test.afterSleep(duration);
        }
    }

    // ========================================================================
    // BeanPostProcessor implementation
    // ========================================================================

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    /**
     * Only the two configured names are wrapped; equals(null) is false, so unset names wrap
     * nothing. If one name matches both settings, the interceptor counts its calls as restarts.
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        boolean restartProcessBean = beanName.equals(restartProcessActionName);
        boolean sleepBean = beanName.equals(sleepActionName);

        if (!restartProcessBean && !sleepBean) {
            return bean;
        }

        try {
            IServiceInterceptor<IServiceInwardMethodInfo> interceptor = (info, outwardParams, chain, context) -> {
                long startTime = System.currentTimeMillis();
                try {
                    return chain.invoke(info, outwardParams, context);
                } finally {
                    long duration = System.currentTimeMillis() - startTime;
                    if (restartProcessBean) {
                        notifyProcessesRestarted(duration);
                    } else {
                        notifySleep(duration);
                    }
                }
            };

            // The returned proxy takes the original bean's place in the container, typed as
            // IScenarioAction, with the timing interceptor applied to its calls.
            return ServiceUtils.createProxy2(IScenarioAction.class,
                    new ServiceInwardMethodInfoProvider<>(IScenarioAction.class),
                    new MethodInvoke2Interceptor<>(bean),
                    interceptor);
        } catch (Exception e) {
            // Spring treats this as a failure to create the bean.
            throw new BeanCreationException("Cannot wrap", e);
        }
    }

    private static class Test {
        private String name;
        private long startedTime;
        private long finishedTime;
        private Throwable error;
        private String errorCallStack;
        private int errorLine = 0;
        /**
         * The defaults 0 of 1 yield a state of 0 when the stack text cannot be parsed.
         */
        private int errorFileLineCount = 1;
        private boolean container = false;
        private long restartProcessTime = 0;
        private long sleepTime = 0;
        private List<Metric> metrics = new ArrayList<>();

        public Test(String name) {
            this.name = name;
            this.startedTime = System.currentTimeMillis();
        }

        public void setContainer(boolean container) {
            this.container = container;
        }

        public void setFinished(long finishedTime) {
            this.finishedTime = finishedTime;
        }

        public void setError(Throwable error, String errorCallStack) {
            this.error = error;
            this.errorCallStack = errorCallStack;

            Matcher matcher = stackTracePattern.matcher(errorCallStack);

            if (matcher.matches()) {
                try {
                    errorLine = Integer.parseInt(matcher.group(2)) - 1;
                    String path = matcher.group(1);
                    // The path from the stack is resolved against the working directory and read
                    // only to count its lines.
                    List<String> lines = Files.readAllLines(Paths.get(System.getProperty("user.dir"), path), Charset.defaultCharset());
                    errorFileLineCount = lines.size();
                } catch (IOException e) {
                    GlobalSystem.getLogFacility().error().write(e);
                    errorLine = -1;
                }
            }
        }

        public long getExecutionTime() {
            // Restart time is subtracted but sleep time is not: a 10000 ms scenario with 3000 ms
            // of restarts and 1000 ms of sleep reports 7000 ms.
            return finishedTime - startedTime - restartProcessTime;
        }

        public void afterProcessesRestarted(long duration) {
            restartProcessTime += duration;
        }

        public void afterSleep(long duration) {
            sleepTime += duration;
        }

        public void addMetric(String name, String value, String unit, boolean isRelevant) {
            Metric metric = new Metric(name, value, unit, isRelevant);
            metrics.add(metric);
        }

        @Override
        public String toString() {
            return "Test{" +
                   "name_='" + name + '\'' +
                   ", started_=" + new Date(startedTime) +
                   ", finished_=" + new Date(finishedTime) +
                   ", error_=" + error +
                   ", errorCallStack_=" + errorCallStack +
                   ", metrics_=" + metrics +
                   '}';
        }
    }

    private static class Metric {
        private String name;
        private String value;
        private String unit;
        private boolean relevant;

        public Metric(String name, String value, String unit, boolean relevant) {
            this.name = name;
            this.value = value;
            this.unit = unit;
            this.relevant = relevant;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getUnit() {
            return unit;
        }

        public boolean isRelevant() {
            return relevant;
        }
    }

    /**
     * Prints a sample report from two hand-built tests without running any scenario or Spring
     * context; the failing test's "test" stack does not match the pattern, so its state is 0, and
     * the passing one reports about 5 ms once its 5 ms restart is subtracted.
     */
    public static void main(String[] args) {
        PerfPublisherScenarioStateListener listener = new PerfPublisherScenarioStateListener();
        listener.setRestartProcessActionName("any");
        listener.setTotalTime(true);
        Test ok = new Test("test/ok.txt");
        ok.setFinished(System.currentTimeMillis() + 10);
        ok.afterProcessesRestarted(5);
        listener.tests.add(ok);

        Test error = new Test("error/error.txt");
        error.setError(new Exception(), "test");
        error.setFinished(System.currentTimeMillis() + 20);
        listener.tests.add(error);

        System.out.println(listener.buildReport(100000, 3000, 1000).stringValue(true));
    }
}
