/*
 * Merges result sets into one union, with a shared marker set standing for every value. Merging
 * that marker, or another merger that already holds it, makes this merger universal. A universal
 * merger ignores all later merges, and getValues then throws. Instances come only from the nested
 * Factory, because the constructor is private.
 */
package com.zalrizo.util.patternmatcher;

import com.zalrizo.util.GlobalSystem;

import java.util.HashSet;
import java.util.Set;

public class SetOfSetResultMerger<V> implements IResultMerger<Set<V>> {
    
    
    public static final class Factory<V> implements IResultMergerFactory<Set<V>> {
        public SetOfSetResultMerger<V> createResultMerger() {
            return new SetOfSetResultMerger<V>();
        }
    }
    
    /**
     * Recognised by identity, not content, so any other empty set is merged as an ordinary empty
     * set.
     */
    public static final Set UNIVERSE_SET = new HashSet();

    /**
     * Adds value to set. If set is universe set, value is ignored.
     * If passed set has universe set object set to universe
     * set is produced.
     */
    public void merge(Set<V> value) {
        if (!isUniverseSet()) {
            if (value == UNIVERSE_SET) {
                universe = true;
            }
            else {
                values.addAll(value);
            }
        }
    }

    public void merge(IResultMerger<Set<V>> merger) {
        if (!isUniverseSet()) {
            // The other merger must be a SetOfSetResultMerger; any other type throws
            // ClassCastException.
            SetOfSetResultMerger<V> merger1 = (SetOfSetResultMerger<V>)merger;
            if (merger1.isUniverseSet()) {
                universe = true;
            }
            else {
                values.addAll(merger1.getValues());
            }
        }
    }

    public IResultMerger<Set<V>> clone() {
        try {
            // super.clone shares the values reference, so a non-universal clone gets its own copy.
            // A universal one keeps the shared set because it is never read or changed again.
            SetOfSetResultMerger<V> clone = (SetOfSetResultMerger<V>)super.clone();
            if (!isUniverseSet()) {
                clone.values = new HashSet<V>(clone.values);
            }
            return clone;
        }
        catch (CloneNotSupportedException e) {
            GlobalSystem.getLogFacility().error().write(e);
            return null;
        }
    }

    public boolean isUniverseSet() {
        return universe;
    }

    /**
     *  Get values of set. If this set has universe object
     *  an IllegalStateException is thrown.
     */
    public Set<V> getValues() {
        if (universe) {
            throw new IllegalStateException("You cannot get set of universe objects");
        }
        // Returns the live set, so later merges and changes made by the caller show through it.
        return values;
    }
    

    private SetOfSetResultMerger() {
    }


    private Set<V> values = new HashSet<V>();
    private boolean universe = false;

}
