/*
 * Stores values under patterns and answers a query with every stored value whose non-null items
 * all equal the query's items at the same keys, so a null item in a stored pattern acts as a
 * wildcard. Entries are grouped first by the BitSet of key positions they use, then by a Key
 * compared only on those positions. getResult probes each group with one reusable query Key and
 * merges the matches in the order they were added.
 */
package com.zalrizo.util.patternmatcher;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Aggregate key pattern matcher - maintains results for all unique combinations of keys
 *
 * create an instance of the class specifying which keys (and in what order) will be used for queries
 * add pairs <pattern,result> to map
 * use getResult(pattern) to retrieve the result not ambiguously (only entries mergeable with pattern
 * pair is returned).
 *
 */
public class AggregateKeyPatternMatcher<K,I,V> implements IPatternMatcher<K,I,V> {
    // keys used by matcher
    private K[] keys;

    // map keys
    private static class Key<K,I> {
        /**
         * One item per configured key, in the order of the keys array; null where the pattern gave
         * no item.
         */
        private List<I> items;
        /**
         * Positions that take part in equals and hashCode; built from the non-null items, but
         * replaced by a group's mask during lookup.
         */
        private BitSet usedKeyItems;
        /**
         * Zero means not computed yet; setUsedKeyItems resets it because a new mask changes the
         * hash.
         */
        private int cachedHash = 0;

        public Key(K[] keys, IPattern<K,I> pattern) {
            usedKeyItems = new BitSet(keys.length);
            items = new ArrayList<I>(keys.length);
            for (int i=0; i<keys.length; i++) {
                I item = pattern.getPatternItem(keys[i]); 
                items.add(item);
                usedKeyItems.set(i, item != null);
            }
        }

        @Override
        public String toString() {
            return items.toString();
        }

        public void setUsedKeyItems(BitSet usedKeyItems) {
            this.usedKeyItems = usedKeyItems;
            cachedHash = 0;
        }

        public BitSet getUsedKeyItems() {
            return usedKeyItems;
        }

        /**
         * Compares only the positions in this key's mask, so a query with extra items still equals
         * a stored key. Example: stored [x, null] with mask {0} equals query [x, z] once the
         * query's mask is set to {0}.
         */
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            Key<K,I> that = (Key<K,I>) obj;
            for (int i=0; i<items.size(); i++) 
                if (usedKeyItems.get(i) && !Objects.equals(items.get(i), that.items.get(i)))
                    return false;
            return true;
        }
        
        /**
         * Multiplies by 31 at every position but adds item hashes only at used positions, so keys
         * that are equal under a shared mask hash alike.
         */
        public int hashCode() {
            if (cachedHash == 0) {
                int s = 0;
                int l = items.size();
                for (int i=0; i<l; i++) {
                    s *= 31;
                    if (usedKeyItems.get(i)) 
                        s += Objects.hashCode(items.get(i));
                }
                cachedHash = s;
            }
            return cachedHash;
        }
    }

    // structure to store results mergeable with partially ordered keys
    private Map<BitSet,Map<Key<K,I>,List<IndexedResult<V>>>> resultsByUsedItems = new HashMap<BitSet,Map<Key<K,I>,List<IndexedResult<V>>>>();

    private IResultMergerFactory<V> mergerFactory; 
	
	/**
	 * Constructor.
	 * 
	 * @param keys list of keys which will be used to look for matching entries
	 */
	public AggregateKeyPatternMatcher(K[] keys, IResultMergerFactory<V> mergerFactory) {
		this.keys = keys;
		this.mergerFactory = mergerFactory;
	}

	/**
	 * The pattern's non-null positions choose the group; equal keys in a group share one list, and
	 * each value takes the next global index.
	 */
	public void addResult(IPattern<K,I> pattern, V value) {
		Key<K,I> key = new Key<K,I>(keys,pattern);
		BitSet usedKeyItems = key.getUsedKeyItems();
		Map<Key<K,I>,List<IndexedResult<V>>> resultsByKey = resultsByUsedItems.get(usedKeyItems);
		if (resultsByKey == null) {
			resultsByKey = new HashMap<Key<K,I>,List<IndexedResult<V>>>();
			resultsByUsedItems.put(usedKeyItems,resultsByKey);
		}
		List<IndexedResult<V>> results = resultsByKey.get(key);
		if (results == null) {
		    results = new ArrayList<IndexedResult<V>>();
		    resultsByKey.put(key,results);
		}
		results.add(new IndexedResult(value));
	}


	public IResultMerger<V> getResult(IPattern<K,I> pattern) {
		List<IndexedResult<V>> indexedResults = new ArrayList<IndexedResult<V>>();
        Key<K,I> key = new Key<K,I>(keys,pattern);
        for (Map.Entry<BitSet, Map<Key<K,I>, List<IndexedResult<V>>>> outter:resultsByUsedItems.entrySet()) {
            // Reuses one item list under each group's mask. Example with keys [A, B]: stored {A=x}
            // and {A=x, B=y}, query {A=x, B=z} matches only the first.
            key.setUsedKeyItems(outter.getKey());
            List<IndexedResult<V>> result = outter.getValue().get(key);
            if (result != null)
                indexedResults.addAll(result);
        }
        // Restores the order in which values were added, across all groups.
        Collections.sort(indexedResults);
        IResultMerger<V> merger = mergerFactory.createResultMerger();
            for (IndexedResult<V> indexedResult:indexedResults)
                merger.merge(indexedResult.result_);
		return merger;
	}

    private static class IndexedResult<V> implements Comparable {
        /**
         * Shared by every matcher, so indexes order additions globally.
         */
        static int CurrentIndex_ = 0; 

        int index_;
        V result_ = null;

        public IndexedResult(V result) {
            index_ = CurrentIndex_++;
            result_ = result;
        }

        public int compareTo(Object o) {
            return index_ - ((IndexedResult) o).index_;
        }
	
	public String toString() {
	    return result_ != null ? result_.toString() : "null";
	}
    }
}
