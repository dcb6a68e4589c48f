/*
 * Keeps all non-metadata fields in one int-keyed hash map. Every operation is a direct map call
 * preceded by the owner's optional check, and iteration follows the map's order.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.util.Iterator;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
final class ELTNonMetaDataFieldCollectionUnorderedMapBased extends ELTNonMetaDataFieldCollectionBase
{
	private IntToObjectHashMap<ELTField> fieldMap;


	ELTNonMetaDataFieldCollectionUnorderedMapBased(ELTIndexedFieldGroup owner)
	{
		super(owner);

		fieldMap = new IntToObjectHashMap<ELTField>();
	}


	/**
	 * Copies the map, then overwrites each entry with a clone of its field, so the copy shares no
	 * ELTField with this collection.
	 */
	@Override
	public ELTNonMetaDataFieldCollectionUnorderedMapBased clone()
	{
		ELTNonMetaDataFieldCollectionUnorderedMapBased that =
			(ELTNonMetaDataFieldCollectionUnorderedMapBased)super.clone();

		that.fieldMap = (IntToObjectHashMap<ELTField>)this.fieldMap.clone();

		for (IntToObjectHashMap.Entry entry : (Set<IntToObjectHashMap.Entry>)(Set)this.fieldMap.entrySet())
		{
			that.fieldMap.put(entry.getKey(), (ELTField)((ELTField)entry.getValue()).clone());
		}

		return that;
	}


	@Override
	public ELTField put(ELTField field)
	{
		if (ELTIndexedFieldGroup.CME_CHECK)
		{
			owner_.doCMECheck();
		}

		return fieldMap.put(field.tag(), field);
	}


	@Override
	public ELTField get(int tag)
	{
		if (ELTIndexedFieldGroup.CME_CHECK)
		{
			owner_.doCMECheck();
		}

		return fieldMap.get(tag);
	}


	@Override
	public ELTField remove(int tag)
	{
		if (ELTIndexedFieldGroup.CME_CHECK)
		{
			owner_.doCMECheck();
		}

		return fieldMap.remove(tag);
	}


	@Override
	public boolean containsKey(int tag)
	{
		if (ELTIndexedFieldGroup.CME_CHECK)
		{
			owner_.doCMECheck();
		}

		return fieldMap.containsKey(tag);
	}


	@Override
	public int size()
	{
		if (ELTIndexedFieldGroup.CME_CHECK)
		{
			owner_.doCMECheck();
		}

		return fieldMap.size();
	}


	@Override
	public void clear()
	{
		if (ELTIndexedFieldGroup.CME_CHECK)
		{
			owner_.doCMECheck();
		}

		fieldMap.clear();
	}


	/**
	 * Clears each field's value but leaves the fields in the map, so size and containsKey are
	 * unchanged. The walk uses the map's getFirstEntry/getNextEntry cursor.
	 */
	@Override
	public void clearFieldValues()
	{
		if (ELTIndexedFieldGroup.CME_CHECK)
		{
			owner_.doCMECheck();
		}

		for (IntToObjectHashMap.Entry entry = fieldMap.getFirstEntry(); entry != null;
			entry = fieldMap.getNextEntry())
		{
			((ELTField)entry.getValue()).clear();
		}
	}


	/**
	 * Delegates straight to the map's values iterator, so iteration order and removal follow the
	 * map.
	 */
	@Override
	protected Iterator<ELTField> iteratorImpl()
	{
		return fieldMap.values().iterator();
	}
}
