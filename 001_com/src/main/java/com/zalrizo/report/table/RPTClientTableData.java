/*
 * Table data for client tables that keeps two flags per field index: stable fields, taken from the
 * spec, and local fields, which are frontend fields that are also table fields.
 * shouldRecalculateFieldAt combines these flags with the dependency lists and with change marks
 * set elsewhere. extractDependencies keeps dependencies only for frontend fields. Field processing
 * rules are cached by the identity hash of their source object. Both init and helper creation call
 * initLocalFields, and it builds its array only once.
 */
package com.zalrizo.report.table;

import com.zalrizo.report.fields.processor.IRPTFieldProcessorRule;
import com.zalrizo.report.table.fields.IRPTTableFieldMetaData;
import com.zalrizo.report.table.targetedtable.RPTTargetedTableData;
import com.zalrizo.report.targeting.RPTTargetedReportRecordContextHelper;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.util.Arrays;

public class RPTClientTableData extends RPTTargetedTableData {
  private static final long serialVersionUID = 1L;

  private transient boolean[] stableFields;
  private transient boolean[] localFields;

  private transient IntToObjectHashMap<IRPTFieldProcessorRule> processingRuleCache = new IntToObjectHashMap<IRPTFieldProcessorRule>();


  public RPTClientTableData(RPTClientTableElementSpec spec) {
    super(spec);
  }

  protected void init(RPTTableElementSpec spec) {
    super.init(spec);
    // The array is sized after super.init, so its indices match table field indices.
    stableFields = new boolean[getFieldCount()];
    setStableFields(((RPTClientTableElementSpec) spec).getStableFieldIds());
    initLocalFields(spec);
  }
  
  @Override
  protected RPTTargetedReportRecordContextHelper createTargetedReportRecordContextHelper(RPTTableElementSpec spec) {
    initLocalFields(spec);
    return super.createTargetedReportRecordContextHelper(spec);
  }

  void setStableFields(Object[] stableFieldIds) {
    // Clearing first makes a later call replace the previous stable set instead of adding to it.
    Arrays.fill(stableFields, false);
    if (stableFieldIds != null && stableFieldIds.length > 0) {
      for (Object field : stableFieldIds) {
        // The index is not range-checked here, so each stable id is expected to name a field of
        // this table.
        stableFields[getFieldIndex(field)] = true;
      }
    }
  }

  public boolean isFieldStableAt(int fieldIndex){
    return stableFields[fieldIndex];
  }

  public boolean isFieldLocalAt(int fieldIndex){
    return localFields[fieldIndex];
  }

  /**
   * A null dependency list always means recalculate. Otherwise a dependency must be changed, and
   * the change counts only if this field is local or the changed field is stable. Example: field 5
   * depends on [2, 3] and only 3 changed; if 5 is not local and 3 is not stable, the result is
   * false. An empty list also gives false.
   */
  public boolean shouldRecalculateFieldAt(int index) {
    int[] dependencies = getFieldDependenciesAt(index);
    if (dependencies == null) {
      return true;
    }
    for (int dependentFieldIndex : dependencies) {
      if (isFieldChangedAt(dependentFieldIndex)){
        if (isFieldLocalAt(index) || isFieldStableAt(dependentFieldIndex)) {
          return true;
        }
      }
    }

    return false;
  }

  public IRPTFieldProcessorRule getFieldProcessingRuleForSource(Object source) {
    IRPTFieldProcessorRule rule;
    // Lookup uses identity, not equals, so equal but distinct source objects get separate cache
    // entries.
    int sourceCode = System.identityHashCode(source);
    // Checking containsKey rather than the result of get lets a cached null rule be returned
    // without computing it again.
    if (processingRuleCache.containsKey(sourceCode)) {
      rule = processingRuleCache.get(sourceCode);
    } else {

      rule = RPTUtilityFunctions.getFieldProcessingRuleForSource(source, "", false);
      processingRuleCache.put(sourceCode, rule);
    }
    return rule;
  }

  protected int[] extractDependencies(RPTTableElementSpec spec, IRPTTableField field) {
    int[] dependencies;
    IRPTTableFieldMetaData metaData = (IRPTTableFieldMetaData) spec.getTableMetaData()
        .getFieldsMetaData().getFieldMetaDataById(field.getIdentifier());
    // Non-frontend fields get an empty dependency array, so shouldRecalculateFieldAt returns false
    // for them.
    if (metaData.isFrontendField()) {
      dependencies = super.extractDependencies(spec, field);
    } else {
      dependencies = EmptyArrays.INT_ARRAY;
    }
    return dependencies;
  }

  private void initLocalFields(RPTTableElementSpec spec) {
    // Because both init and createTargetedReportRecordContextHelper call this, the guard keeps the
    // array from being rebuilt.
    if (localFields != null) {
      return;
    }
    localFields = new boolean[getFieldCount()];
    Object[] frontendFieldIds =
        RPTUtilityFunctions.getFrontendFieldIds(spec.getTableMetaData().getFieldsMetaData());
    Object[] fieldsLocalToFrontend = UtilityFunctions.findIntersectionOfArrays(frontendFieldIds, fieldIds_);
    if (fieldsLocalToFrontend != null && fieldsLocalToFrontend.length > 0) {
      for (Object field : fieldsLocalToFrontend) {
        int index = getFieldIndex(field);
        // Ids that do not resolve to a table field give a negative index and are skipped.
        if (index >= 0) {
          localFields[index] = true;
        }
      }
    }
  }
}
