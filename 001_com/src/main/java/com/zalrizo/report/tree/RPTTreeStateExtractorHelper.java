/*
 * Adapts a tree element to IRPTStateExtractorHelper: the element serves as the event source and
 * builds tree events for a given node, action and last level id. The constructor is
 * package-private.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.IRPTStateExtractorHelper;
import com.zalrizo.report.tree.event.RPTTreeEvent;

public class RPTTreeStateExtractorHelper implements IRPTStateExtractorHelper {

    RPTTreeElement treeElement_;
    
    RPTTreeStateExtractorHelper(RPTTreeElement treeElement) {
        this.treeElement_ = treeElement;
    }
    
    public IRPTEventSource getEventSource() {
        return treeElement_;
    }

    public RPTTreeEvent createTreeEvent(int action, RPTNode node, Object lastLevelId) {
        return treeElement_.createTreeEvent(action, node, lastLevelId);
    }
    
    
}
