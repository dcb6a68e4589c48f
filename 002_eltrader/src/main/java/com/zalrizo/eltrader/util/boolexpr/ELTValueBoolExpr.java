package com.zalrizo.eltrader.util.boolexpr;

import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.BoolExprElement;
import com.zalrizo.util.expr.bool.IEvaluatable;
import com.zalrizo.util.expr.bool.arguments.DefaultArgumentsBuilder;
import com.zalrizo.util.expr.bool.arguments.IArgumentsBuilder;

/**
 * Boolean expression calculated over ELT values.
 */
public class ELTValueBoolExpr extends BoolExpr {

  /**
   * Constructs empty boolean expression with given field metadata provider.
   * @param fields metadata to use
   */
  public ELTValueBoolExpr(IFieldsMetaData fields) {
    super(fields);
  }


  public ELTValueBoolExpr() {
    super();
  }

  /**
   * Parses boolean expression
   * @param fields metadata to use
   * @param s string with boolean expression
   * @throws ExprException if string cannot be parsed
   */
  public ELTValueBoolExpr(IFieldsMetaData fields, String s) throws ExprException {
    super(fields, s);
  }

  /**
   * Constructs fully initialized boolean expression.
   * @param fields field metadata to use
   * @param expressionElements atomic boolean expression elements to wrap
   */
  public ELTValueBoolExpr(IFieldsMetaData fields, BoolExprElement[] expressionElements) {
    // The cast succeeds because BoolExprElement arrays are also IEvaluatable arrays; storing any
    // other IEvaluatable in it would throw ArrayStoreException.
    super(fields, (IEvaluatable[]) expressionElements);
  }

  public IArgumentsBuilder getArgumentsBuilder() {
    // Created lazily so that a parent's tag setting, if any, can be copied into a nested
    // expression's builder.
    if(argumentsBuilder_ == null) {
      argumentsBuilder_ = new ELTValueArgumentsBuilder();
      // Without copying the parent's useTags flag, a sub-expression would resolve field names
      // differently from its enclosing expression.
      if(getParent() != null) {
        // boolean expression is already present - initialize new one with parent values
        DefaultArgumentsBuilder argumentsBuilder = (DefaultArgumentsBuilder) getParent().getArgumentsBuilder();
        ((DefaultArgumentsBuilder) argumentsBuilder_).setUseTags(argumentsBuilder.isUseTags());
      }
    }
    return argumentsBuilder_;
  }

  /**
   * Small demonstration: fields a and b are numeric, c and d are type 3, and only a and b get
   * values (14 and 2, as ELT values like the arguments the comparator takes).
   */
  public static void main(String[] args) {
    try {
      BaseFieldsMetaData fields = new BaseFieldsMetaData();
      fields.addFieldMetaData(new BaseFieldMetaData("a", 2));
      fields.addFieldMetaData(new BaseFieldMetaData("b", 2));
      fields.addFieldMetaData(new BaseFieldMetaData("c", 3));
      fields.addFieldMetaData(new BaseFieldMetaData("d", 3));
      
      ELTValueBoolExpr[] exprs = new ELTValueBoolExpr[] {
          new ELTValueBoolExpr(fields, "a = 14"),
          new ELTValueBoolExpr(fields, "b = 2"),
          new ELTValueBoolExpr(fields, "a > b"),
          new ELTValueBoolExpr(fields, "a-14.0 < b"),
          new ELTValueBoolExpr(fields, "b = SQRT(4)"),
          new ELTValueBoolExpr(fields, "c = 'C' OR d = 'R'"),
          new ELTValueBoolExpr(fields, "b>a"),
      };
      
      IValueProvider values = new IValueProvider() {
        private ELTValue a = ELTValue.valueOf(14);
        private ELTValue b = ELTValue.valueOf(2);
        public Object getValue(Object key) {
          if(key.equals("a")) {
            return a;
          } else if(key.equals("b")) {
            return b;
          } else {
            // c and d resolve to null, so the OR expression compares absent values.
            return null;
          }
        }
      };

      System.err.println("start");

      for(int i = 0; i < exprs.length; i++) {
        System.err.println("" + exprs[i] + " = " + exprs[i].evaluate(values));
      }
      System.err.println("Finish");
    } catch(Exception e) {
      System.err.println("Exception=" + e);
      e.printStackTrace();
    }
  }

}
