package com.zalrizo.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/** This class provides a wrapper for DefaultSelectedValue where the displayed string
 * of the selected value is the DESCRIPTION. Values, optional aliases and optional
 * descriptions are passed in as parallel iterators.
 */
public class DescriptionSelectedValue extends DefaultSelectedValue
{
	/**
     * Characters that, when a label starts with one of them, make its pair sort first.
     */
    private static final char bracketChars[] = {'<', '('};

    /** Just the descriptions. */
    public static final int DESCRIPTION_ONLY_MODE = 0;

    /** Just the values. */
    public static final int VALUE_ONLY_MODE = 1;

    /** Descriptions first, then values.*/
    public static final int DESCRIPTION_VALUE_MODE = 2;

    /** Values first, then descriptions. */
    public static final int VALUE_DESCRIPTION_MODE = 3;

	/** Constructs a selected value showing the descriptions */
    public DescriptionSelectedValue( Iterator<Object> pValuesIterator, Iterator<String> pAliasIterator,
    		                         Iterator<Object> pDescriptionsIterator )
    {
    	// The default mode shows only descriptions, sorted ascending, case-insensitively by label.
    	this (pValuesIterator, pAliasIterator, pDescriptionsIterator, DESCRIPTION_ONLY_MODE, IFieldMetaData.SortMode.ASCENDING);
    }

    /** Constructs a selected value with a given mode. */
    public DescriptionSelectedValue( Iterator<Object> pValuesIterator, Iterator<String> pAliasIterator,
    		                         Iterator<Object> pDescriptionsIterator, int pDisplayMode, IFieldMetaData.SortMode pSortMode)
    {
    	// The list is created even when there are no values, so every lookup works on an empty
    	// list and returns -1.
    	values_ = new ArrayList<>();

        // Array iterator that provides the values_ list.
        if (pValuesIterator != null)
        	fillPairList(pValuesIterator, pAliasIterator,
        			     pDescriptionsIterator, pDisplayMode, pSortMode);
    }

    /** Returns the index of the value in the values_ list */
	public int indexOfValue( Object pValue )
    {
		// Linear scan over the value field with UtilityFunctions.eq, so the first pair whose value
		// matches wins; returns -1 when nothing matches.
		int count = values_.size();
		for (int i = 0; i < count; i++)
			if (UtilityFunctions.eq(pValue,((ObjectPair) values_.get(i)).value))
				return i;
		return -1;
    }

    /** Returns the index of the description in the values_ list */
	public int indexOfDescription( Object pDescription )
    {
		// pDescription must not be null, since equals is called on it; setSelectedDescription
		// guards this.
		int count = values_.size();
		for (int i = 0; i < count; i++)
			if (pDescription.equals(((ObjectPair) values_.get(i)).description))
				return i;
		return -1;
    }

	/**
	 * Sets the currently selected value, and assigns its corresponding index.
	 * If value is null or if value doesn't match any of the values,
	 * then the selected index is set to -1.
	 */
	public void setSelectedValueAbbreviation( String abbrev )
	{
		if (abbrev != null)
		{
			int pos = indexOfValue(abbrev);
			// indexOfValue only returns -1 on a miss, so every negative result becomes exactly -1.
			if (pos < 0) pos = -1;   // Treat unassociated values the same as those not present.
			setSelectedIndex(pos);
		}
		else
			setSelectedIndex(-1);
	}

	/** Returns the currently selected value, or null if one is not selected */
	public String getSelectedValueAbbreviation () {
		// A pair with a null value would throw here; the pair constructor accepts a null value,
		// but fillPairList calls toString on it first.
		return (getSelectedIndex() >= 0) ? ((ObjectPair) values_.get(getSelectedIndex())).value.toString() : null;
	}

	/** Returns the value of the pair whose label equals the given display string, or null. */
	public String getValueAbbrevation (String display) {
		int valuesCount = values_.size();
		for (int index = 0; index < valuesCount; index++) {
			ObjectPair p = (ObjectPair) values_.get(index);
			// Compares against the built label, which includes any alias prefix and the
			// display-mode formatting, not against the raw description.
			if (p.label.equals(display))
				return p.value.toString();
		}
		return null;
	}

	/** Sets the currently selected Description. If the Description is null or not
	 * in the descriptions list, the selected index is set to -1. */
	public void setSelectedDescription( String pValue )
	{
    	// A description that is not found gives -1 from indexOfDescription, so it clears the
    	// selection just as null does.
    	setSelectedIndex((pValue != null) ? indexOfDescription(pValue) : -1);
	}

	/** Returns the currently selected Description, or an empty string if one is not selected */
	public String getSelectedDescription()
	{
    	// Returns the raw description, not the display label, so the alias and the value
    	// decoration are left out.
    	return (getSelectedIndex() == -1) ? "" : ((ObjectPair) values_.get(getSelectedIndex())).getDescription();
	}

    /** Converts the current value to a String. */
	@Override
	public String toString() {
		return (getSelectedIndex() == -1) ? "" : ((ObjectPair) values_.get(getSelectedIndex())).getDescription();
	}

	/**
	 * Fills the object pair list, then sorts the different pairs.
	 * Most of the time, the alias will be 'null'.
	 */
    protected void fillPairList(Iterator<Object> pValuesIterator, Iterator<String> pAliasIterator,
    		                    Iterator<Object> pDescriptionsIterator, int pDisplayMode,
                                IFieldMetaData.SortMode pSortMode)
    {
    	// Array iterator that provides the values_ list.
        if (pValuesIterator != null)
        {
        	// Create the list of Pairs; a missing description falls back to the value.
        	while (pValuesIterator.hasNext())
        	{
        		// The alias and description iterators are consumed in step with the values; if
        		// either runs out early, the remaining pairs get a null alias or fall back to the
        		// value's text.
        		Object value = pValuesIterator.next();
            	String description;
            	Object descr = (pDescriptionsIterator != null && pDescriptionsIterator.hasNext()) ? pDescriptionsIterator.next() : null;
            	description = (descr != null) ? descr.toString() : null;
        		// value.toString() is also evaluated when a description exists, so a null value
        		// throws a NullPointerException here.
        		values_.add(new ObjectPair(value,
        				   (pAliasIterator != null && pAliasIterator.hasNext()) ? pAliasIterator.next() : null,
        				   (description != null) ? description : value.toString(), pDisplayMode, pSortMode));
        	}

        	// Sorts by ObjectPair.compareTo: bracketed labels first, then aliased pairs, then by
        	// the sort mode.
        	Collections.sort(values_);
        }
    }

	/**
	 * This class represents a value/description pair. Most of the time, the 'alias'
	 * attribute is 'null'. It is used to make a distinction between two pairs in
	 * a given combo box to represent widget descriptions such as '(none)'.
	 */
	public static class ObjectPair implements Comparable<ObjectPair>
	{
		/** Separator between Pair alias and label. */
		private static final String SEPARATOR = " - ";

		/** Internal value portion, this is the value that is used internally. */
		private final Object value;

		/** Optional alias, prefixed to the label. */
		private final String alias;

		/** User-readable description portion of this pair. */
		private final String description;

		/** Label used for sorting and display by this object. */
		private final String label;

		/** How the values will be sorted. */
		private IFieldMetaData.SortMode sortMode;

        /** Initializes the object pair with the specified value and description. */
		public ObjectPair(Object pValue, String pAlias, String pDescription, int pDisplayMode, IFieldMetaData.SortMode pSortMode)
		{
			// The sort mode is stored on each pair, because compareTo uses the mode of the
			// receiving pair.
			value = pValue;
    		alias = pAlias;
    		description = pDescription;
    		sortMode = pSortMode;

    		// If there is no description, force display mode to show the value.
    		if (description == null || description.trim().length() == 0 || description.equals(value))
    			pDisplayMode = VALUE_ONLY_MODE;

    		// Build the label.
    		label = ((alias != null) ? alias + SEPARATOR : "") +
    		        (pDisplayMode == DESCRIPTION_VALUE_MODE ? description + " (" + value + ")" :
    		      	(pDisplayMode == VALUE_DESCRIPTION_MODE ? value + " (" + description + ")" :
    		          pDisplayMode == DESCRIPTION_ONLY_MODE ? description :
    		            ((value != null) ? value.toString() : "")));
		}

		/**
		 * Sorts in the following priority:
		 *         * Sort first label starting with bracket.
		 *         * Otherwise, sort first label starting with alias.
		 *         * Otherwise, sort based on the current sort mode.
		 */
		@Override
		public int compareTo(ObjectPair pPair2)
		{
			// Labels starting with a bracket go first.
			if (startsWithBracket(label) ^ startsWithBracket(pPair2.label))
				return startsWithBracket(label) ? -1 : 1;

			// If alias on only one, then show it first.
			if ((alias != null) ^ (pPair2.alias != null))
				return (alias != null) ? -1 : 1;

			// Use alphabetical sorting.
			if (sortMode == IFieldMetaData.SortMode.ASCENDING)
				return label.compareToIgnoreCase(pPair2.label);

			// Use reverse alphabetical sorting.
			if (sortMode == IFieldMetaData.SortMode.DESCENDING)
				return pPair2.label.compareToIgnoreCase(label);

			// Returning 0 makes the pairs equal, and Collections.sort is stable, so the insertion
			// order is kept.
			return 0;  // Any other sort mode keeps the original order.
		}

		/// Returns the value portion of this tuple.
    	public Object getValue () { return value; }

    	/// The alias identifies the pair is a special entry (i.e. null or (none) entries).
    	public String getAlias () { return alias; }

    	/// Returns the description portion of this tuple.
    	public String getDescription () { return description; }

    	/**
		 * Two pairs are equal when their values are equal.
		 */
		@Override
		public boolean equals (Object pOther)
		{
			if (pOther == this) return true;
			if (!(pOther instanceof ObjectPair)) return false;
			// Equality uses only the value, while compareTo uses the label, so the two orders
			// disagree. This throws if value is null.
			return value.equals(((ObjectPair)pOther).value);
		}

		/** Converts this selected value to a string. */
		@Override
		public String toString() { return label; }

		/** Returns whether the given label starts with one of the bracket characters. */
		private boolean startsWithBracket(String pLabel)
		{
			// An empty label never counts as bracketed. For example, "(none)" sorts before
			// "Apple".
			return pLabel.length() > 0 && UtilityFunctions.indexOfInArray(pLabel.charAt(0), bracketChars) >= 0;
		}
	}
}
