package com.zalrizo.util;

import com.zalrizo.util.defaulting.rules.IEditorHandlerConfiguration;

/**
 * Marks interface for IEditorHandler step implementors that can accept externally provided configuration.
 */
public interface IEditorHandlerConfigurationAcceptor {
  /**
   * Receives configuration supplied from outside the step.
   */
  public void setEditorHandlerConfiguration(IEditorHandlerConfiguration config);
}
