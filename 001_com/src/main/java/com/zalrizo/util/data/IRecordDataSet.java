package com.zalrizo.util.data;

import java.util.Enumeration;

/**
 * Interface to handle data from table row by row.
 *
 * @param <T> The type of element to be added/retrieved.
 */
public interface IRecordDataSet<T>
{
	/**
	 * Gets dataset name.
	 * @return Dataset name.
	 */
	String name();

	/**
	 * Puts element into the storage.
	 * @param element Element to put into the storage.
	 */
	void addElement(T element);

	/**
	 * Retrieves all elements from the storage for e.g. UPDATEs or INSERTing/DELETEing elements one by one at once.
	 * @return Dataset elements.
	 */
	Enumeration<T> elements();
}
