/*
 * Receives the facility at initialisation, then processes records with a field checker.
 */
package com.zalrizo.recorddata;

public interface IRDProviderPostprocessor {

  void initialize(IRDRecordFacilityForProvider pRecordFacility);

  void process(IRDRecord pRecord, IRDRecordFieldChecker pFieldChecker);
}
