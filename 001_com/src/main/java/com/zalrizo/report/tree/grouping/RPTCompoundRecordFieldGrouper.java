/*
 * Groups records through a delegate grouper chosen at run time. resolveDelegateGrouperId finds the
 * delegate's id, first from the record's own text field and otherwise from the group value of an
 * ancestor node made by the grouper named as delegate source. getDelegateGrouper then builds that
 * grouper through the factory of the spec's tree and caches it. initialize(spec) has to run before
 * any lookup, since both the factory and the new delegate take that spec.
 */
package com.zalrizo.report.tree.grouping;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTGrouper;
import com.zalrizo.report.tree.IRPTGrouperMetaData;
import com.zalrizo.report.tree.IRPTMultiGrouper;
import com.zalrizo.report.tree.IRPTParentDependentGrouper;
import com.zalrizo.report.tree.RPTGrouperFactoryRegistry;
import com.zalrizo.report.tree.RPTLevelSpec;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTRootNode;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.RPTValueSetGroupFilter;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RPTCompoundRecordFieldGrouper extends RPTGrouperBase implements IRPTParentDependentGrouper, IRPTSpecDrivenGrouper {

	/**
	 * Delegate groupers keyed by grouper id; the map is made by the no-argument initialize and
	 * filled lazily by getDelegateGrouper.
	 */
	private Map<Object, IRPTGrouper> delegateGroupers;
	private RPTTreeElementSpec spec;
	
	public RPTCompoundRecordFieldGrouper(IRPTGrouperMetaData grouperMetaData) {
		super(grouperMetaData);
		if(!(grouperMetaData instanceof RPTRecordFieldGrouperMetaData)){
			throw new IllegalStateException("Wrong metadata class "+grouperMetaData+". Should be "+RPTRecordFieldGrouperMetaData.class.getName());
		}
	}

	/**
	 * Gives a fresh empty cache; clone calls it so a copy does not share the original's delegates.
	 */
	protected void initialize(){
		this.delegateGroupers = new HashMap<>();
	}

	public Object getDelegateGrouperSource() {
		return ((RPTRecordFieldGrouperMetaData)getGrouperMetaData()).getDelegateGrouperSource();
	}
    
    public Object getRecordFieldIdentifier() {
        return ((RPTRecordFieldGrouperMetaData)getGrouperMetaData()).getRecordFieldId();
    }
    
    
    
	/* (non-Javadoc)
	 * @see com.zalrizo.report.tree.IRPTParentDependentGrouper#getGrouperDependencies()
	 */
	public Object[] getGrouperDependencies() {
		// The delegate source is the grouper whose ancestor node decides the delegate, so that
		// level is the one this grouper depends on.
		return new Object[]{getDelegateGrouperSource()};
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.report.tree.IRPTParentDependentGrouper#getGroupValue(com.zalrizo.report.record.IRPTRecord, com.zalrizo.report.tree.RPTNode)
	 */
	public Object getGroupValue(IRPTRecord record, RPTNode parent) {
		Object groupValue = null;
		Object grouperId = null;
		
		grouperId = resolveDelegateGrouperId(record, parent);
		IRPTGrouper grouper = null;
		
		
		if(grouperId != null){
			grouper = getDelegateGrouper(grouperId);
			groupValue = grouper != null ? grouper.getGroupValue(record) : null;
		}
		
		// Falls back to the one-argument form, which resolves the id from the record field alone,
		// so a parent-chain id whose grouper is missing or yields null can still be replaced.
		if(groupValue == null){ //delegate grouper null value, return default value
			groupValue = getGroupValue(record);
		}
		
		// The fallback returns null when its delegate does, so this last step keeps the result
		// non-null.
		if(groupValue == null){
			groupValue = "Undefined";
		}
		
		return groupValue;
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.report.tree.IRPTGrouper#getGroupValue(com.zalrizo.report.record.IRPTRecord)
	 */
	public Object getGroupValue(IRPTRecord record) {
		// With no parent only the record's own field can name the delegate; if none is named or no
		// grouper is found the value stays "Undefined", but a delegate that returns null makes the
		// result null.
		Object grouperId = resolveDelegateGrouperId(record, null);
		Object groupValue = "Undefined"; 
				
		if(grouperId != null){
			IRPTGrouper grouper = getDelegateGrouper(grouperId);
			if(grouper != null){
				groupValue = grouper.getGroupValue(record);
			}
		}
				
		return groupValue;
	}

	/**
	 * returns the cached delegate grouper, creating it via the grouper factory on first use
	 */
	protected IRPTGrouper getDelegateGrouper(Object grouperId) {
		IRPTGrouper result = this.delegateGroupers.get(grouperId);
		// A lookup that throws IllegalArgumentException is logged and gives null; nothing usable
		// is cached, so the next call for that id asks the factory again.
		if(result == null){
			try {
				result = RPTGrouperFactoryRegistry.getInstance().getGrouperFactory(this.spec.getTreeMetaDataIdentifier()).getGrouper(grouperId, this.spec);
				this.delegateGroupers.put(grouperId, result);
			} catch (IllegalArgumentException e) {
				GlobalSystem.getLogFacility().error().write(e);
			}
		}
		
		return result;
	}
	
	
	/* (non-Javadoc)
	 * @see com.zalrizo.report.tree.grouping.IRPTSpecDrivenGrouper#initialize(com.zalrizo.report.tree.RPTTreeElementSpec)
	 */
	public void initialize(RPTTreeElementSpec spec) {
		this.spec = spec;
	}
	/**
	 * creates the clone of this grouper instance
	 * @see com.zalrizo.report.tree.IRPTGrouper#clone()
	 */
	public Object clone(){
		RPTCompoundRecordFieldGrouper grouper = (RPTCompoundRecordFieldGrouper) super.clone();
		grouper.initialize();
		return grouper;
	}
	
	/**
	 * resolves identifier of delegate grouper
	 * @param record
	 * @param parent
	 * @return
	 */
	protected Object resolveDelegateGrouperId(IRPTRecord record, RPTNode parent){
		Object delegateGrouperId = null;
		if(record != null){
			int fieldIndex = record.getRecordContext().getFieldIndex(getRecordFieldIdentifier());
			if(fieldIndex >=0){
				// Only a non-numeric field can name a delegate; a numeric or absent field leaves
				// the id to the parent chain.
				if(!record.getRecordContext().isFieldNumericAt(fieldIndex)){
					delegateGrouperId = record.getStringFieldValueAt(fieldIndex);
				}
			}
		}
		
		if(delegateGrouperId == null){
			Object delegateGrouperSource = getDelegateGrouperSource();
			if(delegateGrouperSource != null){
				Object delegateGrouperDefiner = null;
				// Walks up to, but not including, the root; each ancestor made by the source
				// grouper overwrites the definer, so the match nearest the root wins. Example: for
				// leaf, then A (source grouper, value "region"), then root, the definer is
				// "region".
				while(parent != null && !(parent instanceof RPTRootNode)){
					if(parent.getGrouperIdentifier().equals(delegateGrouperSource)){
						delegateGrouperDefiner = parent.getGroupValue();
					}
					parent = (RPTNode) parent.getParent();
				}
				
				if(delegateGrouperDefiner != null){
					delegateGrouperId = delegateGrouperDefiner;
					
					// A definer that refers to metadata of type RPTGrouperMetaData is swapped for
					// that metadata's delegate grouper id, which may be null.
					if(delegateGrouperDefiner instanceof IRPTGrouper.IGrouperMetaDataReference){
						IRPTGrouperMetaData grouperMetaData = ((IRPTGrouper.IGrouperMetaDataReference)delegateGrouperDefiner).getGrouperMetaData();
						if(grouperMetaData instanceof RPTGrouperMetaData){
							delegateGrouperId = ((RPTGrouperMetaData)grouperMetaData).getDelegateGrouperId();
						}
					}
				}
			}
		}
		
		return delegateGrouperId;
	}
	
	public Object[] getSourceRecordDependencies(){
		Object[] dependencies = null;
		Object grouperId = getDelegateGrouperSource();

		IRPTGrouper grouper = RPTGrouperFactoryRegistry.getInstance().getGrouperFactory(this.spec.getTreeMetaDataIdentifier()).getGrouper(grouperId, this.spec);

		// When the source grouper yields several values, each value is taken as a grouper id and
		// the record fields of all those groupers are joined in a set, so a shared field appears
		// once; the values come from the level's value-set filter when one is set, else from the
		// multi grouper asked with no record or parent.
		if(grouper instanceof IRPTMultiGrouper){
			Object[] groupValues = null;			
			RPTLevelSpec levelSpec = this.spec.getLevelSpec(getIdentifier());
			if (levelSpec != null && levelSpec.getGroupFilter() instanceof RPTValueSetGroupFilter) {
				groupValues = ((RPTValueSetGroupFilter) levelSpec.getGroupFilter())
						.getValues();
			}else {
				IRPTMultiGrouper grp = (IRPTMultiGrouper) grouper;
				groupValues = grp.getGroupValues(null, null);
			}
			
			if(groupValues != null){
				Set<Object> dependencySet = new HashSet<>();
				for (int i = 0; i < groupValues.length; i++) {
					Object groupValue = groupValues[i];
					grouper = RPTGrouperFactoryRegistry.getInstance().getGrouperFactory(this.spec.getTreeMetaDataIdentifier()).getGrouper(groupValue, this.spec);
					UtilityFunctions.addAll(dependencySet, grouper.getSourceRecordDependencies());
				}
				dependencies = dependencySet.toArray();
			} else{
				// No candidate values means no record fields are needed.
				dependencies = EmptyArrays.OBJECT_ARRAY;
			}
		} else{
			dependencies = grouper.getSourceRecordDependencies();
		}
		
		return dependencies;
	}
}
