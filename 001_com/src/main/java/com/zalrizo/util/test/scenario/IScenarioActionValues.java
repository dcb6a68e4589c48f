package com.zalrizo.util.test.scenario;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.IFieldsMetaData;

/**
 * Factory for containers and records built from action values.
 */
public interface IScenarioActionValues {

  public FieldsContainer createFieldsContainer( Object value );

  public FieldsContainer createFieldsContainer( IFieldsMetaData metaData );

  /**
   * Builds several containers from a single text value.
   */
  public FieldsContainer[] createFieldsContainers( String value );
  
  public IRPTRecord createRecord(IRPTRecordContext recordContext);
  public IRPTRecord createRecord(Object value);
  public IRPTRecord[] createRecords(Object value);
}
