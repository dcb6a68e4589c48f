/*
 * Builds a set of field-clearing rules for reports from an XML resource named by permission
 * parameters. It does this once and only when first needed, then hands out a clone of the rule
 * that applies to a given report manager, report, level and source or proxy mode.
 * ensureConfigurationLoaded guards the entry points: it validates required parameters through
 * checkParameters, then runs loadResources. loadResources resolves valid-value templates through
 * getValidValuesString and turns each named FieldProcessor element into a composite of clear
 * rules, keyed by a FieldProcessorAdaptabilityInfo whose isApplicableFor decides matching.
 * Subclasses change behaviour by overriding getRequiredParameterIds, getParameterValue and
 * getValidValuesString.
 */
package com.zalrizo.report.permissions.fieldprocessor;

import com.zalrizo.report.fields.processor.IRPTFieldProcessorRule;
import com.zalrizo.report.fields.processor.RPTClearFieldProcessorRule;
import com.zalrizo.report.fields.processor.RPTCompositeFieldProcessorRule;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IParameterContainer;
import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.dataloader.Tokenizer;
import com.zalrizo.util.map.OrderedMap;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;
import com.zalrizo.util.xml.XMLDataUtil;
import com.zalrizo.util.xml.XMLException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RPTFieldProcessorPermission extends BasePermission {
  private static final long serialVersionUID = 1L;

  /**
   * Name of the parameter
   */
  protected static final String FIELD_PROCESSOR_RESOURCE = "fieldProcessorResource";

  /**
   * Name of the parameter
   */
  protected static final String FIELD_PROCESSOR_LIST = "fieldProcessorList";

  /**
   * Name of the parameter
   */
  protected static final String VALID_VALUES_TEMPLATE_LIST = "validValuesTemplateList";

  private static final String FIELD_PROCESSOR_LIST_ELEMENT = "FieldProcessorList";
  private static final String FIELD_PROCESSOR_ELEMENT = "FieldProcessor";

  private static final String ATTRIBUTE_TEMPLATE_RESOURCE_ATTRIBUTE = "attributeTemplateResource";
  private static final String NAME_ATTRIBUTE = "name";
  private static final String META_DATA_ID_ATTRIBUTE = "metaDataId";
  private static final String LEVEL_ID_LIST_ATTRIBUTE = "levelIdList";

  private static final String REPORT_MANAGER_NAME_ATTRIBUTE = "reportManagerName";
  private static final String REPORTS_IN_SOURCE_ATTRIBUTE = "reportsWithFieldProcessorInSource";
  private static final String REPORTS_IN_PROXY_ATTRIBUTE = "reportsWithFieldProcessorInProxy";

  private static final String FIELD_CLEARING_RULE_ELEMENT = "FieldClearingRule";
  private static final String FIELD_TO_CHECK_ATTRIBUTE = "fieldToCheck";
  private static final String FIELDS_TO_CLEAR_ATTRIBUTE = "fieldsToClear";

  /**
   * Rules keyed by where they apply; lookups walk this map and take the first applicable key. Keys
   * do not override equals or hashCode, so each loaded processor gets its own entry.
   */
  protected Map<FieldProcessorAdaptabilityInfo, IRPTFieldProcessorRule> fieldProcessorRules_ = new OrderedMap<FieldProcessorAdaptabilityInfo, IRPTFieldProcessorRule>();

  /**
   * Values shared by every processor when set; stays null when the valid-value strings pair
   * one-to-one with two or more processors, each then using its own.
   */
  protected String[] validValues_ = null;

  /**
   * Set after any loading attempt that got past the parameter check, even one that failed, so
   * resources are read at most once per instance.
   */
  private boolean configLoaded;

  public RPTFieldProcessorPermission(String permissionProducer, String permissionId, IParameterContainer parameters) {
    super(permissionProducer, permissionId, parameters);
  }

  /**
   * Checks the parameters and loads the field processing rules once.
   */
  protected boolean ensureConfigurationLoaded() {
    // Invalid parameters return false without setting the flag, so the check and load are retried
    // on the next call.
    if (!configLoaded) {
      try {
        checkParameters();
      } catch (IllegalArgumentException e) {
        GlobalSystem.getLogFacility().warning().write("Permission '" + getPermissionId() + "' isn't initialized properly. " + e.getMessage() + ". Cannot instantiate any field processing rule");
        return false;
      }
      try {
        loadResources();
      } catch (Exception e) {
        // A failed load is only logged; rules added before the failure stay, and the flag below
        // still marks loading as done.
        GlobalSystem.getLogFacility().warning().write("Cannot load information for '" + getPermissionId() + "' permission. ", e);
      }

      configLoaded = true;
    }
    return true;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.zalrizo.security.permissions.BasePermission#toString()
   */
  @Override
  public String toString() {
    ensureConfigurationLoaded();
    // Shared values are printed if present; otherwise each rule key goes on its own line via
    // FieldProcessorAdaptabilityInfo.toString.
    if (validValues_ != null) {
      return UtilityFunctions.arrayToString(validValues_, ",");
    } else {
      StringBuffer sb = new StringBuffer();
      for (Object processorKey : fieldProcessorRules_.keySet()) {
        sb.append(processorKey).append("\n");
      }
      return sb.toString();
    }
  }

  /**
   * Returns the field processor rule for the specified report.
   */
  public IRPTFieldProcessorRule getFieldProcessorRule(String manager, String reportName, String levelId, boolean isSource) {
    IRPTFieldProcessorRule result = null;
    if (ensureConfigurationLoaded()) {
      // The loop condition stops at the first key whose isApplicableFor accepts the request, so
      // later keys are never consulted.
      for (Iterator it = fieldProcessorRules_.entrySet().iterator(); it.hasNext() && result == null; ) {
        Map.Entry entry = (Map.Entry) it.next();
        if (((FieldProcessorAdaptabilityInfo) entry.getKey()).isApplicableFor(manager, reportName, levelId, isSource)) {
          result = (IRPTFieldProcessorRule) entry.getValue();
        }
      }
      // Callers get a clone, not the stored rule; null means invalid parameters or no applicable
      // key.
      if (result != null) {
        result = (IRPTFieldProcessorRule) result.clone();
      }
    }
    return result;
  }

  /**
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() {
    // Loads rules first so the copy includes them.
    ensureConfigurationLoaded();
    RPTFieldProcessorPermission result = (RPTFieldProcessorPermission) super.clone();
    if (fieldProcessorRules_ != null) {
      // Capacity is 1.5 times the rule count, e.g. 4 rules give 6. Keys are shared with this
      // instance; only the rule values are cloned.
      result.fieldProcessorRules_ = new OrderedMap<FieldProcessorAdaptabilityInfo, IRPTFieldProcessorRule>((int) (fieldProcessorRules_.size() * 1.5));
      for (Iterator it = fieldProcessorRules_.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = (Map.Entry) it.next();
        ((Map) result.fieldProcessorRules_).put(entry.getKey(), (IRPTFieldProcessorRule) ((IRPTFieldProcessorRule) entry.getValue()).clone());
      }
    }
    return result;
  }

  /**
   * @see com.zalrizo.security.permissions.BasePermission#merging(com.zalrizo.security.permissions.BasePermission)
   */
  @Override
  public void merging(BasePermission perm) {
    // Other permissions are never combined into this one; the call only logs an error.
    GlobalSystem.getLogFacility().error().write("Merging isn't supported for " + this.getClass().getName());
  }

  /**
   * @throws com.zalrizo.util.BadResourceException
   */
  protected void loadResources() throws BadResourceException, XMLBadDataException, XMLException {
    String resourceName = (String) getParameterValue(FIELD_PROCESSOR_RESOURCE);
    // A list such as 'a,b' names two FieldProcessor elements to look up.
    String[] processorNames = UtilityFunctions.getTokens((String) getParameterValue(FIELD_PROCESSOR_LIST), ",");
    XMLData document = XMLDataUtil.createXmlDataFromResource(resourceName);
    XMLData processorListXml = document.getDocumentPart(FIELD_PROCESSOR_LIST_ELEMENT);
    if (processorListXml != null) {
      String atrTemplates = (String) getParameterValue(VALID_VALUES_TEMPLATE_LIST);
      String attributeTemplateResource = processorListXml.getAttributeStringValue(ATTRIBUTE_TEMPLATE_RESOURCE_ATTRIBUTE, "");
      // May hold fewer strings than template names, since unknown templates are skipped.
      String[] validValues = getValidValuesString(atrTemplates, attributeTemplateResource);
      if (validValues.length > 0) {
        // Differing counts pool every token into one de-duplicated set used by all processors:
        // names 'a,b' with the single string 'x,y' give both processors {x, y}.
        if (validValues.length != processorNames.length) {
          Set set = new HashSet();
          for (int i = 0; i < validValues.length; i++) {
            UtilityFunctions.addAll(set, Tokenizer.split(validValues[i], ","));
          }
          validValues_ = (String[]) set.toArray(new String[set.size()]);
        } else if (processorNames.length == 1) {
          validValues_ = Tokenizer.split(validValues[0], ",");
        }
        for (int i = 0; i < processorNames.length; i++) {
          XMLData processorXml = processorListXml.getDocumentPart(new XMLDataPathElement(FIELD_PROCESSOR_ELEMENT, NAME_ATTRIBUTE, processorNames[i]));
          if (processorXml != null) {
            FieldProcessorAdaptabilityInfo info;
            // validValues_ is null only when the counts match, so validValues[i] stays in range.
            String[] validV = validValues_ != null ? validValues_ : Tokenizer.split(validValues[i], ",");
            String metaDataId = processorXml.getAttributeStringValue(META_DATA_ID_ATTRIBUTE);
            IMetaData metaData = MetaDataRegistry.getInstance().getMetaData(metaDataId);
            // A processor whose metadata is not registered is skipped with a warning and gets no
            // rule.
            if (metaData != null) {
              IFieldsMetaData fmd = metaData.getFieldsMetaData();
              String managerName = processorXml.getAttributeStringValue(REPORT_MANAGER_NAME_ATTRIBUTE);
              String[] levelList = Tokenizer.split(processorXml.getAttributeStringValue(LEVEL_ID_LIST_ATTRIBUTE), ",");
              String[] inSourceReports = processorXml.getAttributeArrayValue(REPORTS_IN_SOURCE_ATTRIBUTE);
              String[] inProxyReports = processorXml.getAttributeArrayValue(REPORTS_IN_PROXY_ATTRIBUTE);
              info = new FieldProcessorAdaptabilityInfo(processorNames[i], validV, managerName, inProxyReports, inSourceReports, levelList);
              ISizedIterator fieldClearXmls = processorXml.getDocumentPartsByTagName(FIELD_CLEARING_RULE_ELEMENT);
              // One clear rule per FieldClearingRule child, each checking one field against the
              // processor's valid values; a processor with no such child still gets an empty
              // composite.
              IRPTFieldProcessorRule[] rules = new IRPTFieldProcessorRule[fieldClearXmls.size()];
              for (int j = 0; j < rules.length; j++) {
                XMLData fieldClearXml = (XMLData) fieldClearXmls.next();
                String fieldToCheck = fieldClearXml.getAttributeStringValue(FIELD_TO_CHECK_ATTRIBUTE);
                String[] fieldsToClear = fieldClearXml.getAttributeArrayValue(FIELDS_TO_CLEAR_ATTRIBUTE);
                rules[j] = new RPTClearFieldProcessorRule(fieldToCheck, validV, fieldsToClear, fmd);
              }
              fieldProcessorRules_.put(info, new RPTCompositeFieldProcessorRule(rules));
            } else {
              GlobalSystem.getLogFacility().warning().write(getPermissionId() + " permission: metadata '"
              + metaDataId + "' is not found");
            }
          } else {
            GlobalSystem.getLogFacility().warning().write(getPermissionId() + " permission: field processor '"
            + processorNames[i] + "' is not found");
          }
        }
      } else {
        GlobalSystem.getLogFacility().warning().write(getPermissionId() + " permission: any attribute valid attribute template was not found");
      }
    } else {
      // A resource without a FieldProcessorList element fails the whole load;
      // ensureConfigurationLoaded logs it.
      throw XMLException.createElementNotFound(FIELD_PROCESSOR_LIST_ELEMENT);
    }
  }

  /**
   * @param attrTemplate
   * @param attributeTemplateResource
   */
  protected String[] getValidValuesString(String attrTemplate, String attributeTemplateResource) throws BadResourceException, XMLBadDataException {
    // Template names arrive as a comma list, and each is looked up in the template map loaded from
    // the given resource.
    String[] tokens = UtilityFunctions.getTokens(attrTemplate, ",");
    Map validValuesTemplates = XMLDataUtil.loadAttributeTemplateList(attributeTemplateResource);
    List resultList = new ArrayList(tokens.length);
    for (int i = 0; i < tokens.length; i++) {
      String validValue = (String) validValuesTemplates.get(tokens[i]);
      // Unknown names are logged and dropped, so the result keeps the order of the names that
      // resolved.
      if (validValue != null) {
        resultList.add(validValue);
      } else {
        GlobalSystem.getLogFacility().warning().write(getPermissionId() + " permission:  value for attribute template '"
        + tokens[i] + "' is not found");
      }
    }
    return (String[]) resultList.toArray(new String[resultList.size()]);
  }

  /**
   * Checks that required permission parameters are not empty.
   */
  protected void checkParameters() {
    IParameterContainer parameters = getParameters();
    // A null or empty container fails at once; otherwise every required id is checked, so the
    // message names all blank ones together.
    if (parameters != null && parameters.getParameterCount() != 0) {
      String[] names = getRequiredParameterIds();
      List invalidParameterIds = null;
      for (int i = 0; i < names.length; i++) {
        String name = names[i];
        Object value = getParameterValue(name);
        // Blank means null or only whitespace after toString, e.g. '  '.
        if (value == null || value.toString().trim().length() == 0) {
          if (invalidParameterIds == null) {
            invalidParameterIds = new ArrayList();
          }
          invalidParameterIds.add(name);
        }
      }
      if (invalidParameterIds != null) {
        // For two ids this reads "Parameters [fieldProcessorResource, fieldProcessorList] cannot
        // be empty".
        throw new IllegalArgumentException("Parameter" + (invalidParameterIds.size() > 1 ? "s " : " ") + invalidParameterIds + " cannot be empty");
      }
    } else {
      throw new IllegalArgumentException("Permission parameters isn't found");
    }
  }

  /**
   * Returns the list of identifiers of required parameters. Subclasses can override this method to extend list of required parameters.
   */
  protected String[] getRequiredParameterIds() {
    // All three must be non-blank before any resource is read.
    return new String[] {FIELD_PROCESSOR_RESOURCE, FIELD_PROCESSOR_LIST, VALID_VALUES_TEMPLATE_LIST};
  }

  /**
   * @param parameterName
   */
  protected Object getParameterValue(String parameterName) {
    // loadResources and checkParameters both read through this, so an override changes where every
    // parameter comes from.
    return getParameters().getParameterValue(parameterName);
  }

  /**
   * Describes where one processor's rule applies: a manager name pattern, report patterns split by
   * source and proxy, and level id patterns. It also carries the processor name and valid values
   * for toString.
   */
  static class FieldProcessorAdaptabilityInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String containerType_;
    private String[] validValues_;
    private String managerName_;
    private String[] forProxyReports_;
    private String[] forSourceReports_;
    private String[] levelIds_;

    public FieldProcessorAdaptabilityInfo(String containerType, String[] validValues, String managerName, String[] forProxyReports, String[] forSourceReports, String[] levelIds) {
      containerType_ = containerType;
      validValues_ = validValues;
      managerName_ = managerName;
      forProxyReports_ = forProxyReports;
      forSourceReports_ = forSourceReports;
      levelIds_ = levelIds;
    }

    @Override
    public String toString() {
      return containerType_ + ": " + UtilityFunctions.arrayToString(validValues_, ",") + ";";
    }

    public boolean isApplicableFor(String managerName, String reportName, String levelId, boolean isSource) {
      boolean result = false;
      // Each test calls UtilityFunctions.isStringLike with the request value first and the stored
      // value as the pattern.
      if (UtilityFunctions.isStringLike(managerName, managerName_)) {
        // A source request needs the report in the source list. A proxy request needs it in the
        // proxy list and absent from the source list, so a report listed in both matches only
        // source requests. The level must then match one of the level patterns.
        if ((isSource && matchesAny(reportName, forSourceReports_) || (!isSource && !matchesAny(reportName, forSourceReports_) && matchesAny(reportName, forProxyReports_)))) {
          result = matchesAny(levelId, levelIds_);
        }
      }
      return result;
    }

    private boolean matchesAny(String levelId, String[] patterns) {
      boolean result = false;
      // Stops at the first match, and an empty pattern array gives false. The first argument is
      // used for report names as well as level ids.
      for (int i = 0; i < patterns.length && !result; i++) {
        result = UtilityFunctions.isStringLike(levelId, patterns[i]);
      }
      return result;
    }
  }
}
