/*
 * Lets an object hold one field processor rule, set and read back.
 */
package com.zalrizo.report.fields.processor;

public interface IRPTFieldProcessorRuleContainer {
  void setFieldProcessorRule( IRPTFieldProcessorRule rule );
  IRPTFieldProcessorRule getFieldProcessorRule();
}
