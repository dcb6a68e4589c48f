/*
 * Holds records keyed by record identifier, with identifiers also reachable by index; add, remove
 * and replace each return a boolean result.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.record.IRPTRecord;

public interface IRPTRecordContainer {

	public boolean addRecord(IRPTRecord newRecord);
    
    public boolean removeRecord(Object recordId);
    
    public boolean replaceRecord(IRPTRecord newRecord);
    
	public int getRecordCount();
    
    public Object getRecordIdentifierAt(int index);
    
    public IRPTRecord getRecord(Object recordId);
    
    public boolean hasRecord(Object recordId);

}
