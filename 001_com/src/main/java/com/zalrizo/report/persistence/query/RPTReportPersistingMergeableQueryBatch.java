package com.zalrizo.report.persistence.query;

import com.zalrizo.util.map.ObjectToIntHashMap;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Merges queries by the following idea:
 * <br>- each query that contains record id (getRecordId() != null) is merged into the earlier query having the same record id;
 * if they cannot be merged, it is appended and later queries with that record id are merged into it;
 * <br>- queries without record id are simply appended.
 * <p>
 * You should not keep reference to any query after it was added into this batch because it can be replaced
 * if it has record id.
 */
@SuppressWarnings("unchecked")
public class RPTReportPersistingMergeableQueryBatch extends AbstractCollection<IRPTReportPersistingQuery> {
	private List<IRPTReportPersistingMergeableQuery> queries;
	private ObjectToIntHashMap indexByRecordId = new ObjectToIntHashMap();

	public RPTReportPersistingMergeableQueryBatch() {
		queries = new ArrayList<IRPTReportPersistingMergeableQuery>();
	}

	public RPTReportPersistingMergeableQueryBatch(Collection<IRPTReportPersistingQuery> queries) {
		this.queries = new ArrayList<IRPTReportPersistingMergeableQuery>(queries.size());
		addAll(queries);
	}

	public boolean add(IRPTReportPersistingQuery query) {
		// Every query added must be mergeable, otherwise ClassCastException is thrown.
		IRPTReportPersistingMergeableQuery mquery = (IRPTReportPersistingMergeableQuery) query;
		Object recordId = mquery.getRecordId();
		if (recordId == null) {
			queries.add(mquery);
			return true;
		}
		int index = indexByRecordId.get(recordId);
		// The map returns Integer.MIN_VALUE for an ID it does not hold.
		if (index == Integer.MIN_VALUE) {
			queries.add(mquery);
			indexByRecordId.put(recordId, queries.size() - 1);
		} else {
			// The earlier query keeps its place, so merged queries run where the first one for
			// that ID was.
			IRPTReportPersistingMergeableQuery merged = queries.get(index).merge(mquery);
			if (merged != null) {
				queries.set(index, merged);
			} else {
				queries.add(mquery);
				// When a merge fails, the index moves to the new query. Later queries then merge
				// into the newest one, which keeps them in order.
				indexByRecordId.put(recordId, queries.size() - 1);
			}
		}
		return true;
	}

	public int size() {
		return queries.size();
	}

	/**
	 * Both must be cleared together, or stale indexes would point into the new list.
	 */
	public void clear() {
		queries.clear();
		indexByRecordId.clear();
	}

	public Iterator<IRPTReportPersistingQuery> iterator() {
		return (Iterator<IRPTReportPersistingQuery>) (Iterator) queries.iterator();
	}
}
