/*
 * Table element spec that adds the count of matched records at which a targeted table sends
 * changed records as one buffered event instead of one event per record. The copy constructor
 * accepts a plain table spec.
 */
package com.zalrizo.report.table.targetedtable;

import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.util.IParametersContainer;

public class RPTTargetedTableElementSpec extends RPTTableElementSpec {
	
	private static final long serialVersionUID = 1819903011606395013L;
	/**
	 * With this default, 10 or more matched records are buffered, because the element compares
	 * with >=.
	 */
	public static final int DEFAULT_TARGETING_BUFFERING_THRESHOLD = 10;

	private int targetingBufferingThreshold = DEFAULT_TARGETING_BUFFERING_THRESHOLD;
	
	public RPTTargetedTableElementSpec(RPTTableElementSpec elementSpec) {
		super(elementSpec);
	}

	public RPTTargetedTableElementSpec(Object[] fieldNameIds,
			Object tableMetaDataId, IParametersContainer parameters) {
		super(fieldNameIds, tableMetaDataId, parameters);
	}

	public RPTTargetedTableElementSpec(Object[] fieldNameIds,
			Object tableMetaDataId, IParametersContainer parameters,
			int maxRows) {
		super(fieldNameIds, tableMetaDataId, parameters, maxRows);
	}
	
	public void setTargetingBufferingThreshold(int targetingBufferingThreshold) {
		this.targetingBufferingThreshold = targetingBufferingThreshold;
	}

	public int getTargetingBufferingThreshold() {
		return targetingBufferingThreshold;
	}
	
	
}
