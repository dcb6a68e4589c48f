/*
 * Group filter that accepts a grouping value only when it belongs to a fixed set given at
 * construction. Equality and hashing depend only on that set.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.util.UtilityFunctions;

import java.util.Set;
import java.util.TreeSet;

public class RPTValueSetGroupFilter implements IRPTGroupFilter{

    private static final long serialVersionUID = -2161654066467917181L;
    
    /**
     * A TreeSet keeps values unique and sorted, so duplicates in the constructor collapse and
     * getValues returns them in ascending order. The values must be mutually comparable, or adding
     * them throws a ClassCastException.
     */
    private Set values = new TreeSet();
    
    public RPTValueSetGroupFilter(Object []vals) {
        UtilityFunctions.addAll(values, vals);
    }
    
    public Object []getValues() {
        return values.toArray();
    }
    
    public Object getType() {
        return "Set";
    }

    /**
     * The record and parent are ignored; only membership of grpBy decides, and a null grpBy throws
     * under natural ordering.
     */
    public boolean isConditionSatisfied(IRPTRecord rec, Object grpBy, RPTNode parent) {
        return values.contains(grpBy);
    }
    
    /**
     * Equal when the value sets are equal; hashCode matches.
     */
    public boolean equals(Object obj){
        if(this == obj)
            return true;
        if(!(obj instanceof RPTValueSetGroupFilter))
            return false;
        RPTValueSetGroupFilter vsgf = (RPTValueSetGroupFilter) obj;
        
        return values.equals(vsgf.values);
    }

    public int hashCode(){
        return values.hashCode();
    }

    /**
     * For example, values 1 and 2 print as Set[1, 2].
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getType());
        builder.append(values.toString());
        
        return builder.toString();
    }

}
