package com.zalrizo.util;

import java.io.Serializable;

/**
 * Interface to compare object
 *
 */
public interface IEqualComparator extends Serializable{

	/**
	 * Return true uf both object are equal.
	 * @param object1 : first object to compare.
	 * @param object2 : seconde object to compare
	 * @return true if both object are equal.
	 */
	public boolean isEqual(Object object1, Object object2);
}
