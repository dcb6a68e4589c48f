/*
 * Record-value metadata that also carries a summation type per tree level and a numeric precision
 * for summation fields.
 */
package com.zalrizo.report.tree.fields;

public class RPTTreeRecordValueSummationFieldMetaData extends RPTTreeRecordValueFieldMetaData implements IRPTTreeSummationFieldMetaData
{
  public void setSummationType(String summationType)
  {
    // Each call replaces the provider with a new one built from the given string.
    summationTypeProvider_ = new SummationTypeProvider(summationType);
  }

  public SummationType getSummationType(Object levelIdentifier)
  {
    // Returns null for every level until a summation type has been set.
    return summationTypeProvider_ != null ? summationTypeProvider_.getSummationType(levelIdentifier) : null;
  }

  public void setPrecision(String precisionString)
  {
    // Non-numeric text throws a NumberFormatException and leaves the previous precision in place.
    precision_ = Integer.parseInt(precisionString);
  }

  public int getPrecision()
  {
    return precision_;
  }

  private SummationTypeProvider summationTypeProvider_;

  /**
   * Stays at -1 until setPrecision is called.
   */
  private int precision_ = -1;
}
