/*
 * Tree field whose numeric or string value takes the event, tree element, node, parent node and a
 * calculation mode.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.RPTEvent;

public interface IRPTParentUpdatingField extends IRPTTreeField {

    public double getNumericValue(RPTEvent event, RPTTreeElement treeElement, RPTNode node, RPTNode parent, int calculationMode);

    public String getStringValue(RPTEvent event, RPTTreeElement treeElement, RPTNode node, RPTNode parent, int calculationMode);

}
