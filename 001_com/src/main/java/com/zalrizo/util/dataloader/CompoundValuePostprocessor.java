package com.zalrizo.util.dataloader;

import com.zalrizo.util.value.Value;

import java.util.List;

/**
 * Value postprocessor that applies a list of value postprocessors in order,
 * passing the result of each one to the next.
 */
public class CompoundValuePostprocessor implements IValuePostprocessor {

  /**
   * The list is stored as passed, and its order is the order in which the postprocessors are
   * applied.
   */
  private List<IValuePostprocessor> postprocessors;

  /**
   * Creates the CompoundValuePostprocessor with specified list of postprocessors.
   *
   * @param postprocessors list of postprocessors that must be applied to every
   *                       value.
   */
  public CompoundValuePostprocessor(List<IValuePostprocessor> postprocessors) {
    this.postprocessors = postprocessors;
  }

  /** @copydoc IValuePostprocessor#postprocess(java.lang.String, String, Value) */
  @Override
  public Value postprocess(String recordId, String fieldId, Value value) {
    Value result = value;
    for (IValuePostprocessor postprocessor: postprocessors) {
      // Each postprocessor gets the output of the one before it. With an empty list the input
      // value is returned unchanged.
      result = postprocessor.postprocess(recordId, fieldId, result);
    }
    return result;
  }
}
