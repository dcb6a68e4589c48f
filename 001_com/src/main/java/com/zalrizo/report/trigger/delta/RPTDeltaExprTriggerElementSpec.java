/*
 * Holds the configuration of an expression-based delta trigger: a matching and a filter expression
 * added to the delta settings of the parent spec. The expressions are stored as text and compiled
 * lazily into transient conditions that the trigger element evaluates per record. Equality,
 * hashing, descriptions and the referenced field names take both expressions into account.
 */
package com.zalrizo.report.trigger.delta;

import com.zalrizo.report.fields.RPTCompilableExpression;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.value.Value;

import java.util.Set;

public abstract class RPTDeltaExprTriggerElementSpec extends RPTDeltaTriggerElementSpec {

  private static final long serialVersionUID = 7301903915485685063L;

  protected String matchingExpr_;
  /**
   * Transient, so it is null after deserialization and is rebuilt from matchingExpr_ on the next
   * getMatchingCondition call.
   */
  private transient RPTCompilableExpression matchingCondition;
  protected String filterExpr_;
  private transient RPTCompilableExpression filterCondition;

  public RPTDeltaExprTriggerElementSpec(Object triggerId, String matchingExpr, String filterExpr, String triggerOutputTemplate,
      String matchedEntityOutputTemplate, String firingInfoOutputTemplate, Object fieldToCompare, DeltaOperation comparingOp, double value,
      boolean isAbs, int type, Object metaDataId, Object[] outputFieldIds, int[] acceptedSourceActions,
      boolean isSimpleMode) {
    super(triggerId, triggerOutputTemplate, matchedEntityOutputTemplate, firingInfoOutputTemplate, fieldToCompare, comparingOp, value, isAbs, type, metaDataId,
        outputFieldIds, acceptedSourceActions, isSimpleMode);
    matchingExpr_ = matchingExpr;
    filterExpr_ = filterExpr;
  }

  public String getMatchedExpression() {
    return matchingExpr_;
  }

  public String getFilterExpression() {
    return filterExpr_;
  }

  public String getDeltaExpression() {
    // Empty when no delta field is set. Otherwise, field price with operation GREATER and delta 5
    // gives "price > 5.0", because the enum prints its symbol and delta_ is a double.
    if (deltaFieldName_ == null) return "";
    return deltaFieldName_ + " " + deltaOperation_ + " " + delta_;
  }

  public RPTCompilableExpression getMatchingCondition() {
    // Compiled once and cached, so the element resets this same instance when its record context
    // changes.
    if (matchingCondition == null) {
      matchingCondition = createCondition(matchingExpr_);
    }
    return matchingCondition;
  }

  public RPTCompilableExpression getFilterCondition() {
    if (filterCondition == null) {
      filterCondition = createCondition(filterExpr_);
    }
    return filterCondition;
  }

  public int hashCode() {
    int result = super.hashCode();
    // A null expression contributes the fixed value 1234, in line with the null handling in
    // equals.
    result = 31 * result + (matchingExpr_ != null ? matchingExpr_.hashCode() : 1234);
    result = 31 * result + (filterExpr_ != null ? filterExpr_.hashCode() : 1234);
    return result;
  }

  public boolean equals(Object o) {
    boolean res = super.equals(o);

    // Both expressions are compared, each null-safely, only after the parent spec reports
    // equality.
    if (res) {
      RPTDeltaExprTriggerElementSpec e = (RPTDeltaExprTriggerElementSpec)o;
      if (matchingExpr_ == null) {
        if (e.getMatchedExpression() != null) return false;
      } else if (!matchingExpr_.equals(e.getMatchedExpression())) return false;

      if (filterExpr_ == null) {
        if (e.getFilterExpression() != null) return false;
      } else if (!filterExpr_.equals(e.getFilterExpression())) return false;
    }

    return res;
  }

  protected String toStringImpl() {
    StringBuilder res = new StringBuilder(super.toStringImpl());
    res.append("\nMatching expression: ").append(matchingExpr_);
    res.append("\nFilter expression: ").append(filterExpr_);
    res.append("\nDelta condition: ").append(getDeltaExpression());

    return res.toString();
  }

  public String getShortDescription() {
    // A non-empty part is followed by "; ", so matching "a>1", filter "" and the delta above yield
    // "a>1; price > 5.0".
    String res = matchingExpr_ + (matchingExpr_ != null && matchingExpr_.length() > 0 ? "; " : "");
    res += filterExpr_ + (filterExpr_ != null && filterExpr_.length() > 0 ? "; " : "");
    res += getDeltaExpression();

    return res;
  }

  public Set<String> getFieldNames() {
    Set<String> res = super.getFieldNames();
    // Adds the fields used by both conditions, compiling them first if needed.
    UtilityFunctions.addAll(res, getMatchingCondition().getFieldNames());
    UtilityFunctions.addAll(res, getFilterCondition().getFieldNames());

    return res;
  }

  protected String createDefaultFiringInfo(Value prevValue, Value actualValue) {
    String fieldName = getDeltaFieldName().toString();
    // Names that BoolExpr flags are wrapped in double quotes before being embedded in the text.
    if (BoolExpr.shouldFieldNameBeEnclosedInQuatation(fieldName)) {
      fieldName = "\"" + fieldName + "\"";
    }
    // Simple mode reports the old and new string values. Otherwise the text shows the actual value
    // as a double plus the operation and threshold, prefixed by "Absolute delta" when the delta is
    // absolute.
    if (isSimpleMode()) {
      return "Field " + fieldName + " was changed from [" + prevValue.stringValue() + "] to ["
          + actualValue.stringValue() + "]";
    }
    String deltaType = isDeltaAbsolute() ? "Absolute delta" : "Delta";
    return deltaType + " between actual[" + actualValue.doubleValue() + "] and previous[" + prevValue + "] values of "
        + fieldName + " " + getDeltaOperation() + " " + getDeltaValue();
  }
}
