/*
 * Implements a defaulter custom action that reorders the subgroups of one repeating group, applies
 * defaulting rules to them, or does both. initialize parses the group name with an optional index,
 * the sortBy attribute and the rule set, and builds a comparator and a defaulter only when each is
 * needed. perform sorts the subgroups by removing them and adding them back in comparator order.
 * It then runs the defaulter over one subgroup or over each of them through a helper that sends
 * every field read and write either to the subgroup or to the enclosing group. Subgroup metadata
 * comes from an enclosing helper of the same kind when actions are nested; otherwise it is looked
 * up by protocol version and message type and cached.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTRepeatingFieldGroup;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFieldGroupMetaData;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedMessageMetaData;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedProtocolVersion;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedProtocolVersionRegistry;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.Defaulter;
import com.zalrizo.util.defaulting.DefaulterCompositeException;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.DefaulterValidationException;
import com.zalrizo.util.defaulting.IDefaulter;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.IDescriptiveCustomAction;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;
import com.zalrizo.util.defaulting.xml.XMLDefaulterRulesContainerConverter;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Custom action for sorting and/or defaulting subgroups inside a repeating group.
 * Parameters:
 * repGroupName - name of repeating group field like 'NoAllocs'
 * <p/>
 * Defaulting can be done for only one specified group index:
 * repGroupName::index - name of repeating group field and 0-based subgroup index separated with double colons
 * <p/>
 * sortBy - comma separated list of sorting fields, each optionally followed by '::' and sort direction.
 * For example: sortBy = TotNoStrikes,Side::Asc
 * Defaulter rules come from the Defaults section, or from the element itself if there is none.
 */

public class ELTProcessSubgroupsCustomAction implements IDescriptiveCustomAction {

  /**
   * Separates both the group index in the parameter and the direction in each sortBy entry.
   */
  private static final String delimiter = "::";

  private static final String sortByAttribute = "sortBy";

  private static class SortingMode {
    int tag_;
    boolean ascending_;

    SortingMode(int tag, boolean ascending) {
      tag_ = tag;
      ascending_ = ascending;
    }
  }

  /**
   * Compares field by field in sortBy order; the first non-zero result decides and is negated for
   * descending fields, and 0 is returned only when every field is equal. Example: with
   * TotNoStrikes,Side::Desc, two subgroups with the same TotNoStrikes are ordered by Side in
   * reverse.
   */
  private static class SubgroupsComparator implements Comparator<ELTFieldGroup> {

    private SortingMode[] sortingModes;

    SubgroupsComparator(SortingMode[] sortingModes) {
      this.sortingModes = sortingModes;
    }

    @Override
    public int compare(ELTFieldGroup o1, ELTFieldGroup o2) {
      int res = 0;
      for (int i = 0; i < sortingModes.length; i++) {
        res = o1.getFieldValue(sortingModes[i].tag_).compareTo(o2.getFieldValue(sortingModes[i].tag_));
        if (res == 0) {
          continue;
        }
        if (!sortingModes[i].ascending_) {
          res *= -1;
        }
        break;
      }
      return res;
    }

    /**
     * Equality is identity, so two comparators built from the same sortBy are not equal.
     */
    @Override
    public boolean equals(Object obj) {
      return obj == this;
    }
  }

  /**
   * -1 means not yet set; a groupIndex of -1 after initialize means every subgroup is defaulted.
   */
  private int groupTag = -1;
  private int groupIndex = -1;
  /**
   * These stay null when no rules are configured, and perform checks for null before using them.
   */
  private SubgroupActionDefaulterHelper subgroupHelper;
  private IDefaulter defaulter;
  private HashMap<String, HashMap<String, ELTIndexedFieldGroupMetaData>> metadataCache;
  private SubgroupsComparator subgroupComparator;

  public ELTProcessSubgroupsCustomAction() {
  }

  public Object getActionType() {
    return "ProcessSubgroupsCustomAction";
  }

  @SuppressWarnings({"ONLY_WRITE_REFERENCE"})
  public void initialize(Object params, XMLData data) {
    if (params == null) {
      throw new IllegalArgumentException("Group field is not specified.");
    }
    // Example: "NoAllocs::2" gives group NoAllocs and index 2, and a value with two delimiters
    // gives three tokens and is rejected. A non-numeric index fails in parseInt with
    // NumberFormatException.
    String[] fullTokens = UtilityFunctions.getTokensWithFullDelimeter(params.toString(), delimiter);
    String group = null;
    if (fullTokens.length == 1) {
      group = fullTokens[0];
    } else if (fullTokens.length == 2) {
      group = fullTokens[0];
      groupIndex = Integer.parseInt(fullTokens[1]);
      if (groupIndex < 0) {
        throw new IllegalArgumentException("Group index can not be negative");
      }
    } else {
      throw new IllegalArgumentException("Invalid param sysntax: " + params + "should be 'group name'[::'group index']");
    }

    // The named field must resolve to metadata of the repeating group counter type, whose tag is
    // kept.
    AbstractFieldMetaData metaData = ELTUtilityFunctions.getMetaDataForField(group);
    // 28 is the repeating group counter field type
    if (metaData == null || metaData.getType() != Value.typeNumInGroup) {
      throw new IllegalArgumentException("Invalid group field specified: " + group);
    }
    groupTag = metaData.getTag();

    String[] sortingFields = data.getAttributeArrayValue(sortByAttribute, ",", true, null);
    if (sortingFields != null && sortingFields.length > 0) {
      ArrayList<ELTProcessSubgroupsCustomAction.SortingMode> modes = new ArrayList<ELTProcessSubgroupsCustomAction.SortingMode>();
      for (int i = 0; i < sortingFields.length; i++) {
        String[] sortingParams = UtilityFunctions.getTokensWithFullDelimeter(sortingFields[i], delimiter);
        int tag = ELTUtilityFunctions.getFieldTag(sortingParams[0]);
        if (tag <= 0) {
          throw new IllegalArgumentException("Invalid sorting field specified: " + sortingParams[0]);
        }
        boolean bAscending = true;
        if (sortingParams.length > 1) {
          // Any direction starting with "asc", in any case, is ascending; anything else, for
          // example "Desc", is descending, and a missing direction means ascending.
          bAscending = sortingParams[1].toLowerCase().startsWith("asc");
        }
        modes.add(new ELTProcessSubgroupsCustomAction.SortingMode(tag, bAscending));
      }
      subgroupComparator = (modes.size() > 0) ? new ELTProcessSubgroupsCustomAction.SubgroupsComparator(modes.toArray(new ELTProcessSubgroupsCustomAction.SortingMode[modes.size()])) : null;
    }
    try {
      // Rules come from a Defaults child if present, otherwise from the action element itself.
      XMLData defaults = data.getDocumentPart("Defaults", false);
      if (defaults == null) {
        defaults = data;
      }
      IDefaulterRulesContainer rules = XMLDefaulterRulesContainerConverter.getSharedInstance().convertFromXMLData(null, defaults);
      // The helper and metadata cache are created only together with the defaulter, since only
      // defaulting uses them.
      if (rules.getRuleCount() > 0) {
        defaulter = new Defaulter(rules);
        subgroupHelper = new SubgroupActionDefaulterHelper();
        metadataCache = new HashMap<String, HashMap<String, ELTIndexedFieldGroupMetaData>>();
      }
    } catch (DefaulterException exc) {
      // A rule conversion error is only logged; the action then stays without a defaulter and can
      // still sort.
      ELTSystem.getLogFacility().error().write(exc);
    }
  }

  public void perform(IDefaulterHelper helper) throws DefaulterException {
    // With neither sorting nor rules configured the action does nothing.
    if (defaulter == null && subgroupComparator == null) {
      return;
    }
    if (!(helper instanceof IELTFieldGroupDefaulterHelper)) {
      throw DefaulterException.createActionExecutionError(this.getActionType(), new IllegalArgumentException("Helper should be instance of " + IELTFieldGroupDefaulterHelper.class.getName()));
    } else {

      IELTFieldGroupDefaulterHelper adHelper = (IELTFieldGroupDefaulterHelper) helper;
      // When this action runs inside another subgroup action, it works on that action's current
      // subgroup rather than its main group, so nested actions reach deeper levels.
      ELTFieldGroup fieldGroup = (adHelper instanceof ELTProcessSubgroupsCustomAction.SubgroupActionDefaulterHelper) ? ((ELTProcessSubgroupsCustomAction.SubgroupActionDefaulterHelper) adHelper).subGroupHelper_.getFieldGroup() : adHelper.getFieldGroup();

      int subGroupCount = fieldGroup.getFieldGroupCount(groupTag);
      // The index is checked before sorting, so a bad index fails without reordering anything.
      if (groupIndex != -1 && groupIndex >= subGroupCount) {
        throw DefaulterException.createActionExecutionError(this.getActionType(), new IndexOutOfBoundsException("Action was parametrized with group index " + groupIndex + ", but subgroup count is " + subGroupCount));
      }

      if (subgroupComparator != null) {
        ELTFieldGroup[] innerGroups = new ELTFieldGroup[subGroupCount];
        for (int i = 0; i < subGroupCount; i++) {
          innerGroups[i] = fieldGroup.getFieldGroup(groupTag, i);
        }
        // Arrays.sort on objects is stable, so subgroups that compare equal keep their original
        // relative order.
        Arrays.sort(innerGroups, subgroupComparator);
        // All subgroups are removed and re-added in sorted order, which assumes the count read
        // above still matches.
        fieldGroup.removeFieldGroups(groupTag);
        for (int i = 0; i < subGroupCount; i++) {
          fieldGroup.addFieldGroupAs(groupTag, innerGroups[i]);
        }
      }

      if (defaulter != null) {
        try {
          // The metadata may be null, in which case the helper treats no key as a subgroup field
          // and sends every write to the main group.
          ELTIndexedFieldGroupMetaData subgroupMetadata = (adHelper instanceof ELTProcessSubgroupsCustomAction.SubgroupActionDefaulterHelper) ? ((ELTProcessSubgroupsCustomAction.SubgroupActionDefaulterHelper) adHelper).subgroupMetadata_.getSubgroupMetadataByTag(groupTag) : getSubgroupMetadata(fieldGroup);
          if (groupIndex != -1) {
            ELTFieldGroup innerFG = fieldGroup.getFieldGroup(groupTag, groupIndex);
            // One helper is reused for each subgroup; setData repoints it before each defaulting
            // run.
            subgroupHelper.setData(adHelper, innerFG, subgroupMetadata);
            defaulter.applyDefaulting(subgroupHelper, true);
          } else {
            // Only validation warnings are collected and thrown together after every subgroup has
            // been processed; any other DefaulterException from a subgroup is thrown at once and
            // stops the loop.
            DefaulterCompositeException compositeException = null;
            for (int i = 0; i < subGroupCount; i++) {
              try {
                ELTFieldGroup innerFG = fieldGroup.getFieldGroup(groupTag, i);
                subgroupHelper.setData(adHelper, innerFG, subgroupMetadata);
                defaulter.applyDefaulting(subgroupHelper, true);
              } catch (DefaulterException exc) {
                // Only validation warnings are deferred into the composite exception; every other
                // failure is rethrown and stops the loop.
                if (exc instanceof DefaulterValidationException && ((DefaulterValidationException) exc).isWarning()) {
                  if (compositeException == null) {
                    compositeException = new DefaulterCompositeException();
                  }
                  compositeException.addException(exc);
                } else {
                  throw exc;
                }
              }
            }
            if (compositeException != null && compositeException.getExceptionCount() > 0) {
              throw compositeException;
            }
          }
        } finally {
          // Clears the helper's references after each run, whether it succeeded or threw, so it
          // does not keep the message alive.
          subgroupHelper.setData(null, null, null);
        }
      }
    }
  }

  @Override
  public String toString() {
    return getDescription();
  }

  /**
   * Builds the simple class name, then adds the group field from getFieldByTag and, when an index
   * is set, "::" and the index.
   */
  public String getDescription() {
    String className = this.getClass().getSimpleName();
    if (groupTag >= 0) {
      className = className + " for " + ELTUtilityFunctions.getFieldByTag(groupTag);
      if (groupIndex >= 0) {
        className = className + delimiter + String.valueOf(groupIndex);
      }
    }
    return className;
  }

  @SuppressWarnings({"ReturnOfNull"})
  private ELTIndexedFieldGroupMetaData getSubgroupMetadata(ELTFieldGroup fg) {
    ELTIndexedFieldGroupMetaData metaData = null;
    String ver = fg.getProtocolVersion();
    HashMap<String, ELTIndexedFieldGroupMetaData> cached = metadataCache.get(ver);
    if (cached == null) {
      cached = new HashMap<String, ELTIndexedFieldGroupMetaData>();
      metadataCache.put(fg.getProtocolVersion(), cached);
    }

    // 35 is the message type field
    String msgType = fg.getFieldValue(35).stringValue();
    if (!cached.containsKey(msgType)) {
      ELTIndexedProtocolVersion protocolVersion = ELTIndexedProtocolVersionRegistry.getInstance().getProtocolVersion(ver);
      if (protocolVersion != null) {
        ELTIndexedMessageMetaData msgMetaData = protocolVersion.getMessageMetadata(msgType);
        if (msgMetaData != null) {
          metaData = msgMetaData.getSubgroupMetadataByTag(groupTag);
        }
      }
      cached.put(msgType, metaData);
    } else {
      metaData = cached.get(msgType);
    }
    return metaData;
  }

  /**
   * Joins the outer helper with a helper for the current subgroup and uses the subgroup metadata
   * to decide which one a field belongs to; field metadata always comes from the outer helper.
   */
  private static class SubgroupActionDefaulterHelper implements IELTFieldGroupDefaulterHelper {

    IELTFieldGroupDefaulterHelper mainGroupHelper_ = new ELTFieldGroupDefaulterHelper();
    ELTFieldGroupDefaulterHelper subGroupHelper_ = new ELTFieldGroupDefaulterHelper();
    ELTIndexedFieldGroupMetaData subgroupMetadata_;

    public SubgroupActionDefaulterHelper() {
    }

    /**
     * The outer helper reference is replaced, while the subgroup helper object is reused and only
     * pointed at the new subgroup.
     */
    public void setData(IELTFieldGroupDefaulterHelper mainGroupHelper, ELTFieldGroup subGroup, ELTIndexedFieldGroupMetaData subGroupMetadata) {
      mainGroupHelper_ = mainGroupHelper;
      subGroupHelper_.setFieldGroup(subGroup);
      subgroupMetadata_ = subGroupMetadata;
    }

    @Override
    public IFieldsMetaData getFieldsMetaData() {
      return mainGroupHelper_.getFieldsMetaData();
    }

    @Override
    public ELTFieldGroup getFieldGroup() {
      return mainGroupHelper_.getFieldGroup();
    }

    @Override
    public void setValue(Object key, Object value) {
      // Fields that the subgroup metadata declares are written to the subgroup and all others to
      // the enclosing group.
      if (isSubgroupField(key)) {
        subGroupHelper_.setValue(key, value);
      } else {
        mainGroupHelper_.setValue(key, value);
      }
    }

    @Override
    public Object getValue(Object key) {
      // A read also comes from the subgroup when the field is already set there, even if the
      // metadata does not declare it.
      return (isSubgroupField(key) || isFieldSetInGroup(subGroupHelper_, key))
              ? subGroupHelper_.getValue(key)
              : mainGroupHelper_.getValue(key);
    }

    private boolean isSubgroupField(Object key) {
      IFieldMetaData fieldMetaData = (key instanceof Integer)
                                     ? getFieldsMetaData().getFieldMetaDataByTag(((Integer) key).intValue())
                                     : getFieldsMetaData().getFieldMetaDataById(key);

      return (subgroupMetadata_ != null && fieldMetaData instanceof AbstractFieldMetaData &&
              subgroupMetadata_.doesItContainFieldByTag(((AbstractFieldMetaData) fieldMetaData).getTag()));

    }

    /**
     * For repeating groups, an extra field also counts as set unless its value is null or a null
     * value.
     */
    private boolean isFieldSetInGroup(ELTFieldGroupDefaulterHelper groupHelper, Object key) {
      boolean setting = false;
      IFieldMetaData fieldMetaData = (key instanceof Integer)
                                     ? getFieldsMetaData().getFieldMetaDataByTag((Integer) key)
                                     : getFieldsMetaData().getFieldMetaDataById(key);
      if (fieldMetaData instanceof AbstractFieldMetaData) {
        int tag = ((AbstractFieldMetaData) fieldMetaData).getTag();
        ELTFieldGroup fg = groupHelper.getFieldGroup();
        setting = fg.isFieldSet(tag);
        if (!setting && (fg instanceof ELTRepeatingFieldGroup)) {
          ELTValue value = ((ELTRepeatingFieldGroup) fg).getExtraFieldValueIfSet(tag);
          setting = (value != null && !value.isNull());
        }
      }
      return setting;
    }

    @Override
    public String toString() {
      return "SubgroupActionDefaulterHelper[main=" + mainGroupHelper_ + ", sub=" + subGroupHelper_ + "]";
    }

    @Override
    public boolean isFieldGroupModifiedByDefaulter() {
      // Reports a change if either the enclosing group or the subgroup was modified.
      return mainGroupHelper_.isFieldGroupModifiedByDefaulter() || subGroupHelper_.isFieldGroupModifiedByDefaulter();
    }

    @Override
    public void prepareForApplyingDefaulter() {
      mainGroupHelper_.prepareForApplyingDefaulter();
      subGroupHelper_.prepareForApplyingDefaulter();
    }
  }
}
