/*
 * Builds readable correction hints for problems in tree-level metadata. Each static factory makes
 * a throwaway creator bound to a level id and calls createSolution with a type code: codes 0, 1
 * and 2 use the inherited handling, while REMOVE_LEVEL and SET_ORIGINAL_FIELDS are formatted here.
 * The templates carry $(levelId) and $(fieldIds) placeholders. TreeItemsValueProvider fills in the
 * level id wrapped in double quotes and leaves every other key to the base provider.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.util.correction.RPTBaseSolutionCreator;

public class RPTTreeSolutionCreator extends RPTBaseSolutionCreator {

	public final static int REMOVE_LEVEL          = 3;
	public final static int SET_ORIGINAL_FIELDS          = 4;
	
	protected Object levelId_;
	
	/**
	 * Private, so instances exist only inside the static factories, one per message.
	 */
	private RPTTreeSolutionCreator(Object levelId){
	    super();
	    levelId_ = levelId;
	}
	
	protected RPTBaseSolutionCreator.ItemsValueProvider createValueProvider(){
	    return new TreeItemsValueProvider();
	}
	
	protected String createSolution(int type, Object []objs) {
		// The inherited result is computed for every type, then replaced for the two tree-specific
		// codes.
		String solution = super.createSolution(type,objs);
		
		if(type == REMOVE_LEVEL) 
			solution = formatter_.format(getRemoveLevelSolution(),itemsValueProvider_);
		else if(type == SET_ORIGINAL_FIELDS)
			solution = formatter_.format(getSetOriginalFieldsSolution(),itemsValueProvider_);
		return solution;
	}
	
	protected String getAddFieldsSolution(boolean singleField){
		String solution = "fields";
		if(singleField) solution = "field";
		// For example, with singleField true this yields "Add field $(fieldIds) on level
		// $(levelId)." before the placeholders are filled.
		solution = "Add " + solution + " $(fieldIds) on level $(levelId).";
		return solution;
	}
	protected String getRemoveFieldsSolution(boolean singleField){
		String solution = "fields";
		if(singleField) solution = "field";
		solution = "Remove " + solution + " $(fieldIds) from level $(levelId).";
		return solution;
	}
	protected String getRemoveFieldDuplsSolution(){
		return "Remove all duplicates of field $(fieldIds) on level $(levelId).";
	}
	
	protected String getRemoveLevelSolution(){
		return "Remove level $(levelId).";
	}
	
	protected String getSetOriginalFieldsSolution() {
		return "Apply original field set to level $(levelId).";
	}
	
	public static String createAddSolution(Object levelId,Object []fieldIds){
	    
	    return (new RPTTreeSolutionCreator(levelId))
	        			.createSolution(0,fieldIds);
	}
	
	public static String createRemoveSolution(Object levelId, Object []fieldIds){
	    
	    return (new RPTTreeSolutionCreator(levelId))
	        			.createSolution(1,fieldIds);
	}
	
	public static String createRemoveDuplsSolution(Object levelId, Object fieldId){
	    
	    return (new RPTTreeSolutionCreator(levelId))
	    			.createSolution(2,new Object[] {fieldId});
	}
	
	public static String createRemoveLevelSolution(Object levelId){
	    
	    return (new RPTTreeSolutionCreator(levelId))
	    			.createSolution(REMOVE_LEVEL,new Object[] {levelId});
	}
	
	public static String createSetOriginalFieldsSolution(Object levelId){
	    
	    return (new RPTTreeSolutionCreator(levelId))
	    			.createSolution(SET_ORIGINAL_FIELDS,new Object[] {levelId});
	}
	
	
	protected class TreeItemsValueProvider 
			  extends RPTBaseSolutionCreator.ItemsValueProvider {
		
        public Object getValue(Object key) {
            
            // For level id L1 this returns "L1" in quotes, so the remove-level hint reads Remove
            // level "L1".; a null id becomes "null" in quotes.
            if(key.equals("levelId"))
            	return "\"" + levelId_ + "\"";
            return super.getValue(key);
        }
	}
}
