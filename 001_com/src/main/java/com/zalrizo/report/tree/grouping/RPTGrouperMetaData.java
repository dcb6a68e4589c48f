package com.zalrizo.report.tree.grouping;

import com.zalrizo.report.tree.IRPTGrouper;
import com.zalrizo.report.tree.IRPTGrouperMetaData;
import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.metadata.FieldTypesRegistry;

/**
 * Aggregates grouper definitions
 */
public class RPTGrouperMetaData extends BaseFieldMetaData implements IRPTGrouperMetaData {
	
    private IRPTGrouper grouperInstance = null;
	private String groupFilterType;
	private String delegateGrouperId;
	
	/**
	 * default constructor
	 */
	public RPTGrouperMetaData() {
		super();
	}
	
	/**
	 * Creates metadata instance for certain grouper identified by primary key
	 * @param identifier
	 */
	public RPTGrouperMetaData(Object identifier) {
		super(identifier);
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.util.BaseFieldMetaData#initialize()
	 */
	public void initialize() throws Exception {
		this.grouperInstance = createGrouperInstance();
		FieldTypesRegistry.getInstance().registerFieldAndMetaData(grouperInstance != null ? grouperInstance.getClass() : null, getClass());
	}

	/**
	 * @param groupFilterType The groupFilterType to set.
	 */
	public void setGroupFilterType(String groupFilterType) {
		this.groupFilterType = groupFilterType;
	}

    public IRPTGrouper getGrouperInstance() {
        return this.grouperInstance;
    }
 
	/**
	 * creates appropriate grouper instance
	 * @return
	 * @throws Exception
	 */
	protected IRPTGrouper createGrouperInstance() throws Exception{
		IRPTGrouper grouper = null;
		String grouperClassName = getClassName();
	    if(grouperClassName != null && grouperClassName.trim().length() > 0){
            Class<?> grouperClazz = Class.forName(grouperClassName);
            // The grouper class needs a public constructor taking IRPTGrouperMetaData; it receives
            // this instance.
            grouper = (IRPTGrouper)grouperClazz.getConstructor(new Class<?>[] {IRPTGrouperMetaData.class}).newInstance(new Object[]{this});        
	    }
	    return grouper;
	}
	
	/**
	 * @return Returns the groupFilterType.
	 */
	public String getGroupFilterType() {
		return groupFilterType;
	}
	/**
	 * @param delegateGrouperId The delegateGrouperId to set.
	 */
	public void setDelegateGrouperId(String delegateGrouperId) {
		this.delegateGrouperId = delegateGrouperId;
	}
	/**
	 * @return Returns the delegateGrouperId.
	 */
	public String getDelegateGrouperId() {
		return delegateGrouperId;
	}
}
