/*
 * Event source that updates a tree element for an event and returns a boolean result.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.RPTEvent;

public interface IRPTTreeBuilder extends IRPTEventSource {	

    public boolean updateTreeForEvent(RPTEvent event, RPTTreeElement treeElement);

}
