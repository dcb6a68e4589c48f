/*
 * Gives empty bodies to all three walker callbacks. A subclass overrides only the ones it needs,
 * while walkThrough still visits the whole group.
 */
package com.zalrizo.eltrader.message;

/**
 * Do-nothing implementation of the <code>ELTFieldGroupWalker</code> class. 
 */
public class ELTFieldGroupWalkerAdapter extends ELTFieldGroupWalker {
	
	@Override
	protected void fieldGroupStartMet(ELTFieldGroup fieldGroup) {}
	
	@Override
	protected void fieldMet(ELTField field, ELTFieldGroup fieldGroup) {}

	@Override
	protected void fieldGroupEndMet(ELTFieldGroup fieldGroup) {}
}
