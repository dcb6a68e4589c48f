/*
 * Stores grouper metadata in the base field store and answers lookups by id through it, adding two
 * optional id sets that mark groupers as public or default. setExportingInfo fills those sets, and
 * the two-argument constructor calls it after the empty constructor.
 */
package com.zalrizo.report.tree.grouping;

import com.zalrizo.report.tree.IRPTGrouperMetaData;
import com.zalrizo.report.tree.IRPTGroupersMetaData;
import com.zalrizo.util.BaseFieldsMetaData;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of interface to be used for grouper related meta data storage
 * and querying
 */
public class RPTGroupersMetaData extends BaseFieldsMetaData implements IRPTGroupersMetaData {
	/**
	 * Null means no restriction: isPublicGrouper then accepts any id, and the same holds for the
	 * default set.
	 */
	private Set<Object> publicGroupers;
	private Set<Object> defaultGroupers;

	/**
	 * empty constructor
	 */
	public RPTGroupersMetaData() {
		super();
	}

	public RPTGroupersMetaData(Object[] exportedGrouperIds, Object[] defaultGrouperIds) {
		this();
		setExportingInfo(exportedGrouperIds, defaultGrouperIds);
	}
	
	/**
	 * Sets grouper accessibility settings for groupers
	 * @param exportedGroupers
	 * @param defaultGroupers
	 */
	protected void setExportingInfo(Object[] exportedGroupers, Object[] defaultGroupers){
		// A null array leaves its set as it was, so with nothing set every id counts as public (or
		// default); an empty array gives an empty set, so none does. Duplicate ids collapse in the
		// set.
		if (exportedGroupers != null) {
			this.publicGroupers = new HashSet<>();
			Collections.addAll(this.publicGroupers, exportedGroupers);
		}

		if (defaultGroupers != null) {
			this.defaultGroupers = new HashSet<>();
			Collections.addAll(this.defaultGroupers, defaultGroupers);
		}
	}

	/**
	 * 
	 * @see com.zalrizo.report.tree.IRPTGroupersMetaData#getGrouperMetaData(java.lang.Object)
	 */
	public IRPTGrouperMetaData getGrouperMetaData(Object grouperIdentifier) {
		return (IRPTGrouperMetaData) getFieldMetaDataById(grouperIdentifier);
	}

	/**
	 * 
	 * @see com.zalrizo.report.tree.IRPTGroupersMetaData#getGrouperIdentifiers()
	 */
	public Object[] getGrouperIdentifiers() {
		return getAllFieldIds();
	}

	/**
	 * 
	 * @see com.zalrizo.report.tree.IRPTGroupersMetaData#getGrouperCount()
	 */
	public int getGrouperCount() {
		return getFieldCount();
	}

	/**
	 * @see com.zalrizo.report.tree.IRPTGroupersMetaData#isPublicGrouper(java.lang.Object)
	 */
	public boolean isPublicGrouper(Object grouperId) {
		// Example: exported ids {"a"} make "a" public and "b" not; with no exported list both are
		// public.
		return publicGroupers != null ? publicGroupers.contains(grouperId)
				: true;
	}

	/**
	 * @see com.zalrizo.report.tree.IRPTGroupersMetaData#isDefaultGrouper(java.lang.Object)
	 */
	public boolean isDefaultGrouper(Object grouperId) {
		return defaultGroupers != null ? defaultGroupers.contains(grouperId)
				: true;
	}
}
