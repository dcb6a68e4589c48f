/*
 * Holds the delta part of a trigger's configuration: the field to compare, the operation, the
 * threshold, the absolute flag, the calculation mode and simple mode. checkStructure requires a
 * field and an operation. Equality compares the field, operation, threshold and absolute flag, and
 * the field is added to the referenced field names. DeltaOperation maps each comparison to a
 * symbol used in text output and to a numeric code.
 */
package com.zalrizo.report.trigger.delta;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.trigger.RPTEntityTriggerElementSpec;

import java.util.ArrayList;
import java.util.Set;

public abstract class RPTDeltaTriggerElementSpec extends RPTEntityTriggerElementSpec {

  private static final long serialVersionUID = 1L;

  /**
   * The element compares with the last matched value in mode 0 and with the last fired value in
   * any other mode.
   */
  public static final int CALCULATE_DELTA_SINCE_LAST_CHANGE = 0;
  public static final int CALCULATE_DELTA_SINCE_LAST_FIRING = 1;

  public static final DeltaOperation DEFAULT_OPERATION = DeltaOperation.EQUAL;
  public static final boolean DEFAULT_DELTA_ABS = true;

  protected Object deltaFieldName_;
  protected DeltaOperation deltaOperation_;
  protected int deltaCalculationMode_;
  protected double delta_;
  protected boolean deltaAbsolute_;
  protected boolean simpleMode_;

  public RPTDeltaTriggerElementSpec(Object triggerId, String triggerOutputTemplate, String matchedEntityOutputTemplate, String firingInfoOutputTemplate,
      Object fieldToCompare, DeltaOperation comparingOp, double value, boolean isAbs, int type, Object metaDataId,
      Object[] outputFieldIds, int[] acceptedSourceActions, boolean isSimpleMode) {
    super(triggerId, triggerOutputTemplate, matchedEntityOutputTemplate, firingInfoOutputTemplate, metaDataId, outputFieldIds, acceptedSourceActions);
    deltaFieldName_ = fieldToCompare;
    deltaOperation_ = comparingOp;
    // The int type argument becomes the calculation mode, expected to be one of the
    // CALCULATE_DELTA constants.
    deltaCalculationMode_ = type;
    delta_ = value;
    deltaAbsolute_ = isAbs;
    simpleMode_ = isSimpleMode;
  }

  public boolean isSimpleMode() {
    return simpleMode_;
  }

  public Object getDeltaFieldName() {
    return deltaFieldName_;
  }

  public DeltaOperation getDeltaOperation() {
    return deltaOperation_;
  }

  public int getDeltaCalculationMode() {
    return deltaCalculationMode_;
  }

  public double getDeltaValue() {
    return delta_;
  }

  public boolean isDeltaAbsolute() {
    return deltaAbsolute_;
  }

  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (deltaFieldName_ != null ? deltaFieldName_.hashCode() : 1234);
    // The operation's code is hashed instead of the enum itself, so this part of the hash is the
    // same in every run.
    result = 31 * result + (deltaOperation_ != null ? deltaOperation_.getCode() : 1234);
    return result;
  }

  public boolean equals(Object o) {
    boolean res = super.equals(o);

    if (res) {
      RPTDeltaTriggerElementSpec e = (RPTDeltaExprTriggerElementSpec)o;
      if (deltaFieldName_ == null) {
        if (e.getDeltaFieldName() != null) return false;
      } else if (!deltaFieldName_.equals(e.getDeltaFieldName())) return false;

      // The result is replaced here, so the operation, threshold and absolute flag must all match
      // as well; a NaN threshold never equals itself.
      res = deltaOperation_ == e.deltaOperation_ && delta_ == e.delta_ && deltaAbsolute_ == e.deltaAbsolute_; 

    }

    return res;
  }

  protected void addOutgoingEventClasses(ArrayList list, IRPTStateQuery query) {
    super.addOutgoingEventClasses(list, query);
    // Declares RPTDeltaTriggerEvent as an event class this trigger can emit, after the parent's
    // classes.
    list.add(RPTDeltaTriggerEvent.class);
  }

  public void checkStructure() throws RPTElementStructureException {
    super.checkStructure();

    // A missing field or operation makes the spec invalid; evaluate switches on the operation
    // directly.
    if (getDeltaFieldName() == null) {
      throw RPTElementStructureException.createElementIsNull("Delta field");
    }

    if (getDeltaOperation() == null) {
      throw RPTElementStructureException.createElementIsNull("Delta comparing operation");
    }
  }

  public Set<String> getFieldNames() {
    Set<String> res = super.getFieldNames();
    if (deltaFieldName_ != null) {
      res.add(deltaFieldName_.toString());
    }

    return res;
  }

  public static enum DeltaOperation {

    /**
     * Codes 0 to 7 identify the operations, and toString returns the symbols, so the symbols
     * appear in descriptions and firing text.
     */
    EQUAL("=", 0), GREATER(">", 1), LESS("<", 2), GREATER_OR_EQUAL(">=", 3), LESS_OR_EQUAL("<=", 4), NON_EQUAL("<>", 5), GREATER_REL(
        ">%", 6), LESS_REL("<%", 7);

    private String presentation;
    private int code;

    DeltaOperation(String presentation, int code) {
      this.presentation = presentation;
      this.code = code;
    }

    public String getPresentation() {
      return presentation;
    }

    public int getCode() {
      return code;
    };

    public String toString() {
      return getPresentation();
    }

    /**
     * Linear search over all operations that returns null when no code matches.
     */
    public static DeltaOperation valueOfCode(int code) {
      DeltaOperation result = null;

      for (DeltaOperation currentMode : values()) {
        if (currentMode.getCode() == code) {
          result = currentMode;
          break;
        }
      }

      return result;
    }

    /**
     * Matches the symbol exactly, so ">=" gives GREATER_OR_EQUAL and any unknown text gives null.
     */
    public static DeltaOperation valueOfPresentation(String presentation) {
      DeltaOperation result = null;

      for (DeltaOperation currentMode : values()) {
        if (currentMode.getPresentation().equals(presentation)) {
          result = currentMode;
          break;
        }
      }

      return result;
    }
  }

}
