/*
 * Exposes a message field group as a pattern whose items are looked up by integer tag, so that the
 * pattern matcher can read field values straight from the group.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.util.patternmatcher.IPattern;
import com.zalrizo.util.value.Value;

/**
 * An implementation of a pattern for Pattern Matching using field groups
 */
public class ELTFieldGroupPattern implements IPattern<Integer, Value> {
    private ELTFieldGroup fieldGroup;

    public ELTFieldGroupPattern() {
    	this(null);
    }
    
    public ELTFieldGroupPattern(ELTFieldGroup fg) {
        setFieldGroup(fg);
    }

    public void setFieldGroup(ELTFieldGroup fg) {
        this.fieldGroup = fg;
    }

    /**
     * A group must be set before this is called; the no-argument constructor leaves it null.
     */
    @Override
    public Value getPatternItem(Integer tag) {
        return fieldGroup.getFieldValueIfSet(tag.intValue());
    } //getPatternItem
} //ELTFieldGroupPattern
