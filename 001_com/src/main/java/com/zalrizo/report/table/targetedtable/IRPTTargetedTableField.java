/*
 * Joins the table field contract with the targeted field contract, typed for table records and
 * table elements, and adds no members.
 */
package com.zalrizo.report.table.targetedtable;

import com.zalrizo.report.table.IRPTTableField;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.RPTAbstractTableElement;
import com.zalrizo.report.targeting.IRPTTargetedField;

public interface IRPTTargetedTableField extends IRPTTableField, IRPTTargetedField<IRPTTableRecord, RPTAbstractTableElement>
{
}
