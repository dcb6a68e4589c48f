/*
 * Collects merged results into a hash set, so duplicates collapse; merging another merger adds all
 * of its results. Instances come only from the nested Factory.
 */
package com.zalrizo.util.patternmatcher;

import com.zalrizo.util.GlobalSystem;

import java.util.HashSet;
import java.util.Set;

public class SetResultMerger<V> implements IResultMerger<V> {

    public static final class Factory<V> implements IResultMergerFactory<V> {
        public SetResultMerger<V> createResultMerger() {
            return new SetResultMerger<V>();
        }
    }

    public void merge(V value) {
        results.add(value);
    }

    public void merge(IResultMerger<V> merger) {
        // The other merger must be a SetResultMerger, otherwise a ClassCastException is thrown.
        results.addAll(((SetResultMerger<V>)merger).results);
    }

    public IResultMerger<V> clone() {
        try {
            SetResultMerger<V> clone = (SetResultMerger<V>)super.clone();
            // The set is copied so the clone and the original stop sharing results.
            clone.results = new HashSet(clone.results);
            return clone;
        }
        catch (CloneNotSupportedException e) {
            GlobalSystem.getLogFacility().error().write(e);
            return null;
        }
    }

    public Set<V> getResults() {
        // Returns the live set, not a copy.
        return results;
    }
    

    private SetResultMerger() {
    }


    private Set<V> results = new HashSet<V>();

}
