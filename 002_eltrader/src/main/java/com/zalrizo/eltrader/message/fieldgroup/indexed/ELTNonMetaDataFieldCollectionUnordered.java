/*
 * Stores non-metadata fields in two tiers. A tag that tagIndex maps to a slot lives in a fixed
 * array sized by the index's tag count, and any other tag goes into an overflow hash map. put, get
 * and remove each pick the tier from the index lookup. arrayFieldCount tracks occupied array
 * slots, so size adds it to the map size without scanning. Iteration yields array slots in index
 * order, then overflow fields in map order.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
final class ELTNonMetaDataFieldCollectionUnordered extends ELTNonMetaDataFieldCollectionBase
{
	@Nonnull
	private final ELTNonMetaDataFieldCollectionIndex tagIndex;
	@Nonnull
	private ELTField[] fieldArray;
	@Nonnull
	private IntToObjectHashMap<ELTField> overflowFields;

	/**
	 * Must equal the number of non-null entries in fieldArray; every path that fills or empties a
	 * slot adjusts it.
	 */
	private int arrayFieldCount;


	ELTNonMetaDataFieldCollectionUnordered(
		@Nonnull ELTIndexedFieldGroup owner,
		@Nonnull ELTNonMetaDataFieldCollectionIndex tagIndex)
	{
		super(owner);

		overflowFields = new IntToObjectHashMap<ELTField>();
		arrayFieldCount = 0;

		this.tagIndex = tagIndex;

		fieldArray = new ELTField[this.tagIndex.getTagCount()];
	}


	/**
	 * Deep copy: the array and map are copied first, then each field is replaced by its own clone,
	 * so the copy shares no ELTField with this collection.
	 */
	@Override
	public ELTNonMetaDataFieldCollectionUnordered clone()
	{
		ELTNonMetaDataFieldCollectionUnordered that =
			(ELTNonMetaDataFieldCollectionUnordered)super.clone();

		that.fieldArray = this.fieldArray.clone();
		that.overflowFields = (IntToObjectHashMap<ELTField>)this.overflowFields.clone(); // super shallow copy

		int length = fieldArray.length;

		for (int i = 0; i < length; ++i)
		{
			ELTField field = fieldArray[i];

			if (field != null)
			{
				that.fieldArray[i] = (ELTField)field.clone();
			}
		}

		for (IntToObjectHashMap.Entry entry : (Set<IntToObjectHashMap.Entry>)(Set)this.overflowFields.entrySet())
		{
			that.overflowFields.put(entry.getKey(), (ELTField)((ELTField)entry.getValue()).clone());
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

		// A negative index means the tag has no array slot. Replacing an occupied slot returns the
		// old field and leaves the count unchanged.
		int tagIndex = this.tagIndex.getTagIndex(field.tag());

		if (tagIndex >= 0)
		{
			ELTField old = fieldArray[tagIndex];
			fieldArray[tagIndex] = field;

			if (old == null)
			{
				++arrayFieldCount;
			}

			return old;
		}
		else
		{
			return overflowFields.put(field.tag(), field);
		}
	}


	@Override
	public ELTField get(int tag)
	{
		if (ELTIndexedFieldGroup.CME_CHECK)
		{
			owner_.doCMECheck();
		}

		int tagIndex = this.tagIndex.getTagIndex(tag);

		if (tagIndex >= 0)
		{
			return fieldArray[tagIndex];
		}
		else
		{
			return overflowFields.get(tag);
		}
	}


	@Override
	public ELTField remove(int tag)
	{
		if (ELTIndexedFieldGroup.CME_CHECK)
		{
			owner_.doCMECheck();
		}

		int tagIndex = this.tagIndex.getTagIndex(tag);

		if (tagIndex >= 0)
		{
			ELTField old = fieldArray[tagIndex];
			fieldArray[tagIndex] = null;

			if (old != null)
			{
				--arrayFieldCount;
			}

			return old;
		}
		else
		{
			return overflowFields.remove(tag);
		}
	}


	@Override
	public boolean containsKey(int tag)
	{
		if (ELTIndexedFieldGroup.CME_CHECK)
		{
			owner_.doCMECheck();
		}

		return get(tag) != null;
	}


	@Override
	public int size()
	{
		if (ELTIndexedFieldGroup.CME_CHECK)
		{
			owner_.doCMECheck();
		}

		return arrayFieldCount + overflowFields.size();
	}


	@Override
	public void clear()
	{
		if (ELTIndexedFieldGroup.CME_CHECK)
		{
			owner_.doCMECheck();
		}

		Arrays.fill(fieldArray, null);
		arrayFieldCount = 0;
		overflowFields.clear();
	}


	/**
	 * Keeps every field in place and only clears its value, so size and iteration are unchanged.
	 */
	@Override
	public void clearFieldValues()
	{
		if (ELTIndexedFieldGroup.CME_CHECK)
		{
			owner_.doCMECheck();
		}

		for (ELTField field : fieldArray)
		{
			if (field != null)
			{
				field.clear();
			}
		}

		for (ELTField field : (Collection<ELTField>)(Collection)overflowFields.values())
		{
			field.clear();
		}
	}


	/**
	 * hasNext itself advances to the next field and caches it, so each next must be preceded by
	 * exactly one hasNext. A second hasNext without a next moves past a field, and next returns
	 * null once hasNext has returned false.
	 */
	@Override
	protected Iterator<ELTField> iteratorImpl()
	{
		return new Iterator<ELTField>()
		{
			@Override
			public boolean hasNext()
			{
				nextField = null;
				arrayPosition++;

				while (arrayPosition < fieldArray.length)
				{
					nextField = fieldArray[arrayPosition];

					if (nextField != null)
					{
						return true;
					}

					arrayPosition++;
				}

				if (overflowIterator.hasNext())
				{
					nextField = overflowIterator.next();
					return true;
				}

				return false;
			}


			@Override
			public ELTField next()
			{
				return nextField;
			}


			@Override
			public void remove()
			{
				// Once the array is exhausted, arrayPosition equals fieldArray.length and removal
				// goes to the overflow iterator. Otherwise the current array slot is cleared and
				// the count adjusted.
				if (arrayPosition < fieldArray.length)
				{
					fieldArray[arrayPosition] = null;
					--arrayFieldCount;
				}
				else
				{
					overflowIterator.remove();
				}
			}


			private ELTField nextField;
			private int arrayPosition = -1;
			private Iterator<ELTField> overflowIterator = overflowFields.values().iterator();
		};
	}
}
