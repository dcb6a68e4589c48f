/*
 * Stores pattern–result pairs in two parallel lists and answers a query by scanning every stored
 * pattern in order. The results of all matching patterns are merged into a fresh merger from the
 * factory. A stored pattern matches when, for every key given at construction, its item is null
 * (any value) or equals the query's item.
 */
package com.zalrizo.util.patternmatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlainPatternMatcher<K, I, V> implements IPatternMatcher<K, I, V> {
    
    public PlainPatternMatcher(K[] items, IResultMergerFactory<V> factory) {
        keys = items;
        mergerFactory = factory;
    }


    public void addResult(IPattern<K, I> pattern, V result) {
        // Each result is appended at the same index as its pattern, which keeps the two lists
        // aligned for getResult; only items for the constructor's keys are copied.
        results.add(result);
        Map<K, I> items = new HashMap<K, I>();
        for (K key : keys) {
            items.put(key, pattern.getPatternItem(key));
        }
        patterns.add(new DefaultPattern<K, I>(items));
    }


    /**
     * Results are merged in insertion order, and with no matches the returned merger stays empty.
     */
    public IResultMerger<V> getResult(IPattern<K, I> pattern) {
        IResultMerger<V> merger = mergerFactory.createResultMerger();
        int resultNum = 0;
        for (IPattern<K, I> resultPattern : patterns) {
            if (matches(pattern, resultPattern)) {
                merger.merge(results.get(resultNum));
            }
            resultNum++;
        }
        return merger;
    }

    private K[] keys;
    private List<V> results = new ArrayList<V>();
    private List<IPattern<K, I>> patterns = new ArrayList<IPattern<K, I>>();
    private IResultMergerFactory<V> mergerFactory;

    private boolean matches(IPattern<K, I> givenPattern, IPattern<K, I> generalPattern) {
        for (K key : keys) {
            I givenPatternItem = givenPattern.getPatternItem(key);
            I generalPatternItem = generalPattern.getPatternItem(key); 
            // A query item of null matches only stored null items, because equals(null) is false.
            if (generalPatternItem != null && !generalPatternItem.equals(givenPatternItem)) { 
                return false;
            }
        }
        return true;
    }

}
