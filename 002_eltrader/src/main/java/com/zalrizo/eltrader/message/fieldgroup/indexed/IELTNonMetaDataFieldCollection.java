/*
 * Declares a cloneable, iterable collection of ELTField keyed by int tag, with an owner, single
 * and bulk insertion, lookup, removal, and clearing of either the fields or only their values.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.message.ELTField;

public interface IELTNonMetaDataFieldCollection extends Cloneable, Iterable<ELTField>
{
	IELTNonMetaDataFieldCollection clone();


	void setOwner(ELTIndexedFieldGroup owner);


	ELTField put(ELTField field);


	void putAll(IELTNonMetaDataFieldCollection fieldCollection);


	ELTField get(int tag);


	ELTField remove(int tag);


	boolean containsKey(int tag);


	int size();


	void clear();


	void clearFieldValues();
}
