/*
 * Describes a tree event as an ordered array of per-level node contexts and answers lookups by
 * array index or by level identifier, with identifier lookups remembered in a transient map. The
 * identifier of the final array element is recorded as the last level. Equality and hashing depend
 * only on the level contexts. createEventExternalizationHelper merges this context with a more
 * specific tree context. Levels both contexts share are intersected, and levels the other lacks
 * become empty. The merged result, carrying the other context's last level, is passed together
 * with this context to a tree externalization helper.
 */
package com.zalrizo.report.tree.event;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.RPTEventExternalizationHelper;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.tree.IRPTNodeContext;
import com.zalrizo.report.tree.RPTTreeLevelData;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.UtilityFunctions;

import java.util.HashMap;

public class RPTTreeEventContext implements IRPTEventContext, Cloneable {

	private static final long serialVersionUID = 1L;

	
	/**
	 * Kept in the order given, with index 0 first and the final element defining the last level;
	 * the caller's array is stored and returned as is, not copied.
	 */
	private IRPTNodeContext []levelContexts;
	
	private Object lastLevelIdentifier;	

	/**
	 * Remembers identifier lookups, including misses stored as null; being transient, it starts
	 * out null after deserialization and is rebuilt lazily.
	 */
	private transient HashMap<Object, IRPTNodeContext> levelContextCache;
	
	public RPTTreeEventContext(IRPTNodeContext []contexts){
		setNodeContexts(contexts);
	}
	
	/**
	 * mergeWith uses this to give the merged levels the other context's last level; this(contexts)
	 * sets a last level first, and the next line overwrites it.
	 */
	protected RPTTreeEventContext(IRPTNodeContext []contexts, Object lastLevelIdentifier){
		this(contexts);
		this.lastLevelIdentifier = lastLevelIdentifier;
	}
	
	protected void setNodeContexts(IRPTNodeContext []contexts){
		if(contexts == null)
			throw new IllegalArgumentException("Contexts array cannot be null");
		levelContexts = contexts;
		// An empty array gives a null last level, so isLastLevel is then false for any non-null
		// identifier.
		lastLevelIdentifier = levelContexts.length > 0 ? levelContexts[levelContexts.length - 1].getLevelIdentifier() : null; 
	}

	public IRPTNodeContext[] getNodeContexts(){
		return levelContexts;
	}
	

	public int getLevelCount(){
		return levelContexts.length;
	}
	
	public IRPTNodeContext getLevelContextAt(int levelIndex){
		return levelContexts[levelIndex];
	}
	
	/**
	 * The first query for an identifier scans the levels in order; the answer is cached even when
	 * null. Example: levels A, B, C; querying B stops at index 1 and caches B, while querying X
	 * caches X as null, so repeated queries for X skip the scan.
	 */
	public IRPTNodeContext getLevelContext(Object levelIdentifier){
		IRPTNodeContext ret = null;
		if(levelContextCache == null || !levelContextCache.containsKey(levelIdentifier)){
			for(int i = 0; i < getLevelCount(); i++){
				IRPTNodeContext pc = getLevelContextAt(i);
				// Each level's identifier must be non-null, or this comparison throws
				// NullPointerException.
				if(pc.getLevelIdentifier().equals(levelIdentifier)){
					ret = pc;
					break;
				}
			}
			if(levelContextCache == null)
				levelContextCache = new HashMap<Object, IRPTNodeContext>();
			levelContextCache.put(levelIdentifier, ret);
		}else{
			ret = levelContextCache.get(levelIdentifier);
		}
		return ret;
	}
	
	public boolean isLastLevel(Object levelIdentifier){
		// A null argument throws NullPointerException.
		return levelIdentifier.equals(lastLevelIdentifier);
	}
	
	public int hashCode(){
		int hashCode = 1;

		for(int row = 0; row < levelContexts.length; row++){
			// Folds each level's hash in array order with multiplier 31; the cache and last level
			// are left out, matching equals.
			hashCode = 31 * hashCode + levelContexts[row].hashCode();
		}	
		
		return hashCode;
	}
	
	public boolean equals(Object o){
		if(o == this)
			return true;
		if(!(o instanceof RPTTreeEventContext))
			return false;
		
		RPTTreeEventContext tec = (RPTTreeEventContext)o;
		
		// Two contexts with the same levels but different last-level identifiers compare equal.
		return UtilityFunctions.propertiesEqual(levelContexts, tec.levelContexts);
	}	
	
	public String toString(){
		StringBuffer buf = new StringBuffer(super.toString());
		buf.append(":\n");
		
		for(int level = 0; level < levelContexts.length; level++){
			buf.append(levelContexts[level]);
			buf.append("\n");
		}
		return buf.toString();
	}
	
	/**
	 * The result has exactly this context's levels, in this context's order, and levels found only
	 * in the other context are dropped. Example: this holds A, B, C and the other holds A, C; A is
	 * kept if equal or intersected if not, B becomes empty, C is handled like A, and the last
	 * level is C from the other context.
	 */
	private RPTTreeEventContext mergeWith(RPTTreeEventContext tec){
		IRPTNodeContext []mergedLevels = new IRPTNodeContext[levelContexts.length];
	
		for(int i = 0; i < levelContexts.length; i++){
			IRPTNodeContext tmp = tec.getLevelContext(levelContexts[i].getLevelIdentifier());
			if(tmp != null){
				if(!levelContexts[i].equals(tmp)){
					mergedLevels[i] = createLevelContext(levelContexts[i].getLevelIdentifier(), levelContexts[i], tmp);
				}else{
					mergedLevels[i] = levelContexts[i];
				}
			}else{
				mergedLevels[i]  = createEmptyLevelContext(levelContexts[i].getLevelIdentifier());
			}
		}			
		
		// The other context must have at least one level, or this index throws
		// ArrayIndexOutOfBoundsException.
		Object lastLevelIdentifier = tec.getLevelContextAt(tec.getLevelCount() - 1).getLevelIdentifier();
		return new RPTTreeEventContext(mergedLevels, lastLevelIdentifier);
	}

	/**
	 * Returns null when the argument is not a tree event context.
	 */
	public RPTEventExternalizationHelper createEventExternalizationHelper(IRPTEventContext specificEventContext){
		RPTTreeEventExternalizationHelper ret = null;
		if(specificEventContext instanceof RPTTreeEventContext){
			RPTTreeEventContext pec = (RPTTreeEventContext)specificEventContext;
			RPTTreeEventContext mergedEventContext = mergeWith(pec);
			ret = new RPTTreeEventExternalizationHelper(this, mergedEventContext);
		}
		return ret;
	}	
	
	protected IRPTNodeContext createLevelContext(Object levelIdentifier, IRPTRecordContext rc1, IRPTRecordContext rc2){
		IRPTRecordContext ic = RPTUtilityFunctions.createIntersectionRecordContext(rc1, rc2);
		return new LevelContext(levelIdentifier, ic);
	}

	protected  IRPTNodeContext createEmptyLevelContext(Object levelIdentifier){
		return new LevelContext(levelIdentifier, new Object[0], new int[0]);
	}
	
	/**
	 * Builds level data either from a record context or from explicit field ids and groups; empty
	 * arrays give a level with no fields.
	 */
	static class LevelContext extends RPTTreeLevelData{
		private static final long serialVersionUID = 1L;
		
		public LevelContext(Object levelIdentifier, IRPTRecordContext recordContext){
			super(levelIdentifier);
			initialize(recordContext);
		}

		public LevelContext(Object levelIdentifier, Object []levelFieldIds, int []levelFieldGroups){
			super(levelIdentifier);
			initialize(levelFieldIds, levelFieldGroups);
		}
	}	
}
