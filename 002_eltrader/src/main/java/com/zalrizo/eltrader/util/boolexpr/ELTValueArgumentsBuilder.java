/*
 * Turns literal argument text from boolean expressions into ELTValue objects and hands out the
 * shared ELTValueArgumentsComparator, so literals are compared with the same null and type rules
 * as field values. Construction errors are logged and rethrown as ArgumentConstructionException.
 */
package com.zalrizo.eltrader.util.boolexpr;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.expr.bool.arguments.ArgumentConstructionException;
import com.zalrizo.util.expr.bool.arguments.DefaultArgumentsBuilder;
import com.zalrizo.util.expr.bool.arguments.IArgumentsComparator;

/**
 * Builder for arguments of boolean expressions including possible ELTValue instances
 */
public class ELTValueArgumentsBuilder extends DefaultArgumentsBuilder {
  
  public Object constructArgument(String arg, int type) throws ArgumentConstructionException {
    Object result = null;
    
    try {
      result = new ELTValue(arg, type);
    } catch(Exception e) {
      ELTSystem.getLogFacility().error().write(e);
      // Any failure of the ELTValue constructor is wrapped with the argument text and type code,
      // and the original exception is kept as the cause.
      throw new ArgumentConstructionException("Argument " + arg + " with type " + type + " cannot be constructed", e);
    }
    
    // A numeric-typed value that comes out null is rejected, because the comparator would
    // otherwise treat it as equal to any unset field.
    if((((ELTValue) result).isNull()) && ELTValue.isTypeNumeric(((ELTValue) result).type())) {
      // a numeric argument cannot be built from an empty value
      throw new ArgumentConstructionException("Cannot construct Number argument from the empty string.");
    }
    
    return result;
  }
  
  public Object constructDefaultStringArgument(String arg){
    return new ELTValue(arg, 3);
  }
  
  public IArgumentsComparator getComparator() {
    return ELTValueArgumentsComparator.getInstance();
  }
}
