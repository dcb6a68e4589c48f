/*
 * Condition that checks whether a field's value, taken as text, fully matches a regular
 * expression; the result is XORed with the inverted flag. When the pattern text has no "$(" and
 * formatting is not requested, the pattern is compiled once in the constructor. Otherwise it is
 * formatted with the data through TextFormatter and compiled on every evaluation.
 */
package com.zalrizo.util.defaulting.rules.conditions;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.text.TextFormatter;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DefaulterRuleRegularExpressionCondition
  extends AbstractDefaulterRuleCondition
{
	  private Object fieldName;
	  private String regExpression;
	  private Pattern pattern;
	  /**
	   * When true, the pattern text is run through TextFormatter with the current data before each
	   * compile.
	   */
	  private boolean formatBeforeEvaluation;
	  
	  public DefaulterRuleRegularExpressionCondition(String regExpr, Object fld, boolean invert, boolean forBeforeEval)
	    throws DefaulterException
	  {
	    super(invert);
	    if ((fld != null) && (fld.toString().trim().length() > 0)) {
	      this.fieldName = fld;
	      this.regExpression = regExpr;
	      this.formatBeforeEvaluation = forBeforeEval;
	      // Compiling here also reports a bad static pattern at construction time rather than at
	      // the first evaluation.
	      if ((!this.regExpression.contains("$(")) && (!forBeforeEval)) {
	    	  this.pattern = compilePattern(null);
	      }
	    } else {
	      throw DefaulterException.createFieldNameIsEmptyError();
	    }
	  }
	  
	  public Object getFieldName()
	  {
	    return this.fieldName;
	  }
	  
	  public boolean isFormatBeforeEvaluation()
	  {
	    return this.formatBeforeEvaluation;
	  }
	  
	  public String getRegExpression()
	  {
	    return this.regExpression;
	  }
	  
	  public Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider data)
	  {
	    Map<Object, Object[]> res = new HashMap();
	    // The field maps to null because a pattern gives no fixed list of values.
	    res.put(getFieldName(), null);
	    return res;
	  }
	  
	  public String toString()
	  {
	    return toString(null);
	  }
	  
	  public String toString(IDefaulterDataProvider data)
	  {
	    // When data is given, the current field value is shown in brackets, for example
	    // "code"[A1].
	    String fieldDescription = "\"" + getFieldName() + "\"" + (data != null ? "[" + data.getValue(getFieldName()) + "]" : "");
	    return "if " + fieldDescription + " " + (isInverted() ? "does not match pattern" : "matches pattern") + " '" + getRegExpression() + "'";
	  }
	  
	  public String toString(IFieldsMetaData metaData, IDefaulterDataProvider data)
	  {
	    return toString(data);
	  }
	  
	  public boolean equals(Object object)
	  {
	    if (object == this) {
	      return true;
	    }
	    if ((object instanceof DefaulterRuleRegularExpressionCondition))
	    {
	      DefaulterRuleRegularExpressionCondition that = (DefaulterRuleRegularExpressionCondition)object;
	      return (super.equals(object)) && (UtilityFunctions.propertiesEqual(this.fieldName, that.fieldName)) && (UtilityFunctions.propertiesEqual(this.regExpression, that.regExpression));
	    }
	    
	    return false;
	  }
	  
	  protected boolean evaluateImpl(IDefaulterDataProvider data)
	    throws DefaulterException
	  {
	    Object value = data.getValue(getFieldName());
	    
	    // A per-call compile runs Pattern.compile on every evaluation and can throw a regular
	    // expression error if the formatted text is invalid.
	    Pattern cPattern = this.pattern != null ? this.pattern : compilePattern(data);
	    // A null value is matched as an empty string, so ".*" matches a missing field while "\d+"
	    // does not.
	    Matcher matcher = cPattern.matcher(value != null ? value.toString() : "");
	    // matches() needs the whole text to fit: "A.*" matches "ABC" but not "XABC".
	    boolean matched = matcher.matches();
	    return matched ^ isInverted();
	  }
	  
	  private Pattern compilePattern(IDefaulterDataProvider data) throws DefaulterException
	  {
	    try
	    {
	      // Only PatternSyntaxException is converted. The constructor passes null data, so the raw
	      // text is compiled.
	      String patternString = data != null ? TextFormatter.defaultFormat(this.regExpression, data) : this.regExpression;
	      return Pattern.compile(patternString);
	    } catch (PatternSyntaxException e) {
	      throw DefaulterException.createRegularExpressionError(e);
	    }
	  }
}
