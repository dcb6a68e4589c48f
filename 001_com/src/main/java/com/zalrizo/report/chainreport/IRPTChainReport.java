package com.zalrizo.report.chainreport;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.RPTEvent;

/**
 * IRPTChainReport - interface for chain reports.
 */

public interface IRPTChainReport extends IRPTReport {
    
    /** 
     * Has same meaning as <code>ArrayList.indexOf()</code> 
     * except for chain report works only with report elements.
     */
    public int getIndexOfElement(IRPTElement element);
    /**
     * Number of elements in the chain; the last one, at count minus one, is the updating element.
     */
    public int getReportElementCount();
    /**
     * Returns the element nearest the end whose class is assignable to the given class, or null.
     */
    public <T extends IRPTElement> T findLastElementOfClass(Class<T> elementClass);
    public IRPTElement getReportElementAt(int index);
    /**
     * Flushes every buffered element in the chain.
     */
    public void flushBuffers();
    
    public void fireRPTEvent(RPTEvent event);

}
