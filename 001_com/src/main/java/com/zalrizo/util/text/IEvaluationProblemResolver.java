package com.zalrizo.util.text;

public interface IEvaluationProblemResolver {
  
  /**
   * Invoked when no value was found for key during evaluation
   * @param position
   * @param key  key that was attempted to get value for
   * @return a valid key substitute
   */
  String onAbsentKey(SyntaxPosition position, Object key);
  
  /**
   * Called when evaluating a key throws; the returned text is used in place of the value.
   */
  String onEvaluationError(SyntaxPosition position, Object key, Throwable e);

}
