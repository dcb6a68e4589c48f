/*
 * Event carrying one record and a factory that makes node iterators over a tree element. Cloning
 * gives the copy its own cloned record while sharing the iterator creator. Externalization writes
 * the base state first, then the record and the creator, and readExternal reads them back in that
 * same order.
 */
package com.zalrizo.report.tree.event;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.query.IRPTNodeIterator;
import com.zalrizo.report.tree.query.IRPTNodeIteratorCreator;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RPTTreeRecordEvent extends RPTEvent {

	static final long serialVersionUID = -2169484752383843112L;

	private IRPTRecord record;
	
	private IRPTNodeIteratorCreator nodeIteratorCreator;
	
	/**
	 * Used for externalization; record and creator stay null until readExternal runs.
	 */
	public RPTTreeRecordEvent(){
	}
	
	public RPTTreeRecordEvent(Object source, IRPTRecord record, IRPTNodeIteratorCreator iteratorCreator, boolean multipleEvent){
		super(source, multipleEvent);
		if(record == null)
			throw new IllegalArgumentException("Record cannot be null");
		if(iteratorCreator == null)
			throw new IllegalArgumentException("Iterator creator cannot be null");
		this.record = record;
		this.nodeIteratorCreator = iteratorCreator;
	}
	
	public IRPTRecord getRecord(){
		return this.record;
	}
	
	/**
	 * A new iterator is requested from the creator on each call.
	 */
	public IRPTNodeIterator getNodeIterator(RPTTreeElement treeElement){
		return nodeIteratorCreator.createIterator(treeElement);
	}
	
    public Object clone(){
        Object ret = null;

        RPTTreeRecordEvent re = (RPTTreeRecordEvent)super.clone();
        // The record is cloned so that changes to the clone's record do not reach this event; the
        // iterator creator stays shared.
        re.record = (IRPTRecord)this.record.clone();

        ret = re;
        return ret;
    }
	
	public void writeExternal(ObjectOutput out) throws IOException{
		super.writeExternal(out);
		
		// This order must match the reads in readExternal.
		out.writeObject(record);
		out.writeObject(nodeIteratorCreator);
	}
	
	public void readExternal(ObjectInput in, StringBuilder notRecognizedClasses) throws IOException, ClassNotFoundException{
		super.readExternal(in, notRecognizedClasses);
		
		record = (IRPTRecord)in.readObject();
		nodeIteratorCreator = (IRPTNodeIteratorCreator)in.readObject();
	}	
	
	/**
	 * The level argument is ignored; the output is the class name and the record.
	 */
	public String toString(int level){
		StringBuffer buf = new StringBuffer(UtilityFunctions.getObjectClassName(this));
		buf.append("; record: ").append(record);
		return buf.toString();
	}
	public String toString(){
		return toString(2);
	}
}
