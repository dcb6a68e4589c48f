/*
 * Keeps, for each node, one double whose raw bits pack a running sum of child numbers together
 * with a count of children lacking a number. Full recomputation walks all children. An incremental
 * update adjusts the stored sum and counter from a single child's old and new values. Static
 * helpers split and compose packed values, and RPTAllOrNoneSummationField also calls them.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;

public abstract class RPTAllOrNoneSummationHelperFieldBase extends RPTParentUpdatingFieldBase {

	
	
	// the low 15 bits of the raw double hold a counter, the remaining bits hold the number
	private static long counterMask = 0x0000000000007FFFL;
	/**
	 * The number part is the double with its low 15 mantissa bits cleared, leaving 38 significant
	 * bits; the counter can hold 0 to 32767.
	 */
	private static long numberMask =    0xFFFFFFFFFFFF8000L;
	public RPTAllOrNoneSummationHelperFieldBase(IRPTTreeFieldMetaData metaData){
		super(metaData);
	}
	
	public static String getTypeDescription(){
		return "All or none summation field base helper";
	}
	
	
	/**
	 * A child counts as missing when its number is NaN or its own counter is above zero. Missing
	 * to present lowers the counter and adds the new number. Present to missing raises the counter
	 * and subtracts the old number. Present to present swaps old for new. Example: stored sum 10
	 * with counter 1, and a child going from NaN to 4, gives sum 14 with counter 0.
	 */
	public double getNumericValue(RPTEvent event, RPTTreeElement treeElement, RPTNode node, RPTNode eventNode, int eventType) {
		double current = node.getNumericFieldValue(getTag());
		if(Double.isNaN(current))
			current = 0;
		double numberPart = getNumberPart(current);
		long counter = getCounterPart(current);

		double eventNodeNumber = getActualNumericChildValue(getTag(), eventNode, eventType); 
		double eventNodeCounter = getCounterPart(eventNodeNumber); 
		eventNodeNumber = getNumberPart(eventNodeNumber);
		if(!Double.isNaN(eventNodeCounter) && eventNodeCounter > 0)
			eventNodeNumber = Double.NaN;
		
		double eventNodeOldNumber = getPreviousNumericChildValue(getTag(), eventNode, eventType);
		double eventNodeOldCounter = getCounterPart(eventNodeOldNumber); 
		eventNodeOldNumber = getNumberPart(eventNodeOldNumber);
		if(!Double.isNaN(eventNodeOldCounter) && eventNodeOldCounter > 0)
			eventNodeOldNumber = Double.NaN;
		
		double vSum;
		if(Double.isNaN(eventNodeOldNumber) && !Double.isNaN(eventNodeNumber)){
			counter -= 1;
			vSum = numberPart + eventNodeNumber;
		}else if(!Double.isNaN(eventNodeOldNumber) && Double.isNaN(eventNodeNumber)){
			counter += 1;
			vSum = numberPart - eventNodeOldNumber;
		}else{
			// When both old and new are NaN, the sum stays as it is.
			vSum = Double.isNaN(eventNodeNumber) ? numberPart : numberPart - eventNodeOldNumber + eventNodeNumber;
		}
		return composeDouble(vSum, counter);
	}

	/**
	 * Example: children holding 3, NaN and 5 give sum 8 with counter 1; a node with no children
	 * gives 0 with counter 0.
	 */
	protected double getNodeNumericValue(RPTNode parent, RPTTreeElement treeElement, RPTEvent event){
		int cc = parent.getChildCount();
		
		double totalSum = 0.0;
		long counter = 0;
		
		for(int i = 0; i < cc; i++){
			RPTNode childNode = (RPTNode)parent.getChildAt(i);
			
			double childNumber = childNode.getNumericFieldValue(getTag());
			double childNodeCounter = getCounterPart(childNumber); 
			childNumber = getNumberPart(childNumber);
			// A child whose own counter is nonzero counts as missing even if its number part is a
			// number.
			if(!Double.isNaN(childNodeCounter) && childNodeCounter > 0)
				childNumber = Double.NaN;
			if(!Double.isNaN(childNumber)){
				totalSum += getNumberPart(childNumber);
			}else{
				counter++;
			}
		}
		return composeDouble(totalSum, counter);
	}

	protected String getNodeStringValue(RPTNode parent, RPTTreeElement treeElement, RPTEvent event){
		throw new IllegalStateException("Summation is not implemented for strings");
	}
	
	protected String getLeafStringValue(RPTNode parent, RPTTreeElement treeElement, RPTEvent event){
		throw new IllegalStateException("Summation is not implemented for strings");
	}
	
	public String getStringValue(RPTEvent event, RPTTreeElement treeElement, RPTNode node, RPTNode eventNode, int eventType) {
		throw new IllegalStateException("Summation is not implemented for strings");
	}	
	
	public static double getNumberPart(double value){
		long l = Double.doubleToRawLongBits(value);
		// Clearing the low bits loses up to 15 bits of precision in the number.
		return Double.longBitsToDouble(l & numberMask);
	}
	
	public static long getCounterPart(double value){
		long l = Double.doubleToRawLongBits(value);
		return l & counterMask;
	}
	
	/**
	 * Counter bits above the 15th are dropped, so 32768 packs as 0.
	 */
	public static double composeDouble(double numberPart, long counterPart){
		long n = Double.doubleToRawLongBits(numberPart);
		long c = counterPart;
		return Double.longBitsToDouble((n & numberMask) | (c & counterMask)); 
	}
	
	/**
	 * Standalone check, not called by the field code.
	 */
	public static void main(String args[]){
		double number = 273000000000.;
		
		// find the first whole number that loses precision when masked
		while((double)((long)number) ==  getNumberPart(number)){
			number++;
			
		}
		System.out.println("NUMBER IS:" + (number));
	}
}
