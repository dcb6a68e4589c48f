package com.zalrizo.report.permissions.fieldprocessor;

import com.zalrizo.report.fields.processor.IRPTFieldProcessorRule;
import com.zalrizo.report.fields.processor.RPTClearFieldProcessorRule;
import com.zalrizo.report.fields.processor.RPTCompositeFieldProcessorRule;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IParameterContainer;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.dataloader.Tokenizer;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Contains field processor. Uses a single set of all valid values to process any field of any data type.
 * 
 */
public class RPTUniformFieldProcessorPermission extends RPTFieldProcessorPermission {
  private static final long serialVersionUID = 1L;

  /**
   * Name of the configuration file.
   */
  public static final String CFG_RESOURCE_NAME = "FieldProcessorPermission.cfg";

  /**
   * Name of the property that contains name of the resource containing field processors definition.
   */
  public static final String CFG_FIELD_PROCESSORS_RESOURCE_NAME = "fieldProcessorResource";

  /**
   * Property that contains comma separated list of field processors.
   */
  public static final String CFG_FIELD_PROCESSOR_LIST = "fieldProcessorList";

  /**
   * Property that contains all valid values field processor can process.
   */
  public static final String CFG_ALL_VALID_VALUES = "allValidValues";

  protected static final String VALID_VALUES = "validValues";

  private static String configProcessorResource;
  private static String configProcessorList;
  private static String[] configAllValidValues;

  static {
    loadConfig();
  }

  /**
   * @param permissionProducer
   * @param permissionId
   * @param parameters
   */
  public RPTUniformFieldProcessorPermission(String permissionProducer, String permissionId, IParameterContainer parameters) {
    super(permissionProducer, permissionId, parameters);
  }

  /**
   * @throws BadResourceException
   * @see com.zalrizo.report.permissions.fieldprocessor.RPTFieldProcessorPermission#loadResources()
   */
  @Override
  protected void loadResources() throws BadResourceException, XMLBadDataException, XMLException {
    // Reads the configuration file again on each resource load, so changes made to the file after
    // class loading are picked up.
    loadConfig();
    super.loadResources();
  }

  /**
   * Reads the field processor resource, list and all valid values from the configuration file.
   */
  protected static void loadConfig() {
    try {
      // A configuration error is only logged. The static fields then keep their previous values,
      // which are null if the load never succeeded.
      Configurator configurator = new Configurator(SecuritySystem.getSecurityHome() + "/" + CFG_RESOURCE_NAME);
      configProcessorResource = configurator.getPropertyStringValue(CFG_FIELD_PROCESSORS_RESOURCE_NAME);
      configProcessorList = configurator.getPropertyStringValue(CFG_FIELD_PROCESSOR_LIST);
      String[] tokens = Tokenizer.split(configurator.getPropertyStringValue(CFG_ALL_VALID_VALUES, ""), ",");
      // A set removes duplicate tokens. The order of the resulting array is unspecified.
      Set set = new HashSet((int) (tokens.length * 1.5));
      UtilityFunctions.addAll(set, tokens);
      configAllValidValues = (String[]) set.toArray(new String[set.size()]);
    } catch (BadConfigFileException e) {
      GlobalSystem.getLogFacility().error().write(e);
    }
  }

  /**
   * Returns all valid values returned by all field processing rules.
   * 
   */
  public static String[] getAllValidValues() {
    return configAllValidValues;
  }

  /**
   * @see com.zalrizo.security.permissions.BasePermission#merging(com.zalrizo.security.permissions.BasePermission)
   */
  @Override
  public void merging(BasePermission perm) {
    // Valid values from permissions of the same name are joined as a set union. The merged values
    // are then written back both into the parameters and into every loaded rule.
    if (equalsByName(perm)) {
      // This expects both permissions to have validValues_ set, since an array that is still null
      // fails here.
      String[] values = validValues_;
      String[] values2 = ((RPTUniformFieldProcessorPermission) perm).validValues_;
      Set set = new HashSet((int) ((values.length + values2.length) * 1.5));
      UtilityFunctions.addAll(set, values);
      UtilityFunctions.addAll(set, values2);
      validValues_ = (String[]) set.toArray(new String[set.size()]);
      getParameters().setParameterValue(VALID_VALUES, new RPTFieldProcessorValidValues(validValues_));
      for (Iterator it = fieldProcessorRules_.values().iterator(); it.hasNext(); ) {
        IRPTFieldProcessorRule rule = (IRPTFieldProcessorRule) it.next();
        applyValidValuesToRule(rule, validValues_);
      }
    }
  }

  /**
   * @param rule
   * @param validValues
   */
  protected void applyValidValuesToRule(IRPTFieldProcessorRule rule, String[] validValues) {
    // Walks composite rules recursively so that every nested clear rule gets the new values. Other
    // kinds of rule are left unchanged.
    if (rule instanceof RPTClearFieldProcessorRule) {
      ((RPTClearFieldProcessorRule) rule).setValidValues(validValues);
    } else if (rule instanceof RPTCompositeFieldProcessorRule) {
      RPTCompositeFieldProcessorRule compRule = (RPTCompositeFieldProcessorRule) rule;
      int rulesCount = compRule.getRulesCount();
      for (int i = 0; i < rulesCount; i++) {
        applyValidValuesToRule(compRule.getRuleAt(i), validValues);
      }
    }
  }

  @Override
  protected String[] getValidValuesString(String templateList, String templateResource) {
    // The template arguments are ignored. The one validValues parameter, in its string form, is
    // the single valid values string, so with one processor it becomes validValues_.
    return new String[] {getParameterValue(VALID_VALUES).toString()};
  }

  @Override
  protected String[] getRequiredParameterIds() {
    // The template list is not required here, because valid values come from the validValues
    // parameter.
    return new String[] {FIELD_PROCESSOR_RESOURCE, FIELD_PROCESSOR_LIST};
  }

  /**
   * Resource and list parameters come from the configuration file; others from the permission parameters.
   */
  @Override
  public Object getParameterValue(String parameterName) {
    Object result;
    // The comparison is by reference. It works for callers that pass these constants, and any
    // other string with equal text falls through to the permission parameters.
    if (parameterName == FIELD_PROCESSOR_RESOURCE) {
      result = configProcessorResource;
    } else if (parameterName == FIELD_PROCESSOR_LIST) {
      result = configProcessorList;
    } else {
      result = getParameters().getParameterValue(parameterName);
    }
    return result;
  }
}
