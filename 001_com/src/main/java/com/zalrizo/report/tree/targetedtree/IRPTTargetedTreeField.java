/*
 * Joins the targeted field contract, typed on tree nodes and tree elements, with the tree field
 * contract, adding no members.
 */
package com.zalrizo.report.tree.targetedtree;

import com.zalrizo.report.targeting.IRPTTargetedField;
import com.zalrizo.report.tree.IRPTTreeField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;

public interface IRPTTargetedTreeField extends IRPTTargetedField<RPTNode, RPTTreeElement>, IRPTTreeField {

}
