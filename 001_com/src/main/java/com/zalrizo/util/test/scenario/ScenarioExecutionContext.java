/*
 * Holds the key/value state of a running scenario and the actions scheduled to run at its end or
 * on failure. Scalar setters store strings in one insertion-ordered map, while maps and lists are
 * stored as given. That same map feeds fillValue and the text formatting that expands action
 * parameters and fields in calculateParameters and calculateValues. Scheduled actions are kept
 * sorted by priority, then by insertion order, and run by performFinallyActions or
 * performFailureActions. An exception from one action is logged and the remaining actions still
 * run.
 */
package com.zalrizo.util.test.scenario;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.StringConvertUtilityFunctions;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.test.scenario.interpreter.ScenarioActionDefinition;
import com.zalrizo.util.test.scenario.interpreter.ScenarioArgumentCalculationException;
import com.zalrizo.util.text.IEvaluationProblemResolver;
import com.zalrizo.util.text.LogUtil;
import com.zalrizo.util.text.SyntaxPosition;
import com.zalrizo.util.text.TextFormatter;
import com.zalrizo.util.value.Value;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.springframework.context.ApplicationContext;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ScenarioExecutionContext implements IValueFiller, IScenarioExecutionContext {
  private ApplicationContext applicationContext;
  // Insertion order is kept, so getKeys and the suggestion list built by ProblemResolver follow
  // the order values were first set.
  private Map<String, Object> values = new LinkedHashMap<String, Object>();
  // Actions for performFinallyActions, ordered by the priority given to addFinallyAction.
  private ActionList finallyActions = new ActionList();
  // Actions for performFailureActions; all are added with priority 50, so they run in the order
  // they were registered.
  private ActionList failureActions = new ActionList();

  private final File rootDirectory;
  private final File workingDirectory;

  public ScenarioExecutionContext(final ApplicationContext applicationContext, final File rootDirectory, File workingDirectory) {
    this.applicationContext = applicationContext;
    this.rootDirectory = rootDirectory;
    this.workingDirectory = workingDirectory;
  }

  // Every store goes through here; keys starting with "." are stored without the debug log line.
  private void putValue(@Nonnull final String key, Object value) {
    if (!key.startsWith(".")) {
      GlobalSystem.getLogFacility().debug().write("Set context value " + key + " to " + value);
    } 
    values.put(key, value);
  }

  // Writes when scenarioSpecificValues is true; otherwise an existing key keeps its current value.
  private void setValueUnlessPresent(String key, String value, boolean scenarioSpecificValues) {
    if(scenarioSpecificValues || !values.containsKey(key)) {
      setValue(key, value);
    }
  }


  @Override
  public void setValue(@Nonnull final String key, final String value) {
    putValue(key, value);
  }
  
  @Override
  public void setValue(final String key, final String[] values) {
    // The array is joined into one string with a comma separator, the same separator
    // ScenarioActionValues splits on.
    setValue(key, UtilityFunctions.objectArrayToString((Object[])values, ",", null));
  }

  @Override
  public void setValue(final String key, final long value) {
    setValue(key, String.valueOf(value));
  }
  
  @Override
  public void setValue(final String key, final long[] values) {
    setValue(key, UtilityFunctions.objectArrayToString(UtilityFunctions.toLongArray(values), ",", null));
  }

  @Override
  public void setValue(final String key, final double value) {
    setValue(key, StringConvertUtilityFunctions.doubleToString(value));
  }

  @Override
  public void setValue(final String key, final Map map) {
    putValue(key, map);
  }

  @Override
  public void setValue(final String key, final List list) {
    putValue(key, list);
  }

  public String getValue(String key) {
    // The cast fails with ClassCastException for keys holding a Map, a List or any other
    // non-string value stored by copyParameters.
    return (String)values.get(key);
  }

  @Override
  public boolean fillValue(final Object key, final Value value) {
    final Object o = values.get(key);
    if (o == null) {
      return false;
    }
    final String strValue = String.valueOf(o);
    if (Value.canHaveNumericRepresentation(value.type())) {
      value.setValue(Double.parseDouble(strValue));
    }
    else {
      value.setValue(strValue);
    }
    return true;
  }

  @Nonnull
  public Iterable<String> getKeys() {
    return values.keySet();
  }

  @Override
  public void addFinallyAction(final IScenarioAction action,
                               final IScenarioActionParameters parameters,
                               final IScenarioActionValues values, int priority) {
    // The action is named through getActionName, so an instance scheduled directly still shows a
    // readable name in logs.
    finallyActions.add(getActionName(action), action, parameters, values, priority);
  }
  @Override
  public void addFinallyAction(final String actionName,
                               final IScenarioActionParameters parameters,
                               final IScenarioActionValues values, int priority) throws ScenarioActionException {
    try {
      // The action is looked up as a Spring bean by name; any lookup failure is wrapped in
      // ScenarioActionException.
      finallyActions.add(actionName, getActionBean(actionName), parameters, values, priority);
    }
    catch (Exception ex) {
      throw new ScenarioActionException(ex);
    }
  }

  @Override
  public void executeOnTestFailure(final IScenarioAction action,
                                   final IScenarioActionParameters parameters,
                                   final IScenarioActionValues values) {
    failureActions.add(getActionName(action), action, parameters, values, 50);
  }
  @Override
  public void executeOnTestFailure(final String actionName,
                                   final IScenarioActionParameters parameters,
                                   final IScenarioActionValues values) throws ScenarioActionException {
    try {
      failureActions.add(actionName, getActionBean(actionName), parameters, values, 50);
    }
    catch (Exception ex) {
      throw new ScenarioActionException(ex);
    }
  }

  public void performFinallyActions() {
    performActions(finallyActions);
  }

  public void performFailureActions() {
    performActions(failureActions);
  }

  // Each action is given this context. Failures are logged and skipped so later actions still run.
  // The list is not cleared, so a second call runs the same actions again.
  private void performActions(@Nonnull final ActionList actionList) {
    for (final ActionInList ae : actionList) {
      try {
        GlobalSystem.getLogFacility().debug().write("Executing scheduled action '" + ae.getActionName() + "' with parameters " + ae.parameters);
        ae.perform(this);
      }
      catch (Exception ex) {
        GlobalSystem.getLogFacility().error().write(ex);
      }
    }
  }

  // When fieldsToProcess is non-empty, keys listed in it are skipped; an empty array copies every
  // key. With overwriteValue false, existing keys are kept. The parameters must be a
  // ScenarioActionParameters, since its parameters_ map is read directly.
  public void copyParameters(final IScenarioActionParameters parameters, boolean overwriteValue, String... fieldsToProcess) {
    for (final Map.Entry<String, Object> en : ((ScenarioActionParameters)parameters).parameters_.entrySet()) {
      final String key = en.getKey();
      if (fieldsToProcess.length != 0 && UtilityFunctions.indexOfInArray(key, fieldsToProcess) >= 0) continue;
      if (!overwriteValue && values.containsKey(key)) continue;
      putValue(key, en.getValue());
    }
  }

  // overwriteValues true replaces existing keys, false only fills missing ones; the argument must
  // be a ScenarioActionValues.
  public void copyValues(final IScenarioActionValues values, boolean overwriteValues) {
    for (final Map.Entry<String, String> en : ((ScenarioActionValues)values).fields_.entrySet()) {
      setValueUnlessPresent(en.getKey(), en.getValue(), overwriteValues);
    }
  }

  // Copies every entry, replacing any existing value under the same key.
  public void copyParameters(final Map<String, Object> parameters) {
    for (final Map.Entry<String, Object> en : parameters.entrySet()) {
      putValue(en.getKey(), en.getValue());
    }
  }

  // Looks up the bean by name and requires it to be an IScenarioAction.
  private IScenarioAction getActionBean(final String actionName) throws Exception {
    final IScenarioAction actionBean = applicationContext.getBean(actionName, IScenarioAction.class);
    if (actionBean == null) {
      throw new Exception("Action with name=" + actionName + " is not registered");
    }
    return actionBean;
  }

  // Uses the bean name when exactly one bean of the action's class is registered; with none or
  // several, the simple class name is used instead.
  private String getActionName(final IScenarioAction action) {
    final String[] names = applicationContext.getBeanNamesForType(action.getClass());
    if (names.length == 1) {
      return names[0];
    }
    else {
      return action.getClass().getSimpleName();
    }
  }


  @Override
  public String toString() {
    return "ScenarioExecutionContext{" +
           ", values_=" + values +
           ", finallyActionList_=" + finallyActions +
           ", failureActionList_=" + failureActions +
           '}';
  }

  @Override
  public File getFile(String filePath) {
    // For example "/data/a.csv" resolves to data/a.csv under rootDirectory, while "a.csv" resolves
    // under workingDirectory.
    return new File(filePath.startsWith("/") ? rootDirectory : workingDirectory, filePath);

  }

  // Binds an action to the parameters and values captured when it was scheduled, so later context
  // changes do not alter them.
  static class ActionInList {
    private IScenarioAction action;
    private String actionName;
    private IScenarioActionParameters parameters;
    private IScenarioActionValues values;

    public ActionInList(final IScenarioAction action,
                        final String actionName,
                        final IScenarioActionParameters parameters,
                        final IScenarioActionValues values) {
      this.action = action;
      this.actionName = actionName;
      this.parameters = parameters;
      this.values = values;
    }

    public String getActionName() {
      return actionName;
    }

    @Override
    public String toString() {
      return "ActionInList{" +
             "action_=" + action +
             ", actionName_='" + actionName + '\'' +
             ", parameters_=" + parameters +
             ", values_=" + values +
             '}';
    }

    public void perform(IScenarioExecutionContext context) throws InterruptedException, ScenarioActionException, InvalidActionParameterException {
      action.perform(parameters, values, context);
    }
  }

  // TreeMap keyed by PriorityKey iterates in ascending priority, with ties in creation order;
  // every key is distinct, so no entry replaces another.
  static class ActionList implements java.lang.Iterable<ActionInList> {
    private Map<PriorityKey, ActionInList> actions = new TreeMap<PriorityKey, ActionInList>();

    public ActionList() {
    }

    public void add(final String actionName, final IScenarioAction action, final IScenarioActionParameters parameters,
                    final IScenarioActionValues values, final int priority) {
      final ActionInList actionInList = new ActionInList(action, actionName, parameters, values);
      final PriorityKey key = new PriorityKey(priority);
      this.actions.put(key, actionInList);
    }

    @Override
    public Iterator<ActionInList> iterator() {
      return actions.values().iterator();
    }

    @Override
    public String toString() {
      return "ActionList{" + actions + '}';
    }

    private static class PriorityKey implements Comparable<PriorityKey> {
      /**
       * Shared by every ActionList, so ties are ordered by the global order in which keys were
       * created; incrementAndGet keeps the counter consistent across threads.
       */
      private static final AtomicInteger sequenceCounter = new AtomicInteger();
      private final int priority;
      private final int sequence;

      public PriorityKey(final int priority) {
        this.priority = priority;
        this.sequence = sequenceCounter.incrementAndGet();
      }

      @Override
      public int compareTo(@Nonnull final PriorityKey o) {
        // Lower priority runs first: a priority 10 action runs before one at 50, and two at 50 run
        // in the order they were added.
        return priority != o.priority ? priority - o.priority : sequence - o.sequence;
      }

      /**
       * Matches compareTo, so two keys are equal only when both priority and sequence match.
       */
      @Override
      public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final PriorityKey that = (PriorityKey)o;

        if (priority != that.priority) return false;
        return sequence == that.sequence;
      }

      @Override
      public int hashCode() {
        int result = priority;
        result = 31 * result + sequence;
        return result;
      }
    }
  }

  // String entries of the parameter map are replaced in place with their formatted text, and
  // nested maps and lists are walked too.
  public IScenarioActionParameters calculateParameters(final ScenarioActionDefinition scenarioActionDefinition)
    throws ScenarioArgumentCalculationException {
    final Map<String, Object> fields = scenarioActionDefinition.getParameters();

    formatMapValues(fields, scenarioActionDefinition);
    return new ScenarioActionParameters(fields);
  }


  public IScenarioActionValues calculateValues(final ScenarioActionDefinition scenarioActionDefinition)
    throws ScenarioArgumentCalculationException {
    final Map<String, String> fields = scenarioActionDefinition.getFields();
    formatMapValues(fields, scenarioActionDefinition);
    return new ScenarioActionValues(fields);
  }

  // Strings are expanded against this context's values; nested maps and lists recurse, and other
  // types are left unchanged. Problems are gathered per level and thrown together at the end of
  // that level. A nested level throws its own problems before the outer level reports any.
  private void formatMapValues(final @Nonnull Map<String, ?> parameters, final @Nonnull ScenarioActionDefinition definition)
    throws ScenarioArgumentCalculationException {
    final List<String> problemsList = new ArrayList<String>();
    for (Map.Entry<String, ?> entry : parameters.entrySet()) {
      final Object value = entry.getValue();
      if (value instanceof String) {
        ((Map.Entry)entry).setValue(formatStringValue((String)value, problemsList));
      }
      else if (value instanceof Map) {
        // Recurses with its own problem list, so an exception from the nested map ends the outer
        // loop early.
        formatMapValues((Map)value, definition);
      }
      else if (value instanceof List){
        formatListValues((List)value, definition);
      }
    }
    if (!problemsList.isEmpty()) {
      throw new ScenarioArgumentCalculationException(problemsList, definition);
    }
  }

  private void formatListValues(final @Nonnull List parameters, final @Nonnull ScenarioActionDefinition definition)
    throws ScenarioArgumentCalculationException {
    final List<String> problemsList = new ArrayList<String>();
    for (int i = 0; i < parameters.size(); i++) {
      final Object value = parameters.get(i);
      if (value instanceof String) {
        parameters.set(i, formatStringValue((String)value, problemsList));
      }
      else if (value instanceof Map) {
        formatMapValues((Map)value, definition);
      }
      else if (value instanceof List){
        formatListValues((List)value, definition);
      }
    }
    if (!problemsList.isEmpty()) {
      throw new ScenarioArgumentCalculationException(problemsList, definition);
    }
  }

  // This context supplies key values, and problems are appended to the caller's list instead of
  // thrown, so one pass can report every bad key.
  public String formatStringValue(final String value, final List<String> problemsList) {
    return TextFormatter.defaultFormatWithProblemResolver(value, this, new ProblemResolver(problemsList));
  }

  // Records each problem and returns a placeholder so formatting can continue past it.
  private class ProblemResolver implements IEvaluationProblemResolver {
    private final List<String> messages;

    public ProblemResolver(List<String> messages) {

      this.messages = messages;
    }

    @Override
    public String onAbsentKey(final SyntaxPosition position, final Object key) {
      StringBuilder sb = new StringBuilder();
      sb.append(LogUtil.message("Cannot find value for key (" + key + ")",
                                position.text(), position.start(), position.end()));
      final String keyLowered = key.toString().toLowerCase();
      boolean first = true;
      for (String k : getKeys()) {
        final String kLowered = k.toLowerCase();
        if ((kLowered.contains(keyLowered) || keyLowered.contains(kLowered))) {
          if (first) {
            sb.append(" - Possible matches [").append(k);
            first = false;
          }
          else {
            sb.append(", ").append(k);
          }
        }
      }
      if (!first) {
        sb.append("]");
      }
      messages.add(sb.toString());
      return "<error:" + key + ">";
    }

    @Override
    public String onEvaluationError(final SyntaxPosition position, final Object key, final Throwable exception) {
      GlobalSystem.getLogFacility().error().write(exception);
      messages.add(LogUtil.message("Cannot evaluate expression (" + key + ")",
                                   position.text(), position.start(), position.end()));
      return "<error:" + key + ">";
    }
  }
}
