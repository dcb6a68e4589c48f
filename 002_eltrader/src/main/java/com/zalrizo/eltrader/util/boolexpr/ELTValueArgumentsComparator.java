package com.zalrizo.eltrader.util.boolexpr;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.expr.bool.arguments.ValueArgumentsComparator;
import com.zalrizo.util.value.IllegalFieldUsageException;
import com.zalrizo.util.value.Value;

/**
 * Comparator for ELT value arguments of boolean expressions.
 */
public class ELTValueArgumentsComparator extends ValueArgumentsComparator {
  /**
   * Lazily created without synchronization; two threads may each build an instance, which is
   * harmless only while the comparator holds no state.
   */
  private static ELTValueArgumentsComparator instance;
  
  /**
   * Returns singleton pointer for this comparator
   * @return pointer to this comparator
   */
  public static ELTValueArgumentsComparator getInstance() {
    if(instance == null) {
      instance = new ELTValueArgumentsComparator();
    }
    return instance;
  }
  
  /**
   * Only static callers allowed.
   */
  private ELTValueArgumentsComparator() {
    super();
  }
  
  /**
   * checks whether given argument is null or not
   */
  public boolean isArgumentNull(Object arg) {
    if(null == arg) {
      return true;
    }
    // Assumes every non-null argument is a Value; anything else throws ClassCastException.
    return isNullOrUndefined((Value)arg);
  }

  /**
   * Null references, null values and the shared UNDEFINED_VALUE sentinel (matched by identity) are
   * all treated alike.
   */
  private static boolean isNullOrUndefined(Value v) {
    return null == v || v.isNull() || v == ELTValue.UNDEFINED_VALUE;
  }
  
  /**
   * Compares two values wrapped in Objects and replaces
   * the call of Comparable.compareTo to be an error tolerant one.
   * Null or undefined values are equal to each other and less than
   * any other value; values of incomparable types give -1.
   */
  public int compare(Object o1, Object o2) {
    int r = -1;
    Value a1 = (Value) o1;
    Value a2 = (Value) o2;
    
    boolean a1IsNullOrUndefined = isNullOrUndefined(a1); 
    boolean a2IsNullOrUndefined = isNullOrUndefined(a2);
    // True only when both sides are null or undefined, despite naming just the first.
    boolean a1IsNomimallyNullOrUndefined = a1IsNullOrUndefined && a2IsNullOrUndefined;
    boolean a1a2NeitherNullNorUndefined = !a1IsNullOrUndefined && !a2IsNullOrUndefined;
    if(a1IsNomimallyNullOrUndefined) {
      // null or undefined args are the same.
      r =  0;
    } else if(a1a2NeitherNullNorUndefined) {
      // both arguments are "normal" values
      try {
        // Type mismatch is logged and yields -1, so mismatched values never compare equal; for
        // example 5 vs 'X' gives -1 in both orders.
        r = a1.compareTo(a2);
      } catch(IllegalFieldUsageException e) {
        ELTSystem.getLogFacility().error().write(2, new Object[] {
            "Error in ELTValueArgumentsComparator.compare!!! Comparation of different types values ",
            "      value1 = ", a1, "   value2 = ", a2 });
        r = -1;
      }
    } else if(a2IsNullOrUndefined) {
      r = 1;
    }
    return r;
  }

  public Object convertToValue(double d) {
    return ELTValue.valueOf(d);
  }
}
