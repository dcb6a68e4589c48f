package com.zalrizo.eltrader.message;

import java.util.Iterator;

/**
 * Let you to walking through of ELTFieldGroup, for users of this class
 * suplly realisation of abstract methods to perform required actions.
 */

public abstract class ELTFieldGroupWalker {

	/**
	 * Visits the group, its fields in content order, and nested groups depth-first. An Iterator
	 * item in the content holds the instances of a repeating group.
	 */
	public void walkThrough(ELTFieldGroup fieldGroup) {
		// The lock is held for the whole subtree, and each nested group locks itself too. The end
		// callback runs after the lock is released.
		synchronized (fieldGroup) {
			fieldGroupStartMet(fieldGroup);

			Iterator iter = fieldGroup.getContent();

			while (iter.hasNext()) {
				Object obj = iter.next();
				if (obj instanceof Iterator) {
					Iterator it = (Iterator) obj;
					while (it.hasNext()) {
						walkThrough((ELTFieldGroup) it.next());
					}
				} else if (obj instanceof ELTField) {

					fieldMet((ELTField) obj, fieldGroup);
				}
			}
		}

		fieldGroupEndMet(fieldGroup);
	}

	abstract protected void fieldGroupStartMet(ELTFieldGroup fieldGroup);

	abstract protected void fieldMet(ELTField field, ELTFieldGroup fieldGroup);

	abstract protected void fieldGroupEndMet(ELTFieldGroup fieldGroup);
}
