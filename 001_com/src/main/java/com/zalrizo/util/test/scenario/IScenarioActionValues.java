/*
 * Factories that scenario actions use to build field containers and report records from metadata,
 * a metadata id or a record context, singly or as arrays.
 */
package com.zalrizo.util.test.scenario;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.IFieldsMetaData;

public interface IScenarioActionValues {

  public FieldsContainer createFieldsContainer( Object metadataId );

  public FieldsContainer createFieldsContainer( IFieldsMetaData metaData );

  /**
   * Builds several containers for the metadata with the given id.
   */
  public FieldsContainer[] createFieldsContainers( String metadataId );
  
  public IRPTRecord createRecord(IRPTRecordContext recordContext);
  public IRPTRecord createRecord(Object metadataId);
  public IRPTRecord[] createRecords(Object metadataId);
}
