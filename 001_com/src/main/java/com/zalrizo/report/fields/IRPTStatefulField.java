/*
 * Joins the report field contract with the public clone of a calculatable object.
 */
package com.zalrizo.report.fields;

public interface IRPTStatefulField extends IRPTDataSharingCalculatable, IRPTField {}
