/*
 * Reasons passed to record field calculation, telling why fields are being recomputed.
 */
package com.zalrizo.report.table;

public enum RPTCalculationReason {
  REGULAR,
  RECORD_CREATED, 
  SUMMARY_UPDATED, 
  TARGETED_FIELDS_UPDATED
}
