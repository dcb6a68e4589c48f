package com.zalrizo.report.distribution.domain;

import java.io.Serializable;

/**
 * Load of the process an assistant runs in; the domain manager creates new reports on the
 * assistant with the smallest memory use, then the smallest CPU load.
 */
public interface IRPTAssistantState extends Serializable
{
  /**
   * @return memory used by the assistant's process, in bytes
   */
  public long getMemorySize();

  /**
   * @return CPU load of the assistant's process, in percents
   */
  public int getCPULoad();
}
