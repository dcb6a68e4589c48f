/*
 * Converts a Defaulter rules container to and from an XML tree held in XMLData. It writes rules,
 * their conditions and their actions as elements and attributes, and it reads the same shapes
 * back. Writing starts at convertToXMLData and goes down through convertRuleToXMLData,
 * ruleToXMLData, conditionToXMLData, actionToXMLData and valueProviderToXMLData. Reading starts at
 * convertFromXMLData and goes through extractRules, extractRule, extractCondition, extractAction
 * and extractValueProvider; extractRules and extractRule call each other for nested Rule elements.
 * Both directions use the same attribute constants and the same order of precedence, so an
 * attribute one side writes is the one the other side tests first. The converter holds no per-call
 * state, so one instance can be shared.
 */
package com.zalrizo.util.defaulting.xml;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.Pair;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.crypt.CryptUtilities;
import com.zalrizo.util.defaulting.DebugMode;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.actions.AbstractDefaulterAction;
import com.zalrizo.util.defaulting.actions.AbstractDefaulterFieldAction;
import com.zalrizo.util.defaulting.actions.AbstractDefaulterIncludeAction;
import com.zalrizo.util.defaulting.actions.DefaulterBreakAction;
import com.zalrizo.util.defaulting.actions.DefaulterCheckValueAction;
import com.zalrizo.util.defaulting.actions.DefaulterClearValueAction;
import com.zalrizo.util.defaulting.actions.DefaulterComment;
import com.zalrizo.util.defaulting.actions.DefaulterCopyValueAction;
import com.zalrizo.util.defaulting.actions.DefaulterCustomAction;
import com.zalrizo.util.defaulting.actions.DefaulterErrorAction;
import com.zalrizo.util.defaulting.actions.DefaulterIncludeAction;
import com.zalrizo.util.defaulting.actions.DefaulterListAction;
import com.zalrizo.util.defaulting.actions.DefaulterLogAction;
import com.zalrizo.util.defaulting.actions.DefaulterSetValueAction;
import com.zalrizo.util.defaulting.actions.DefaulterSwitchAction;
import com.zalrizo.util.defaulting.actions.DefaulterValueProvider;
import com.zalrizo.util.defaulting.actions.DefaulterValueProvider.ProviderType;
import com.zalrizo.util.defaulting.actions.IComment;
import com.zalrizo.util.defaulting.actions.IDefaulterAction;
import com.zalrizo.util.defaulting.rules.AbstractDefaulterRule;
import com.zalrizo.util.defaulting.rules.DefaulterRule;
import com.zalrizo.util.defaulting.rules.DefaulterRulesContainer;
import com.zalrizo.util.defaulting.rules.IDefaulterRule;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;
import com.zalrizo.util.defaulting.rules.conditions.AbstractDefaulterRuleCondition;
import com.zalrizo.util.defaulting.rules.conditions.DefaulterRuleExpressionClassCondition;
import com.zalrizo.util.defaulting.rules.conditions.DefaulterRuleExpressionCondition;
import com.zalrizo.util.defaulting.rules.conditions.DefaulterRuleMethodCondition;
import com.zalrizo.util.defaulting.rules.conditions.DefaulterRuleRegularExpressionCondition;
import com.zalrizo.util.defaulting.rules.conditions.DefaulterRuleValueCondition;
import com.zalrizo.util.defaulting.rules.conditions.DefaulterRuleValuesCondition;
import com.zalrizo.util.defaulting.rules.conditions.IDefaulterRuleCondition;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Provides the ability to represent Defaulter rules in XML format.
 * This class is generally used by Defaulter's functionality, so you should not
 * use it directly unless you know exactly what you are doing.
 * 
 * @see IRulesContainerXmlConverter
 * @see IDefaulterRule
 * @see AbstractDefaulterRule
 * @see IDefaulterRulesContainer
 * @see DefaulterRulesContainer */
public class XMLDefaulterRulesContainerConverter implements IRulesContainerXmlConverter {
	/**
	 * Element names for rules, the else branches chained after a rule, the nested parameter block
	 * of providers and custom actions, and the branches of a switch action; extractRules and the
	 * switch reader match element names against these exactly.
	 */
	public static final String RULE_ELEMENT = "Rule";
    public static final String ELSE_RULE_ELEMENT = "Else-Rule";
    public static final String ADVANCED_PARAMS_ELEMENT = "AdvancedParams";
    public static final String CASE_ELEMENT = "Case";

    /**
     * Attribute names used on rule and action elements; "Field" is the one element name among
     * them, and it is read like a set action whose target field sits in the name attribute instead
     * of the field attribute.
     */
    protected static final String FIELD_ELEMENT = "Field";
    protected static final String NAME_TAG = "name";
	protected static final String FIELD_TAG = "field";
	protected static final String FROM_TAG = "from";
	protected static final String TYPE_TAG = "type";
	protected static final String VALUE_TAG = "value";
	protected static final String VALUES_TAG = "values";
	protected static final String FORMATTED_TEXT_TAG = "formattedText";
    protected static final String PASSWORD_TAG = "password";
	protected static final String EXPRESSION_TAG = "expression";
	protected static final String PARAM_TAG = "param";
	protected static final String METHOD_TAG = "method";
	protected static final String EXPRESSION_CLASS_TAG = "expressionImplClass";
	protected static final String VALUE_PROVIDER_CLASS_TAG = "valueProviderImplClass";
	protected static final String VALUES_PROVIDER_CLASS_TAG = "validValuesProviderImplClass";
    protected static final String ACTION_CLASS_TAG = "actionImplClass";
	protected static final String ERROR_MESSAGE_TAG = "errorMessage";
	protected static final String WARNING_TAG = "warning";
	protected static final String BREAK_TAG = "break";
	protected static final String INVERT_TAG = "invert";
	protected static final String RESOURCE_TAG = "resourceName";
	protected static final String TEMPLATE_TAG = "templateId";
	protected static final String SHOW_ERROR_IF_TEMPLATE_IS_MISSING_TAG = "showErrorIfTemplateIsMissing";
	protected static final String CACHE_LOADED_TEMPLATE_TAG = "cacheLoadedTemplate";
	protected static final String DEBUG_TAG = "debug";
	protected static final String MATCH_PATTERN_TAG = "matchPattern";
    protected static final String FORMAT_BEFORE_EVALUATION_TAG = "formatBeforeEvaluation";
    protected static final String MESSAGE_TAG = "message";
    protected static final String LOGGER_TAG = "logger";
    protected static final String COMMENT_TAG = "comment";
    protected static final String OVERRIDE = "override";
	/**
	 * Separator used to join multi-value attributes when writing and to split them into tokens
	 * when reading, so a single value that contains it would come back as several values.
	 */
	protected static final String TOKENS_SEPARATOR = "|";
    private static final String ACTION_TAG = "action";
    private static final String SELECTION_CRITERIA_TAG = "selectionCriteria";
    private static final String APPLY_IF_CLEARS_RESULT_TAG = "applyIfClearsResult";
    private static final String SORT_PROPERTY_TAG = "sortProperty";
    private static final String SORT_DIRECTION_TAG = "sortDirection";

    /**
     * Lazily created singleton, set only inside the synchronized getSharedInstance; the public
     * constructor still lets callers make their own instances.
     */
    protected static XMLDefaulterRulesContainerConverter SharedInstance_;

	/**
	 * Synchronized so that two threads calling at once cannot each see null and create separate
	 * instances.
	 */
	public static synchronized XMLDefaulterRulesContainerConverter getSharedInstance(){
		if (SharedInstance_ == null) {
			SharedInstance_ = new XMLDefaulterRulesContainerConverter();
		}
		return SharedInstance_;
	}

	public XMLDefaulterRulesContainerConverter() {
	}

	/** @inheritDoc */
	@Override
	public void convertToXMLData(IDefaulterRulesContainer defaulterRulesContainer, XMLData xmlData) {
		// The container's debug mode becomes an attribute on the given root element itself, the
		// same attribute that convertFromXMLData reads back from the root.
		if (defaulterRulesContainer.getDebugMode() != null) {
			xmlData.setAttributeValue(DEBUG_TAG, defaulterRulesContainer.getDebugMode().toXmlString());
		}

        // A container that is also a rule is written as one Rule element, followed by its else
        // chain, instead of being walked through getRuleAt.
        if (defaulterRulesContainer instanceof IDefaulterRule) {
            convertRuleToXMLData((IDefaulterRule)defaulterRulesContainer, xmlData);
        } else {
    		// Each top-level rule is appended in index order under the root; extractRules rebuilds
    		// them in the same document order.
    		int rulesCount = defaulterRulesContainer.getRuleCount();
    		for (int i = 0; i < rulesCount; i++) {
    			IDefaulterRule rule = defaulterRulesContainer.getRuleAt(i);
                convertRuleToXMLData(rule, xmlData);
            }
        }
	}

    /**
     * Writes the rule as a Rule element and then each rule on its else chain as a sibling
     * Else-Rule element, in chain order. On reading, extractRules links every Else-Rule to the
     * element just before it, which rebuilds the chain.
     */
    protected void convertRuleToXMLData(IDefaulterRule rule, XMLData xmlData) {
        xmlData.addData(ruleToXMLData(xmlData, RULE_ELEMENT, rule));
        IDefaulterRule elseRule = rule.getElseRule();
        // The loop follows getElseRule until it returns null, so a chain of length n yields one
        // Rule and n Else-Rule siblings.
        while (elseRule != null) {
            xmlData.addData(ruleToXMLData(xmlData, ELSE_RULE_ELEMENT, elseRule));
            elseRule = elseRule.getElseRule();
        }
    }

    /**
	 * @deprecated use convertFromXMLData(String resource, XMLData xmlData) instead
	 */
	@Override
	@Deprecated
	public IDefaulterRulesContainer convertFromXMLData(XMLData xmlData) throws DefaulterException {
		// Passes a null resource, so neither the container nor its rules get a resource set.
		return convertFromXMLData(null, xmlData);
	}

	/** @inheritDoc */
	@Override
	public IDefaulterRulesContainer convertFromXMLData(String resource, XMLData xmlData) throws DefaulterException {
		// Rules are parsed first; a DefaulterException from any nested rule or action stops the
		// conversion and no container is returned.
		DefaulterRulesContainer defaulterRulesContainer = new DefaulterRulesContainer(extractRules(resource, xmlData));

		// The debug attribute is read from the root element only; nested rules and actions carry
		// their own debug attributes, which extractRule and extractAction read.
		if (xmlData.isAttributeSet(DEBUG_TAG)) {
			defaulterRulesContainer.setDebugMode(DebugMode.valueOfXml(xmlData.getAttributeStringValue(DEBUG_TAG)));
		}
	
		// A null resource leaves the container's resource unset instead of overwriting it with
		// null.
		if (resource != null) {
			defaulterRulesContainer.setResource(resource);
		}
		
		return defaulterRulesContainer;
	}

	/** @param xmlData parent XMLData used to create the new rule element
	 * @return new rule element */
	protected XMLData ruleToXMLData(XMLData xmlData, String elementName, IDefaulterRule oRule) {
		// The cast means every rule passed here must be a DefaulterRule; another IDefaulterRule
		// implementation causes a ClassCastException.
		DefaulterRule rule = (DefaulterRule)oRule;
		// The element is created from the parent's document but not attached; the caller adds it
		// with addData.
		XMLData ruleXML = new XMLData(xmlData.createNewElement(elementName));
		// The condition goes onto the rule element as attributes, which is where extractCondition
		// looks for it when reading.
		conditionToXMLData(ruleXML, rule.getCondition());

        // An empty comment is skipped, so no empty comment attribute is written.
        if (rule.getComment() != null && rule.getComment().length() > 0) {
            ruleXML.setAttributeValue(COMMENT_TAG, rule.getComment());
        }

		if (rule.getDebugMode() != null) {
			ruleXML.setAttributeValue(DEBUG_TAG, rule.getDebugMode().toXmlString());
		}

        // Nested rules are written before the rule's actions, and each one brings its own else
        // chain through convertRuleToXMLData.
        int nestedRulesCount = rule.getRuleCount();
        for (int i = 0; i < nestedRulesCount; i++) {
            convertRuleToXMLData(rule.getRuleAt(i), ruleXML);
        }

		int actionsCount = rule.getActionCount();
		for (int i = 0; i < actionsCount; i++) {
			IDefaulterAction action = rule.getActionAt(i);
            // Comment actions become XML comment nodes, not elements; extractRules reads comment
            // nodes back as DefaulterComment actions in the same position among the actions.
            if (action instanceof IComment) {
                ruleXML.appendComment(action.getComment());
            } else {
                ruleXML.addData(actionToXMLData(ruleXML, action));
            }
		}
		return ruleXML;
	}

	/**
	 * Writes the condition as attributes on the given element, using the first matching condition
	 * type. A null condition writes nothing, so the element reads back as unconditional. An
	 * unrecognised condition type writes no condition attributes, though its invert flag is still
	 * handled.
	 */
	protected static void conditionToXMLData(XMLData xmlData, IDefaulterRuleCondition condition) {
		if (condition != null) {
			// A regular-expression condition writes matchPattern, which extractCondition tests
			// first among all condition attributes.
			if (condition instanceof DefaulterRuleRegularExpressionCondition) {
				DefaulterRuleRegularExpressionCondition c = (DefaulterRuleRegularExpressionCondition)condition;
				xmlData.setAttributeValue(FIELD_TAG, c.getFieldName().toString());
				xmlData.setAttributeValue(MATCH_PATTERN_TAG, c.getRegExpression());
				// formatBeforeEvaluation is written only when true, because extractCondition
				// defaults it to false.
				if (c.isFormatBeforeEvaluation()) {
					xmlData.setAttributeValue(FORMAT_BEFORE_EVALUATION_TAG, c.isFormatBeforeEvaluation());
				}
			} else if (condition instanceof DefaulterRuleValueCondition) {
				DefaulterRuleValueCondition c = (DefaulterRuleValueCondition)condition;
				xmlData.setAttributeValue(FIELD_TAG, c.getFieldName().toString());
				xmlData.setAttributeValue(VALUE_TAG, c.getValue().toString());
			} else if (condition instanceof DefaulterRuleValuesCondition) {
				DefaulterRuleValuesCondition c = (DefaulterRuleValuesCondition)condition;
				xmlData.setAttributeValue(FIELD_TAG, c.getFieldName().toString());
				// For example, values "a", "b" and "c" are written as the single attribute
				// "a|b|c", which extractCondition splits back into three tokens.
				xmlData.setAttributeValue(VALUES_TAG,
                    UtilityFunctions.arrayToString(UtilityFunctions.toStringArray(c.getValues()), TOKENS_SEPARATOR));
			} else if (condition instanceof DefaulterRuleExpressionCondition) {
				DefaulterRuleExpressionCondition c = (DefaulterRuleExpressionCondition)condition;
				xmlData.setAttributeValue(EXPRESSION_TAG, c.getExpression());
			} else if (condition instanceof DefaulterRuleExpressionClassCondition) {
				DefaulterRuleExpressionClassCondition c = (DefaulterRuleExpressionClassCondition)condition;
				// The class-based condition keeps only the class name and a string form of its
				// parameter; a null parameter writes no param attribute.
				xmlData.setAttributeValue(EXPRESSION_CLASS_TAG, c.getCustomConditionClassName());
				Object param = c.getCustomConditionParam();
				if (param != null) {					
					xmlData.setAttributeValue(PARAM_TAG, param.toString());
				}
			} else if (condition instanceof DefaulterRuleMethodCondition) {
				DefaulterRuleMethodCondition c = (DefaulterRuleMethodCondition)condition;
				xmlData.setAttributeValue(METHOD_TAG, c.getMethodName());
				Object param = c.getParam();
				if (param != null) {					
					xmlData.setAttributeValue(PARAM_TAG, param.toString());
				}
			}
			
			// Only conditions derived from AbstractDefaulterRuleCondition carry an invert flag
			// that is written here.
			if (condition instanceof AbstractDefaulterRuleCondition) {
				if (((AbstractDefaulterRuleCondition)condition).isInverted()) {
					xmlData.setAttributeValue(INVERT_TAG, true);
				} else {
					// Removes an invert attribute already on the element, so a condition that is
					// not inverted does not read back as inverted.
					if (xmlData.isAttributeDefined(INVERT_TAG)) {
						xmlData.removeAttribute(INVERT_TAG);
					}
				}
			}
		}
	}

	/**
	 * Builds one unattached element per action and names it after the action type; extractRules
	 * later reads that element name back as the action type. The branch is chosen by action class,
	 * so a type that matches none of the branches gives null, and ruleToXMLData passes that null
	 * on to addData.
	 */
	protected XMLData actionToXMLData(XMLData xmlData, IDefaulterAction action) {
		XMLData actionXML = null;
		if (action instanceof AbstractDefaulterFieldAction) {
			AbstractDefaulterFieldAction fieldAction = (AbstractDefaulterFieldAction)action;
			// Field actions always write the target field, which extractRules reads back from the
			// field attribute.
			actionXML = new XMLData(xmlData.createNewElement(fieldAction.getActionType().toString()));
			actionXML.setAttributeValue(FIELD_TAG, fieldAction.getFieldName().toString());
			if (fieldAction instanceof DefaulterCopyValueAction) {
				DefaulterCopyValueAction copyAction = (DefaulterCopyValueAction)fieldAction;
				actionXML.setAttributeValue(FROM_TAG, copyAction.getSourceFieldName());
                // The override attribute is the inverse of getIfUndefinedOnly; extractAction
                // inverts it again when it builds the action.
                actionXML.setAttributeValue(OVERRIDE, !copyAction.getIfUndefinedOnly());
			} else if (fieldAction instanceof DefaulterSetValueAction) {
                DefaulterSetValueAction setAction = (DefaulterSetValueAction)fieldAction;
                // A set action writes its value through the provider writer; the field attribute
                // already names the target, which is why extractValueProvider is called with
                // allowField false when reading.
                valueProviderToXMLData(actionXML, setAction.getValueProvider());
                actionXML.setAttributeValue(OVERRIDE, !setAction.getIfUndefinedOnly());
            } else if (fieldAction instanceof DefaulterCheckValueAction) {
				DefaulterCheckValueAction checkAction = (DefaulterCheckValueAction)fieldAction;
				// The performer type picks which attribute holds what the check compares against;
				// extractAction tests the same attributes in the order type, value, value
				// provider, values, values provider.
				String performerType = checkAction.getPerformerType();
				if ("checkType".equals(performerType)) {
					actionXML.setAttributeValue(TYPE_TAG, Value.convertTypeToString(checkAction.getType()));
				} else if ("checkValue".equals(performerType)) {
					actionXML.setAttributeValue(VALUE_TAG, checkAction.getValue());
				} else if ("checkValueByProvider".equals(performerType)) {
					actionXML.setAttributeValue(VALUE_PROVIDER_CLASS_TAG, checkAction.getFieldValueProviderClassName());
					Object param = checkAction.getCustomProviderParam();
					if (param != null) {
						actionXML.setAttributeValue(PARAM_TAG, param.toString());
					}
                    // The AdvancedParams block is copied only when it has child nodes; a block
                    // with only attributes is left out for check actions.
                    XMLData advParams = checkAction.getCustomProviderAdvancedParams();
                    if (advParams != null && advParams.getChildNodesCount() > 0) {
                        XMLData advParamsXML = new XMLData(actionXML.createNewElement(ADVANCED_PARAMS_ELEMENT));
                        advParamsXML.copyData(advParams);
                        actionXML.addData(advParamsXML);
                    }
				} else if ("checkValues".equals(performerType)) {
				    actionXML.setAttributeValue(VALUES_TAG,
                        UtilityFunctions.arrayToString(UtilityFunctions.toStringArray(checkAction.getValues()),
                            TOKENS_SEPARATOR));
				} else if ("checkValuesByProvider".equals(performerType)) {
					actionXML.setAttributeValue(VALUES_PROVIDER_CLASS_TAG, checkAction.getFieldValuesProviderClassName());
					Object param = checkAction.getCustomProviderParam();
					if (param != null) {
						actionXML.setAttributeValue(PARAM_TAG, param.toString());
					}
                    XMLData advParams = checkAction.getCustomProviderAdvancedParams();
                    if (advParams != null && advParams.getChildNodesCount() > 0) {
                        XMLData advParamsXML = new XMLData(actionXML.createNewElement(ADVANCED_PARAMS_ELEMENT));
                        advParamsXML.copyData(advParams);
                        actionXML.addData(advParamsXML);
                    }
				}
				
				// Error, warning, break and invert are written whatever the performer type; the
				// three flags are written only when true, which matches the false defaults used by
				// extractAction.
				String error = checkAction.getErrorMessage();
				if (error != null && error.length() > 0) {
					actionXML.setAttributeValue(ERROR_MESSAGE_TAG, error);
				}
				
				if (checkAction.isWarning()) {
					actionXML.setAttributeValue(WARNING_TAG, true);
				}
				
				if (checkAction.isBreakingExecution()) {
					actionXML.setAttributeValue(BREAK_TAG, true);
				}

				// This is the check action's own invert flag, separate from the rule condition's
				// invert written by conditionToXMLData.
				if (checkAction.isInverted()) {
					actionXML.setAttributeValue(INVERT_TAG, true);
				}
			}
		} else if (action instanceof AbstractDefaulterIncludeAction) {
			AbstractDefaulterIncludeAction includeAction = (AbstractDefaulterIncludeAction)action;
			// Include actions always write both the resource name and the template id; on reading,
			// either one missing or blank raises a missing-attribute error.
			actionXML = new XMLData(xmlData.createNewElement(includeAction.getActionType().toString()));
			actionXML.setAttributeValue(RESOURCE_TAG, includeAction.getLocation().getResourceName());
			actionXML.setAttributeValue(TEMPLATE_TAG, includeAction.getLocation().getTemplateId().toString());
			// Both include flags are written only when false, since extractAction reads a missing
			// attribute as true.
			if (!includeAction.shouldShowErrorIfTemplateIsMissing()) {
				actionXML.setAttributeValue(SHOW_ERROR_IF_TEMPLATE_IS_MISSING_TAG, includeAction.shouldShowErrorIfTemplateIsMissing());
			}
			if (!includeAction.shouldCacheLoadedTemplate()) {
				actionXML.setAttributeValue(CACHE_LOADED_TEMPLATE_TAG, includeAction.shouldCacheLoadedTemplate());
			}
		} else if (action instanceof AbstractDefaulterAction) {
			// Actions that are neither field nor include actions are handled by their concrete
			// class below; any other subclass gets an element that holds only the common debug and
			// comment attributes.
			AbstractDefaulterAction abstractDefaulterAction = (AbstractDefaulterAction)action;
			actionXML = new XMLData(xmlData.createNewElement(abstractDefaulterAction.getActionType().toString()));
			if (abstractDefaulterAction instanceof DefaulterErrorAction) {
				DefaulterErrorAction errorAction = (DefaulterErrorAction)abstractDefaulterAction;
				
				String error = errorAction.getMessage();
				if (error != null && error.length() > 0) {
					actionXML.setAttributeValue(ERROR_MESSAGE_TAG, error);
				}
				
				// Warning and break are written only when set, matching the false defaults used by
				// extractAction.
				if (errorAction.isWarning()) {
					actionXML.setAttributeValue(WARNING_TAG, true);
				}
				
				if (errorAction.isBreakingExecution()) {
					actionXML.setAttributeValue(BREAK_TAG, true);
				}
			} else if (abstractDefaulterAction instanceof DefaulterLogAction) {
                DefaulterLogAction logAction = (DefaulterLogAction)abstractDefaulterAction;

                String logger = logAction.getLoggerName();
                if (logger != null && logger.length() > 0) {
                    actionXML.setAttributeValue(LOGGER_TAG, logger);
                }

                actionXML.setAttributeValue(MESSAGE_TAG, logAction.getMessage());
            } else if (abstractDefaulterAction instanceof DefaulterBreakAction) {
                DefaulterBreakAction breakAction = (DefaulterBreakAction)abstractDefaulterAction;

                // The break action's own condition is written onto the action element as
                // attributes, the same layout as a rule; extractAction reads it with
                // extractCondition.
                conditionToXMLData(actionXML, breakAction.getCondition());

                String logger = breakAction.getLoggerName();
                if (logger != null && logger.length() > 0) {
                    actionXML.setAttributeValue(LOGGER_TAG, logger);
                }
                String message = breakAction.getLogMessage();
                if (message != null && message.length() > 0) {
                    actionXML.setAttributeValue(MESSAGE_TAG, message);
                }
                String error = breakAction.getErrorMessage();
                if (error != null && error.length() > 0) {
                    actionXML.setAttributeValue(ERROR_MESSAGE_TAG, error);
                    // The warning flag is written only together with a non-empty error message, so
                    // a warning without a message is not kept.
                    actionXML.setAttributeValue(WARNING_TAG, breakAction.isWarning());
                }
            } else if (abstractDefaulterAction instanceof DefaulterSwitchAction) {
                DefaulterSwitchAction switchAction = (DefaulterSwitchAction)abstractDefaulterAction;
                // The switch subject is written through the provider writer; on reading, the
                // switch allows a field attribute to mean the value of that field.
                valueProviderToXMLData(actionXML, switchAction.getValueProvider());

                // Each case becomes a Case child element that holds its key or keys and the case's
                // rules container, written recursively.
                for (Pair casePair : switchAction.getAllRules()) {
                    XMLData caseXML = new XMLData(actionXML.createNewElement(CASE_ELEMENT));
                    String[] keys = (String[])casePair.getFirst();
                    // Keys that are null or empty write no key attribute, and extractAction reads
                    // a Case with no key as the default case. One key goes to value, and two or
                    // more are joined into values.
                    if (keys != null && keys.length > 0) {
                        if (keys.length > 1) {
                            caseXML.setAttributeValue(VALUES_TAG, UtilityFunctions.arrayToString(keys, TOKENS_SEPARATOR));
                        } else {
                            caseXML.setAttributeValue(VALUE_TAG, keys[0]);
                        }
                    }
                    // The case container is written with the same entry point as the top level, so
                    // its debug mode and rules land on the Case element.
                    convertToXMLData((IDefaulterRulesContainer)casePair.getSecond(), caseXML);
                    actionXML.addData(caseXML);
                }
			} else if (abstractDefaulterAction instanceof DefaulterCustomAction) {
                DefaulterCustomAction customAction = (DefaulterCustomAction)abstractDefaulterAction;
                
                actionXML.setAttributeValue(ACTION_CLASS_TAG, customAction.getCustomActionClassName());
                Object param = customAction.getCustomActionParam();
                if (param != null) {
                    actionXML.setAttributeValue(PARAM_TAG, param.toString());
                }
                XMLData advParams = customAction.getCustomActionAdvancedParams();
                // Unlike check actions, a custom action's AdvancedParams block is also kept when
                // it has attributes but no children.
                if (advParams != null && (advParams.getChildNodesCount() > 0 || advParams.getAttributeList().size() > 0)) {
                    XMLData advParamsXML = new XMLData(actionXML.createNewElement(ADVANCED_PARAMS_ELEMENT));
                    advParamsXML.copyData(advParams);
                    actionXML.addData(advParamsXML);
                }
            } else if (abstractDefaulterAction instanceof DefaulterListAction) {
                DefaulterListAction listAction = (DefaulterListAction)abstractDefaulterAction;
                String operation = listAction.getOperation();
                // List attributes are written only when they are non-null, so the element holds
                // only what that list operation uses.
                if (operation != null) actionXML.setAttributeValue(ACTION_TAG, operation);
                String selectionCriteria = listAction.getCriteria();
                if (selectionCriteria != null)
                    actionXML.setAttributeValue(SELECTION_CRITERIA_TAG, selectionCriteria);
                String method = listAction.getMethod();
                if (method != null) actionXML.setAttributeValue(METHOD_TAG, method);
                String param = listAction.getParameter();
                if (param != null) actionXML.setAttributeValue(PARAM_TAG, param);
                String sortProperty = listAction.getSortProperty();
                if (sortProperty != null)
                    actionXML.setAttributeValue(SORT_PROPERTY_TAG, sortProperty);
                String sortDirection = listAction.getSortDirection();
                if (sortDirection != null)
                    actionXML.setAttributeValue(SORT_DIRECTION_TAG, sortDirection);
                // applyIfClearsResult is written only for the set, intersection and remove
                // operations; extractAction reads it as false when it is missing.
                boolean applyIfClearsList = listAction.isApplyIfClearsList();
                if (operation != null && (operation.equals("set") ||
                                          operation.equals("intersection") ||
                                          operation.equals("remove")))
                    actionXML.setAttributeValue(APPLY_IF_CLEARS_RESULT_TAG, applyIfClearsList);
                String actionImplClass = listAction.getActionImplClass();
                if (actionImplClass != null)
                    actionXML.setAttributeValue(ACTION_CLASS_TAG, actionImplClass);
                String comment = listAction.getComment();
                if (comment != null)
                    actionXML.setAttributeValue(COMMENT_TAG, comment);
            }
		}
		
		// Debug mode and comment apply to every written action; comment actions are excluded
		// because their text already went into an XML comment node.
		if (actionXML != null) {
			DebugMode debugMode = action.getDebugMode();
			if (debugMode != null) {
				actionXML.setAttributeValue(DEBUG_TAG, debugMode.toXmlString());
			}

            if (!(action instanceof IComment) && action.getComment() != null && action.getComment().length() > 0) {
                actionXML.setAttributeValue(COMMENT_TAG, action.getComment());
            }
		}
		return actionXML;
	}

    /**
     * Writes one attribute, chosen by the provider type, and does nothing for a type not listed.
     * The attribute names match those that extractValueProvider tests, though in a different
     * order.
     */
    protected static void valueProviderToXMLData(XMLData xmlData, DefaulterValueProvider valueProvider) {
        ProviderType type = valueProvider.getType();
        if (ProviderType.VALUE == type) {
            String value = valueProvider.getValue();
            // A null fixed value is written as an empty string, so it reads back as an empty value
            // and not as a missing provider.
            xmlData.setAttributeValue(VALUE_TAG, value != null ? value.toString() : "");
        } else if (ProviderType.FIELD_VALUE == type) {
            xmlData.setAttributeValue(FIELD_TAG, valueProvider.getFieldId());
        } else if (ProviderType.FORMATTED_VALUE == type) {
            xmlData.setAttributeValue(FORMATTED_TEXT_TAG, valueProvider.getTextFormat());
        } else if (ProviderType.PASSWORD_TEXT == type) {
            // The password is stored in encrypted form; any exception from encryption becomes an
            // IllegalArgumentException, and writing stops.
            try {
                xmlData.setAttributeValue(PASSWORD_TAG, CryptUtilities.encryptString(valueProvider.getPassword()));
            } catch (Exception e) {
                throw new IllegalArgumentException("Password cannot be encrypted", e);
            }
        } else if (ProviderType.VALUE_BY_EXPR == type) {
            xmlData.setAttributeValue(EXPRESSION_TAG, valueProvider.getExpression());
        } else if (ProviderType.VALUE_BY_PROVIDER == type) {
            xmlData.setAttributeValue(VALUE_PROVIDER_CLASS_TAG, valueProvider.getFieldValueProviderClassName());
            Object param = valueProvider.getFieldValueProviderParam();
            if (param != null) {                    
                xmlData.setAttributeValue(PARAM_TAG, param.toString());
            }
            // For providers, a non-null AdvancedParams block is always copied, even when it is
            // empty.
            XMLData advParams = valueProvider.getFieldValueProviderAdvancedParam();
            if (advParams != null) {
                XMLData advParamsXML = new XMLData(xmlData.createNewElement(ADVANCED_PARAMS_ELEMENT));
                advParamsXML.copyData(advParams);
                xmlData.addData(advParamsXML);
            }
        }
    }

	/**
	 * Turns the child nodes of one element into a list of top-level rules. Consecutive action
	 * elements and comments pile up in a pending list, which is flushed into one DefaulterRule
	 * built without a condition each time a Rule element or the end is reached. For example,
	 * children set, check, Rule, Else-Rule, clear give three rules: one holding set and check, the
	 * Rule with the Else-Rule chained to it, and one holding clear. A null element gives an empty
	 * array.
	 */
	protected IDefaulterRule[] extractRules(String resource, XMLData xmlData) throws DefaulterException {
        List<AbstractDefaulterRule> rules = new ArrayList<AbstractDefaulterRule>();

        if (xmlData != null) {
            List<IDefaulterAction> actions = new ArrayList<IDefaulterAction>();
            AbstractDefaulterRule previousRule = null;

            // Children are visited in document order, which fixes both the order of the rules and
            // the order of actions inside each grouped rule.
            Node[] nodes = xmlData.getChildNodesArray();
            for (Node node : nodes) {
                // Only elements and comment nodes are handled; other child nodes such as text are
                // ignored.
                if (node instanceof Element) {
                    XMLData nodeData = xmlData.getDocumentPart((Element)node);
                    if (RULE_ELEMENT.equals(nodeData.getName())) {
                        // Pending actions are closed into their own rule before the Rule element,
                        // so actions keep their position relative to conditional rules.
                        if (actions.size() > 0) {
                            IDefaulterAction[] rulesActions = new IDefaulterAction[actions.size()];
                            actions.toArray(rulesActions);
                            rules.add(new DefaulterRule(rulesActions, null));
                            actions.clear();
                        }

                        // The new rule becomes the one that a following Else-Rule attaches to.
                        AbstractDefaulterRule rule = previousRule = extractRule(resource, nodeData);
                        rules.add(rule);
                    } else if (ELSE_RULE_ELEMENT.equals(nodeData.getName())) {
                        // An Else-Rule is valid only directly after a Rule or Else-Rule; an action
                        // element in between resets previousRule and makes this throw.
                        if (previousRule == null) {
                            throw DefaulterException.createConfigurationError(null, "Encountered Else-Rule w/o previous Rule");
                        }
                        // An else branch of a rule whose condition is null could never run, so it
                        // is rejected as a configuration error.
                        if (previousRule instanceof DefaulterRule && ((DefaulterRule)previousRule).getCondition() == null) {
                            throw DefaulterException.createConfigurationError(null, "Encountered Else-Rule after unconditional Rule");
                        }
                        // The else rule is chained onto the previous rule and not added to the
                        // list; a further Else-Rule then attaches to this one.
                        AbstractDefaulterRule rule = extractRule(resource, nodeData);
                        ((DefaulterRule)previousRule).setElseRule(rule);
                        previousRule = rule;
                    } else {
                        // An action element ends any else chain, so an Else-Rule cannot follow it.
                        previousRule = null;

    					// The element's tag name is the action type, matching the element name
    					// that actionToXMLData writes.
    					String actionType = nodeData.getDocumentRoot().getNodeName();
    					// A Field element names its target in the name attribute, and every other
    					// action uses field; the value is trimmed, and a missing one stays null.
    					String field = nodeData.getAttributeStringValue(
    							FIELD_ELEMENT.equals(actionType) ? NAME_TAG : FIELD_TAG, null);
    					if (field != null) {
    						field = field.trim();
    					}
    					// An element with an unknown tag makes extractAction return null, and this
    					// is reported as an unknown action type.
    					IDefaulterAction action = extractAction(nodeData, actionType, field);
    					if (action == null) {
    						throw DefaulterException.createUnknownActionTypeError(actionType);
    					}

                        actions.add(action);
                    }
                } else if (node.getNodeType() == Node.COMMENT_NODE) {
                    // XML comments are kept as DefaulterComment actions so they can be written
                    // back in place; unlike elements, they do not reset previousRule.
                    String value = node.getNodeValue();
                    if (value != null) {
                        actions.add(new DefaulterComment(value));
                    }
			    }
            }
            // Actions after the last Rule element, or all the children when there are no Rule
            // elements, are grouped into a final rule built without a condition.
            if (actions.size() > 0) {
                IDefaulterAction[] rulesActions = new IDefaulterAction[actions.size()];
                actions.toArray(rulesActions);
                rules.add(new DefaulterRule(rulesActions, null));
                actions.clear();
            }
        }

		// Only the rules in the returned list get the resource here; chained else rules get it
		// inside their own extractRule call, because that parses their children with the same
		// resource.
		if (resource != null) {
            for (AbstractDefaulterRule rule : rules) {
                rule.setResource(resource);
            }
		}
	
		IDefaulterRule[] rulesArray = new IDefaulterRule[rules.size()];
        rules.toArray(rulesArray);
        return rulesArray;
	}

	/**
	 * Builds one rule from a Rule or Else-Rule element. Its children are parsed with extractRules,
	 * its condition comes from its own attributes, and its comment and debug mode are read from
	 * its attributes. A null element gives null.
	 */
	protected AbstractDefaulterRule extractRule(String resource, XMLData xmlData) throws DefaulterException {
		AbstractDefaulterRule rule = null;

		if (xmlData != null) {
			// Nested content is parsed first with the same resource, so errors in children come up
			// before the rule itself is built.
			IDefaulterRule[] subRules = extractRules(resource, xmlData);
			IDefaulterAction[] actions = null;
			// When the children parse to a single rule without a condition, that rule's actions
			// and sub-rules are taken over directly instead of nesting it. For example, Rule
			// field="a" value="1" containing one set element gives a rule with the set action and
			// no extra level. Any mix that yields two or more rules keeps them all as nested
			// rules, with a null action array.
			if (subRules.length == 1 && subRules[0] instanceof DefaulterRule) {
				if (((DefaulterRule)subRules[0]).getCondition() == null) {
					actions = ((DefaulterRule)subRules[0]).getActions();
					subRules = ((DefaulterRule)subRules[0]).getRules();
				}
			}
			// The condition is null when the element has none of the condition attributes, which
			// makes this rule unconditional.
			rule = new DefaulterRule(extractCondition(xmlData),
                actions, xmlData.getAttributeStringValue(COMMENT_TAG, null));
			if (xmlData.isAttributeSet(DEBUG_TAG)) {
				rule.setDebugMode(DebugMode.valueOfXml(xmlData.getAttributeStringValue(DEBUG_TAG)));
			}
			// The null check covers a getRules call above that returns null.
			for (int i = 0; subRules != null && i < subRules.length; i++) {
				rule.addRule(subRules[i]);
			}
		}

        return rule;
	}

	/**
	 * Builds a rule condition from attributes, testing them in the order matchPattern, expression,
	 * value or values, expressionImplClass, method, and using the first one present. When none is
	 * present it returns null, and the caller treats that as no condition.
	 */
	protected static IDefaulterRuleCondition extractCondition(XMLData xmlData) throws DefaulterException {
		AbstractDefaulterRuleCondition condition = null;
		// The invert flag is read once and passed to whichever condition is built; it defaults to
		// false.
		boolean invert = xmlData.getAttributeBooleanValue(INVERT_TAG, false);
		
		// matchPattern takes priority, so an element that also has value or expression attributes
		// becomes a regular-expression condition.
		if (xmlData.isAttributeDefined(MATCH_PATTERN_TAG)) {
			boolean formatBeforeEvaluation = false;
			if (xmlData.isAttributeDefined(FORMAT_BEFORE_EVALUATION_TAG)) {
				formatBeforeEvaluation = xmlData.getAttributeBooleanValue(FORMAT_BEFORE_EVALUATION_TAG, false);
			}
			condition = new DefaulterRuleRegularExpressionCondition(
			      xmlData.getAttributeStringValue(MATCH_PATTERN_TAG, null),
                  xmlData.getAttributeStringValue(FIELD_TAG, null), invert, formatBeforeEvaluation);
		} else if (xmlData.isAttributeDefined(EXPRESSION_TAG)) {
			condition = new DefaulterRuleExpressionCondition(
			      xmlData.getAttributeStringValue(EXPRESSION_TAG, null), invert);
		} else if (xmlData.isAttributeDefined(VALUE_TAG) || xmlData.isAttributeDefined(VALUES_TAG)) {
			String field = xmlData.getAttributeStringValue(FIELD_TAG, null);
			// Value-based conditions need a field attribute; without one a field-name-is-empty
			// error is thrown.
			if (field == null) {
				throw DefaulterException.createFieldNameIsEmptyError();
			}
			// When both value and values are present, the single value wins.
			if (xmlData.isAttributeDefined(VALUE_TAG)) {
				condition = new DefaulterRuleValueCondition(field,
				    xmlData.getAttributeStringValue(VALUE_TAG, null), invert);
			} else {
			    String values = xmlData.getAttributeStringValue(VALUES_TAG, null);  
			    // For example, values="x|y" becomes the tokens x and y, and the condition matches
			    // either of them.
			    String[] valuesTokens = UtilityFunctions.getTokens(values, TOKENS_SEPARATOR);
                condition = new DefaulterRuleValuesCondition(field, valuesTokens, invert);
			}
		} else if (xmlData.isAttributeDefined(EXPRESSION_CLASS_TAG)) {
			// A missing param attribute is passed as null; the whole element is also handed to the
			// class condition.
			String param = xmlData.getAttributeStringValue(PARAM_TAG, null);
			condition = new DefaulterRuleExpressionClassCondition(
		          xmlData.getAttributeStringValue(EXPRESSION_CLASS_TAG, null), param, invert, xmlData);
		} else if (xmlData.isAttributeDefined(METHOD_TAG)) {
			// Method conditions get only the method name and the optional param string.
			String param = xmlData.getAttributeStringValue(PARAM_TAG, null);
			condition = new DefaulterRuleMethodCondition(
		          xmlData.getAttributeStringValue(METHOD_TAG, null), param, invert);
		}

		return condition;
	}

	/**
	 * Builds one action from its element, choosing a constructor by action type and reading only
	 * the attributes that type uses. It returns null for an unrecognised type, and for a list
	 * element that has no action attribute, and extractRules turns that null into an error. The
	 * debug attribute is applied last, and only to actions derived from AbstractDefaulterAction.
	 */
	protected IDefaulterAction extractAction(XMLData xmlData, String actionType, String field) throws DefaulterException {
		IDefaulterAction action = null;

		// override attribute
        boolean override = xmlData.getAttributeBooleanValue(OVERRIDE, getDefaultOverrideValue());

        // The comment attribute is read once and passed to every constructor below.
        String comment = xmlData.getAttributeStringValue(COMMENT_TAG, null);

		// Error, warning and break default to null, false and false when their attributes are
		// missing.
		if (DefaulterErrorAction.ACTION_TYPE.equals(actionType)) {
			action = new DefaulterErrorAction(
					xmlData.getAttributeStringValue(ERROR_MESSAGE_TAG, null),
					xmlData.getAttributeBooleanValue(WARNING_TAG, false),
					xmlData.getAttributeBooleanValue(BREAK_TAG, false),
                    comment);
        } else if (DefaulterBreakAction.ACTION_TYPE.equals(actionType)) {
			// A break action carries its own condition, read from the same attributes that a rule
			// uses; if none is present the condition is null.
			action = new DefaulterBreakAction(extractCondition(xmlData),
			        xmlData.getAttributeStringValue(ERROR_MESSAGE_TAG, null),
			        xmlData.getAttributeBooleanValue(WARNING_TAG, false),
					xmlData.getAttributeStringValue(LOGGER_TAG, null),
					xmlData.getAttributeStringValue(MESSAGE_TAG, null),
                    comment);
        } else if (DefaulterSwitchAction.ACTION_TYPE.equals(actionType)) {
            // allowField is true here, so a switch can be driven by a field's value; a switch
            // element with none of the provider attributes gets a null provider.
            DefaulterValueProvider vp = extractValueProvider(xmlData, true);
            DefaulterSwitchAction swAction = new DefaulterSwitchAction(vp, comment);
            // Case children are read in document order; each one adds its rules to the switch
            // under its keys.
            ISizedIterator iterator = xmlData.getDocumentPartsByTagName(CASE_ELEMENT, false);
            Set<String> keys = new HashSet<String>();
            while (iterator.hasNext()) {
                XMLData caseData = (XMLData)iterator.next();
                // values is split into tokens, value becomes a single key whose default is empty,
                // and a Case with neither becomes the default case, marked by a null key array.
                String[] values = caseData.isAttributeDefined(VALUES_TAG) ?
                    UtilityFunctions.getTokens(caseData.getAttributeStringValue(VALUES_TAG), TOKENS_SEPARATOR, false, false) : 
                    caseData.isAttributeDefined(VALUE_TAG) ?
                        new String[] { caseData.getAttributeStringValue(VALUE_TAG, "") } : null;
                // The default case is stored as a null key, so a second Case with no key makes add
                // return false, which is reported as a duplicate.
                if (values == null) {
                    if (!keys.add(null)) {
                        throw DefaulterException.createConfigurationError(null, 
                            "Duplicated default '" + CASE_ELEMENT + "' for '" + DefaulterSwitchAction.ACTION_TYPE + "'");
                    }
                } else {
                    // Keys must be unique across all cases; for example, Case values="a|b"
                    // followed by Case value="b" throws on the second b.
                    for (String key : values) {
                        if (!keys.add(key)) {
                            throw DefaulterException.createConfigurationError(null, 
                                "Duplicated '" + key + "' key in '" + CASE_ELEMENT + "' for '" + DefaulterSwitchAction.ACTION_TYPE + "'");
                        }
                    }
                }
                // Case content is parsed as a full container through convertFromXMLData with a
                // null resource, so case rules get no resource.
                swAction.setRules(values, convertFromXMLData(null, caseData));
            }
            action = swAction;
        } else if (DefaulterCustomAction.ACTION_TYPE.equals(actionType)) {
            String className = xmlData.getAttributeStringValue(ACTION_CLASS_TAG, null);
            String param = xmlData.getAttributeStringValue(PARAM_TAG, null);
            // The AdvancedParams child is passed as found; when it is missing, whatever
            // getDocumentPart returns is passed on.
            XMLData advParams = xmlData.getDocumentPart(ADVANCED_PARAMS_ELEMENT, false);
            action = new DefaulterCustomAction(className, param, advParams, comment);
        } else if (DefaulterSetValueAction.ACTION_TYPE.equals(actionType) || FIELD_ELEMENT.equals(actionType)) {
            // Set and Field elements both make a set action; undefined-only is the inverse of
            // override, which is false by default, so by default a set fills only undefined
            // fields.
            action = new DefaulterSetValueAction(field, extractValueProvider(xmlData, false), !override, comment);
		} else if (DefaulterCheckValueAction.ACTION_TYPE.equals(actionType)) {
			String error = xmlData.getAttributeStringValue(ERROR_MESSAGE_TAG, null);
			boolean invert = xmlData.getAttributeBooleanValue(INVERT_TAG, false);
			boolean warning = xmlData.getAttributeBooleanValue(WARNING_TAG, false);
			boolean breaking = xmlData.getAttributeBooleanValue(BREAK_TAG, false);
			
			// Check actions choose their mode by attribute precedence: type, value,
			// valueProviderImplClass, values, validValuesProviderImplClass; with none of these,
			// the plain check is built.
			if (xmlData.isAttributeDefined(TYPE_TAG)) {
				String type = xmlData.getAttributeStringValue(TYPE_TAG, null);
				// The type name is converted to a native type code; only types that can have a
				// numeric representation are accepted, and any other type raises a
				// type-not-supported error.
				int nativeType = Value.convertType(type);
				if (Value.canHaveNumericRepresentation(nativeType)) {
					action = DefaulterCheckValueAction.createCheckTypeAction(field, nativeType,
                        error, invert, warning, breaking, comment);
				} else {
					throw DefaulterException.createTypeIsNotSupportedError(type);
				}
			} else if (xmlData.isAttributeDefined(VALUE_TAG)) {
				action = DefaulterCheckValueAction.createCheckValueAction(field,
				    xmlData.getAttributeStringValue(VALUE_TAG, null), error, invert, warning, breaking,
                    comment);
			} else if (xmlData.isAttributeDefined(VALUE_PROVIDER_CLASS_TAG)) {
				String className = xmlData.getAttributeStringValue(VALUE_PROVIDER_CLASS_TAG, null);
				String param = xmlData.getAttributeStringValue(PARAM_TAG, null);
                XMLData advParams = xmlData.getDocumentPart(ADVANCED_PARAMS_ELEMENT, false);
                action = DefaulterCheckValueAction.createCheckValueByProviderAction(field, className,
                    param, advParams, error, invert, warning, breaking, comment);
			} else if (xmlData.isAttributeDefined(VALUES_TAG)) {
                String values = xmlData.getAttributeStringValue(VALUES_TAG, null);  
                String[] valuesTokens = UtilityFunctions.getTokens(values, TOKENS_SEPARATOR);
                action = DefaulterCheckValueAction.createCheckValuesAction(field, valuesTokens,
                    error, invert, warning, breaking, comment);
			} else if (xmlData.isAttributeDefined(VALUES_PROVIDER_CLASS_TAG)) {
				String className = xmlData.getAttributeStringValue(VALUES_PROVIDER_CLASS_TAG, null);
				String param = xmlData.getAttributeStringValue(PARAM_TAG, null);
                XMLData advParams = xmlData.getDocumentPart(ADVANCED_PARAMS_ELEMENT, false);
                action = DefaulterCheckValueAction.createCheckValuesByProviderAction(field, className,
                    param, advParams, error, invert, warning, breaking, comment);
			} else {
				// With none of the mode attributes, the check is built from the field, error and
				// flags alone.
				action = DefaulterCheckValueAction.createCheckValueAction(field,
                    error, invert, warning, breaking, comment);
			}
		} else if (DefaulterClearValueAction.ACTION_TYPE.equals(actionType)) {
			action = new DefaulterClearValueAction(field, comment);
		} else if (DefaulterCopyValueAction.ACTION_TYPE.equals(actionType)) {
            // The source field is required and trimmed; an empty or whitespace-only from attribute
            // raises a field-name-is-empty error.
            String fromField = xmlData.getAttributeStringValue(FROM_TAG, "");
            fromField = fromField.trim();
            if (fromField.length() == 0) {
                throw DefaulterException.createFieldNameIsEmptyError();
            }
            action = new DefaulterCopyValueAction(fromField, field, !override, comment);
		} else if (DefaulterIncludeAction.ACTION_TYPE.equals(actionType)) {
			// Both the resource name and the template id are trimmed and must be non-empty; the
			// missing-attribute error names whichever attribute is absent.
			String resourceName = xmlData.getAttributeStringValue(RESOURCE_TAG, "");
			resourceName = resourceName.trim();
			if (resourceName.length() == 0) {
				throw DefaulterException.createMissingXMLAttributeError(RESOURCE_TAG);
			}
			String templateId = xmlData.getAttributeStringValue(TEMPLATE_TAG, "");
			templateId = templateId.trim();
			if (templateId.length() == 0) {
				throw DefaulterException.createMissingXMLAttributeError(TEMPLATE_TAG);
			}
			// Both include flags default to true, which is why actionToXMLData writes them only
			// when false.
			boolean showErrorIfMissing = xmlData.getAttributeBooleanValue(SHOW_ERROR_IF_TEMPLATE_IS_MISSING_TAG, true);
			boolean cacheLoadedTemplate = xmlData.getAttributeBooleanValue(CACHE_LOADED_TEMPLATE_TAG, true);
			action = new DefaulterIncludeAction(resourceName, templateId, 
			    showErrorIfMissing, cacheLoadedTemplate, comment);
        } else if (DefaulterLogAction.ACTION_TYPE.equals(actionType)) {
            String loggerName = xmlData.getAttributeStringValue(LOGGER_TAG, null);
            // The message is trimmed and required; a whitespace-only message counts as missing.
            String message = xmlData.getAttributeStringValue(MESSAGE_TAG, "");
            message = message.trim();
            if (message.length() == 0) {
                throw DefaulterException.createMissingXMLAttributeError(MESSAGE_TAG);
            }
            action = new DefaulterLogAction(loggerName, message, comment);
        } else if (DefaulterListAction.ACTION_TYPE.equals(actionType) && xmlData.isAttributeDefined(ACTION_TAG)) {
            // This branch is reached only when the action attribute is present; a list element
            // without it makes the method return null.
            String operation = xmlData.getAttributeStringValue(ACTION_TAG);
            if ("sort".equals(operation)) {
                String sortProperty = null;
                // The direction defaults to asc and is lowercased, so Desc and DESC are both
                // accepted.
                String sortDirection = xmlData.getAttributeStringValue(SORT_DIRECTION_TAG, "asc").toLowerCase();
                // A direction starting with shuf needs no sort property and leaves it null; asc or
                // desc prefixes read the property, and any other direction raises a
                // missing-attribute error naming sortDirection.
                if (!sortDirection.startsWith("shuf")) {
                    if (sortDirection.startsWith("asc") || sortDirection.startsWith("desc")) {
                        sortProperty = xmlData.getAttributeStringValue(SORT_PROPERTY_TAG);
                    } else {
                        throw DefaulterException.createMissingXMLAttributeError(SORT_DIRECTION_TAG);
                    }
                }
                action = DefaulterListAction.createSortListAction(sortProperty, sortDirection, comment);
            } else if ("custom".equals(operation)) {
                // A custom list operation needs only the implementing class name and an optional
                // parameter.
                String customClass = xmlData.getAttributeStringValue(ACTION_CLASS_TAG);
                String parameter = xmlData.getAttributeStringValue(PARAM_TAG, null);
                action = DefaulterListAction.createCustomListAction(customClass, parameter, comment);
            } else {
                String criteria = xmlData.getAttributeStringValue(SELECTION_CRITERIA_TAG, null);
                String method = xmlData.getAttributeStringValue(METHOD_TAG, null);
                // Other list operations need a non-empty criteria or method; for example, an
                // operation with neither, or with both empty, raises a configuration error.
                if (((criteria == null) || criteria.isEmpty()) && ((method == null) || method.isEmpty())) {
                    throw DefaulterException.createConfigurationError(null,
                        "Either criteria or method has to be specified for list operation: " + operation);
                }
                action = DefaulterListAction.createListAction(operation, criteria, method,
                    xmlData.getAttributeStringValue(PARAM_TAG, null),
                    xmlData.getAttributeBooleanValue(APPLY_IF_CLEARS_RESULT_TAG, false), comment);
            }
		}
		
		// Debug mode is applied after the action is built, and only to AbstractDefaulterAction
		// subclasses; for other action types the attribute is ignored.
		if (action != null && xmlData.isAttributeSet(DEBUG_TAG) && action instanceof AbstractDefaulterAction) {
			DebugMode debugMode = DebugMode.valueOfXml(xmlData.getAttributeStringValue(DEBUG_TAG));
			((AbstractDefaulterAction)action).setDebugMode(debugMode);
        }

		return action;
	}

    /**
     * Builds a value provider from the first attribute present in the order value, formattedText,
     * password, valueProviderImplClass, expression, then field when allowField is true. It returns
     * null when none is present. For example, an element with both value and expression gets a
     * fixed-value provider.
     */
    protected static DefaulterValueProvider extractValueProvider(XMLData xmlData, boolean allowField)
        throws DefaulterException
    {
        DefaulterValueProvider valueProvider = null;
        if (xmlData.isAttributeDefined(VALUE_TAG)) {
            valueProvider = DefaulterValueProvider.createValueProvider(xmlData.getAttributeStringValue(VALUE_TAG, null));
        } else if (xmlData.isAttributeDefined(FORMATTED_TEXT_TAG)) {
            valueProvider = DefaulterValueProvider.createFormattedValueProvider(xmlData.getAttributeStringValue(FORMATTED_TEXT_TAG, null));
        } else if (xmlData.isAttributeDefined(PASSWORD_TAG)) {
            String encPassword = xmlData.getAttributeStringValue(PASSWORD_TAG, null);
            String decPassword;
            try {
                // The stored password is decrypted; if decryption throws, the attribute text is
                // used unchanged as the password.
                decPassword = CryptUtilities.decryptString(encPassword);
            } catch (Exception e) {
                decPassword = encPassword;
            }
            valueProvider = DefaulterValueProvider.createPasswordTextProvider(decPassword);
        } else if (xmlData.isAttributeDefined(VALUE_PROVIDER_CLASS_TAG)) {
        	String className = xmlData.getAttributeStringValue(VALUE_PROVIDER_CLASS_TAG, null);
        	String param = xmlData.getAttributeStringValue(PARAM_TAG, null);
            XMLData advParams = xmlData.getDocumentPart(ADVANCED_PARAMS_ELEMENT, false);
            valueProvider = DefaulterValueProvider.createExternalValueProvider(className, param, advParams);
        } else if (xmlData.isAttributeDefined(EXPRESSION_TAG)) {
        	String expression = xmlData.getAttributeStringValue(EXPRESSION_TAG, null);
            valueProvider = DefaulterValueProvider.createCalculatedValueProvider(expression);
        } else if (allowField && xmlData.isAttributeDefined(FIELD_TAG)) {
            // The field attribute counts as a provider only when the caller allows it, because on
            // set actions it names the target field instead.
            valueProvider = DefaulterValueProvider.createFieldValueProvider(xmlData.getAttributeStringValue(FIELD_TAG));
        }
        // The caller receives null when no provider attribute matched, and it is passed on as is
        // to the action constructor.
        return valueProvider;
    }

	/**
	 * Default for the override attribute when it is missing; returning false makes set and copy
	 * actions apply only to undefined fields unless the XML says otherwise, and a subclass can
	 * override this to change that default.
	 */
	protected boolean getDefaultOverrideValue() {
		return false;
	}
}
