/*
 * Statistics for a tree element: node and leaf counts, per-field calculation times, and a
 * per-level summary of numeric versus string fields. Node counts are not kept up to date here;
 * they are rebuilt by calling resetNodeCounts and then addSubtree, as RPTTreeElement.getStatistics
 * does. The counts are added to the superclass's text report and to its tab-separated header and
 * data rows.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.RPTDefaultElementStats;
import com.zalrizo.report.util.fields.RPTFieldCalculationStats;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.value.Value;

public class RPTTreeElementStats extends RPTDefaultElementStats {
	private static final long serialVersionUID = 1L;
	private long nodeCount = 0;
	private long leafNodeCount = 0;
	private RPTFieldCalculationStats fieldCalculationStats;
	
	public RPTTreeElementStats() {
		fieldCalculationStats = createFieldCalculationStats();
	}
	
	protected RPTFieldCalculationStats createFieldCalculationStats() {
		return new RPTFieldCalculationStats();
	}

	public final long getNodeCount() {
		return nodeCount;
	}
	
	public final long getLeafNodeCount() {
		return leafNodeCount;
	}
	
	/**
	 * Every node adds to nodeCount, and leaves also add to leafNodeCount.
	 */
	protected final void addNode(RPTNode node) {
		++nodeCount;
		if (node.isLeaf()) {
			++leafNodeCount;
		}
	}
	
	/**
	 * Post-order recursion counts the children before the node itself, and the starting node is
	 * counted too. For example, a root with two leaf children gives a node count of 3 and a leaf
	 * count of 2.
	 */
	protected final void addSubtree(RPTNode node) {
		for (int i = 0, count = node.getChildCount(); i < count; ++i) {
			addSubtree((RPTNode)node.getChildAt(i));
		}
		addNode(node);
	}
	
	protected final void resetNodeCounts() {
		nodeCount = 0;
		leafNodeCount = 0;
	}
	
	/**
	 * The time is dropped unless shouldCollectStatistics allows it.
	 */
	protected void addFieldCalculatingTime(String fieldId, long timeNanos) {
		if (shouldCollectStatistics()) {
			fieldCalculationStats.addFieldCalculationTime(fieldId, timeNanos);
		}
	}
	
	protected void resetTimeStatistics() {
		super.resetTimeStatistics();
		fieldCalculationStats.reset();
	}
	
	/**
	 * For each grouper id in level order, fields whose type allows a numeric representation are
	 * counted as numeric and all others as string. A level with three fields, two of them
	 * numeric-capable, reports 2 and 1.
	 */
	protected void addInfoFromSpec(RPTTreeElementSpec spec) {
		StringBuffer additionalInfo = new StringBuffer();
		Object[] levelIds = spec.getGrouperIds();
		for (int i = 0; i < levelIds.length; ++i) {
			int numericCount = 0;
			int stringCount = 0;
			IFieldsMetaData metaData = spec.getFieldsMetaData(levelIds[i]);
			Object[] fieldIds = spec.getFieldIdentifiersAt(i);
			for (int j = 0; j < fieldIds.length; ++j) {
				if (Value.canHaveNumericRepresentation(metaData.getFieldMetaDataById(fieldIds[j]).getType())) {
					numericCount++;
				} else {
					stringCount++;
				}
			}
			additionalInfo.append("On level: ").append(levelIds[i]).append('\n');
			additionalInfo.append("   Number of numeric fields: ");
			additionalInfo.append(numericCount).append('\n');
			additionalInfo.append("   Number of string fields: ");
			additionalInfo.append(stringCount).append('\n');
		}
		setAdditionalInfo(additionalInfo.toString());
	}
	
	protected String getAdditionalInfo() {
		StringBuffer result = new StringBuffer();
		result.append('\n');
		result.append("Node count: ");
		result.append(getNodeCount()).append('\n');
		result.append("Leaf node count: ");
		result.append(getLeafNodeCount());
		result.append(super.getAdditionalInfo());
		return result.toString();
	}
	
	/**
	 * The last character of the superclass header is removed so the two new columns and a final
	 * newline continue the same row.
	 */
	public String getTabSeparatedStatHeader(){
		StringBuffer result = new StringBuffer(super.getTabSeparatedStatHeader());
		result.deleteCharAt(result.length()-1);
		result.append("Node count\t");
		result.append("Leaf node count\t");
		result.append("\n");
		return result.toString();
	}
	
	
	/**
	 * Must add columns in the same order as the header row.
	 */
	public String getTabSeparatedStatData() {
		StringBuffer result = new StringBuffer(super.getTabSeparatedStatData());
		result.deleteCharAt(result.length()-1);
		result.append(getNodeCount()+"\t");
		result.append(getLeafNodeCount()+"\n");
		return result.toString();
	}
	
	/**
	 * Per-field times are appended only in extended mode.
	 */
	protected String getTimeStatisticsInfo() {
		if (isExtendedTimeStatsMode()) {
			return super.getTimeStatisticsInfo() + fieldCalculationStats.getTimeStatisticsInfo();
		} else {
			return super.getTimeStatisticsInfo();
		}
	}

}
