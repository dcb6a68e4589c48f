/*
 * Combines the stateful field and table field contracts into one type that declares no members of
 * its own.
 */
package com.zalrizo.report.table;

import com.zalrizo.report.fields.IRPTStatefulField;

public interface IRPTStatefulTableField extends IRPTStatefulField, IRPTTableField {

}
