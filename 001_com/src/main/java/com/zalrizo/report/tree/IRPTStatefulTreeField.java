/*
 * Marker combining the stateful field and tree field interfaces and adding no methods.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.fields.IRPTStatefulField;

public interface IRPTStatefulTreeField extends IRPTStatefulField, IRPTTreeField {
}
