/*
 * Keeps one native record container alive for a Java record. The constructor asks native code to
 * create it from the record, its name and a parent name. The handle can then be read or
 * re-parented by name, and it is destroyed through the context handle when the object is
 * finalized.
 */
package com.zalrizo.recorddata.cppgate;

import com.zalrizo.recorddata.IRDRecord;

public class RDCppRecordContainer {

	private long m_hContainer;
	private IRDRecord m_record;
	private long m_contextHandle;
	
	public RDCppRecordContainer(long contextHandle, IRDRecord record, String pRecordName) {
		m_contextHandle = contextHandle;
		m_hContainer = createCppRecordContainer(record, record.getName(), pRecordName);
		m_record = record;
	}
	
	public long getCppRecordContainer() {
		return m_hContainer;
	}
	
	public void modifyCppRecordContainer(String pRecordName) {
		modifyCppRecordContainer(m_hContainer, pRecordName);
	}

	IRDRecord getRecord() {
		return m_record;
	}
	
	/**
	 * Fast cleanup of C++ resources.
	 */
	private void release() {
		// A zero handle means there is nothing to free, so a repeated release makes no second
		// native destroy call.
		if (m_hContainer != 0) {
			destroyCppRecordContainer(m_contextHandle, m_hContainer);
			m_hContainer = 0;
		}
	}
	
	@Override
	protected void finalize() {
		release();
	}
	
	///////////////////////////////////////////////////////////////////////
	///NATIVE METHODS
	private native long createCppRecordContainer(IRDRecord record, String pRecordName, String pParentRecordName);
	private native void modifyCppRecordContainer(long container, String pParentRecordName);
	private native void destroyCppRecordContainer(long contextHandle, long container);
	
}
