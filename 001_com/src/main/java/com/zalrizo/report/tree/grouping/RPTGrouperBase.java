package com.zalrizo.report.tree.grouping;

import com.zalrizo.report.tree.IRPTGrouper;
import com.zalrizo.report.tree.IRPTGrouperMetaData;
import com.zalrizo.report.tree.RPTTreeElementSpec;

/**
 * Base grouper implementation 
 */
public abstract class RPTGrouperBase implements IRPTGrouper {

	private IRPTGrouperMetaData grouperMetaData;
	
	/**
	 * Default construtor to be user by subclasses
	 * @param grouperMetaData  metadata of grouper 
	 */
	public RPTGrouperBase(IRPTGrouperMetaData grouperMetaData) {
		super();
		if(grouperMetaData == null){
			throw new IllegalArgumentException("Meta data connot be null");
		}
		
		setGrouperMetaData(grouperMetaData);
	}

	/**
	 * @return Returns the grouperMetadata.
	 */
	public IRPTGrouperMetaData getGrouperMetaData() {
		return this.grouperMetaData;
	}
	/**
	 * @param grouperMetadata The grouperMetadata to set.
	 */
	protected void setGrouperMetaData(IRPTGrouperMetaData grouperMetadata) {
		if(grouperMetadata == null){
			throw new IllegalArgumentException("Grouper metadata cannot be null");
		}
		this.grouperMetaData = grouperMetadata;
	}
	
	/**
	 * for subclasses
	 * @return
	 */
	public final Object getIdentifier(){
		return this.grouperMetaData.getIdentifier();
	}
	
	public int getType() {
		return this.grouperMetaData.getType();
	}
	
	/**
	 * default implementation of clone by java.lang.Object
	 * @return
	 */
	public Object clone(){
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen because IRPTGrouper is cloneable, so it is rethrown as an error
			// with its cause kept.
			throw (InternalError) new InternalError(e.getMessage()).initCause(e);
		}
	}

	public boolean isApplicableFor(Class<? extends RPTTreeElementSpec> specClass){
		return true;
	}
}
