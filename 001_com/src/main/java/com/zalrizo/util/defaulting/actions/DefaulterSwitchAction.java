package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.Pair;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DebugMode;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * The action which invokes as the result of calculating specified expression nested rules. 
 * 
 */
public class DefaulterSwitchAction extends AbstractDefaulterAction {


   /**
    * A type of this action.
    */
   public static final Object ACTION_TYPE = "Switch";

   /**
    * This marker in a switch value list maps to the null key, matching a provider result that is
    * null or a null Value.
    */
   protected static final String UNDEFINED = "<undefined>";
   
   /**
    * A provider of value which is used to switch rules.
    */
   private DefaulterValueProvider valueProvider;

   /**
    * All configured rules is a list of pairs.
    * Pair first - array of values to match rules.
    * Pair second - rules - sequence of actions to perform.
    */
   private List<Pair<String[], IDefaulterRulesContainer>> allRules;

   /**
    * All configured rules in a map.
    * Key - value to match rules.
    * Value - rules - sequence of actions to perform.
    */
   private Map<Object, IDefaulterRulesContainer> rulesByValue;

   /**
    * All configured rules which invokes as default values provider.
    */
   private IDefaulterRulesContainer defaultRules;


   /**
    * Constructs a new DefaulterSwitchAction object with the given valueProvider.
    * 
    * @param valueProvider the value provider used to switch nested rules.
    * @param comment - the comment for this action.
    */
    public DefaulterSwitchAction(DefaulterValueProvider valueProvider, String comment) throws DefaulterException
    {
      super(comment);
      if (valueProvider == null)
         throw DefaulterException.createConfigurationError(null, "Value provider is required for "+ACTION_TYPE+" action.");
      this.valueProvider = valueProvider;
      this.allRules = new ArrayList<Pair<String[], IDefaulterRulesContainer>>();
      this.rulesByValue = new HashMap<Object, IDefaulterRulesContainer>();
   }

   /**
    * Returns a type of this action. One of predefined type identifiers.
    *
    * @return a type of this action.
    *
    * @see #ACTION_TYPE
    */
   public Object getActionType() {
      return ACTION_TYPE;
   }

   public DefaulterValueProvider getValueProvider() {
      return valueProvider;
   }

   /**
    * Retrieves the rules which matches to the current value of the valueProvider.
    * 
    * @param dataProvider provider of data.
    * @param modeToDebug the debug mode to use.
    * @return rules which match current value or null if nothing matches.
    */
   public IDefaulterRulesContainer getRules(IDefaulterDataProvider dataProvider, DebugMode modeToDebug) throws Exception {
      // The action's own debug mode is combined with the caller's; in Dump mode a stack trace is
      // written alongside the description.
      DebugMode modeToUse = DebugMode.getDebugMode(debugMode_, modeToDebug);
      if (modeToUse.isDebug()) {
         GlobalSystem.getLogFacility().debug().write(toString(dataProvider.getFieldsMetaData(), dataProvider), 2, (modeToUse == DebugMode.Dump) ? new Exception("dump") : "");
      }
      Object value = valueProvider.getFieldValue(null, dataProvider);
      String key = null;
      // A null result and a Value whose isNull is true both give a null key, so they select the
      // rules registered under "<undefined>".
      if (value != null && (!(value instanceof Value) || !((Value)value).isNull()))
         key = value.toString();
      IDefaulterRulesContainer matchedRules = rulesByValue.get(key);
      // When no value matches, or no "<undefined>" branch exists, the default rules are used; this
      // may still be null when none were set.
      return (matchedRules != null) ? matchedRules : defaultRules;
   }

   /**
    * @return All configured rules is a list of pairs.
    * 	Pair first - array of values to match rules.
    * 	Pair second - rules - sequence of actions to perform.
    */
   public List<Pair<String[], IDefaulterRulesContainer>> getAllRules() {
      return allRules;
   }

/**
    * Sets the rules to use to perform actions if matches one of the values specified in an array.
    * 
    * @param valuesToMatch a values for which the is matches.
    * @param rules nested rules to use to perform actions.
    */
   public void setRules(String[] valuesToMatch, IDefaulterRulesContainer rules) {
      // A null values array marks the default branch; calling again replaces the previous default.
      allRules.add(new Pair<String[], IDefaulterRulesContainer>(valuesToMatch, rules));
      if (valuesToMatch != null) {
          for (String value : valuesToMatch) {
              // A value listed in two calls keeps only the later rules in the lookup map, while
              // allRules still holds both entries.
              rulesByValue.put(UNDEFINED.equals(value) ? null : value, rules);
          }
      } else {
          defaultRules = rules;
      }
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public boolean equals(Object o) {
      if(o == this)
           return true;
      if(o instanceof DefaulterSwitchAction) {
         DefaulterSwitchAction that = (DefaulterSwitchAction)o;
         boolean result = super.equals(o) && UtilityFunctions.propertiesEqual(valueProvider, that.valueProvider);
         // rulesByValue is not compared; it is derived from allRules, so comparing the list is
         // enough.
         return result && UtilityFunctions.propertiesEqual(defaultRules, that.defaultRules) && UtilityFunctions.propertiesEqual(allRules, that.allRules);
      }
      return false;
   }
   
   /**
    * {@inheritDoc}
    */
    public String toString(IFieldsMetaData fieldsMetaData, IDefaulterDataProvider dataManager) {
        return ACTION_TYPE + " by " + valueProvider.toString(null, dataManager);
    }
    
    /**
     * {@inheritDoc}
     */
    public String toString(IFieldsMetaData fieldsMetaData) {
        IFieldMetaData fieldMetaData = (fieldsMetaData != null) ? fieldsMetaData.getFieldMetaDataById(valueProvider.getFieldId()) : null;
        return ACTION_TYPE + " by " + valueProvider.toString(fieldMetaData, null);
    }

   /**
    * A switch does nothing itself; callers obtain the matching branch through getRules and run it.
    */
   @Override
   public final void perform(IDefaulterHelper dataProvider, DebugMode modeToDebug) {
        // do nothing.
   }

    /**
     * Performs an action using current data from data provider.
     * @param dataProvider provider of data.
     */
    @Override
    protected final void performActionImpl(IDefaulterHelper dataProvider) {
        // do nothing.
    }

    @Override
    public Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider manager) {
        Map mapResult = new HashMap();
        valueProvider.collectFieldsAndValues(mapResult);
        // collect fields and values on nested rules.
        if (defaultRules != null) {
            mapResult.putAll(defaultRules.getFieldsAndValues(manager));
        }
        for (Pair<String[], IDefaulterRulesContainer> rule : allRules) {
            IDefaulterRulesContainer rules = rule.getSecond();
            if (rules != null) {
                mapResult.putAll(rules.getFieldsAndValues(manager));
            }
        }
        return mapResult;
    }
    
    /**
     * Runs a dry run of the action using current data from data provider.
     * @param dataProvider provider of data.
     * @throws DefaulterException if fails.
     */
    @Override
    public void runDry(IDefaulterHelper dataProvider) throws DefaulterException {
        super.runDry(dataProvider);
        valueProvider.runDry(dataProvider);
        // process fields and values on nested rules.
        if (defaultRules != null) {
            // Every branch is dry-run, not only the one the current value would select, so
            // configuration errors in any branch are found.
            defaultRules.runDry(dataProvider);
        }
        for (Pair<String[], IDefaulterRulesContainer> rule : allRules) {
            IDefaulterRulesContainer rules = rule.getSecond();
            if (rules != null) {
                rules.runDry(dataProvider);
            }
        }
    }
    
    /**
     * Removes all nested rules from this container.
     */
    public void clear() {
        // The lookup map and the default must be cleared together with the list, or getRules would
        // still return removed branches.
        allRules.clear();
        rulesByValue.clear();
        defaultRules = null;
    }

}
