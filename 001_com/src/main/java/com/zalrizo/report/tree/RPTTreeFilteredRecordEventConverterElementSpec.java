/*
 * Describes a report element that converts tree events into record events, keeping a boolean
 * filter for each tree level, the level identifier used by default, and two event flags. The
 * constructors build a level-to-filter map. The getters read that map, and canHaveSource restricts
 * the upstream element to the two tree spec types. clone rebuilds the map with cloned filters
 * through the array constructor.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractElementSpec;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.buffered.tree.RPTBufferedTreeElementSpec;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.util.expr.bool.BoolExpr;

import java.util.ArrayList;
import java.util.HashMap;

public class RPTTreeFilteredRecordEventConverterElementSpec extends RPTAbstractElementSpec {
    static final long serialVersionUID = -1787989072895561695L;


    public RPTTreeFilteredRecordEventConverterElementSpec(Object levelIdentifier, BoolExpr filterExpression,
                                                          boolean shouldGenerateRemoveEvent,
                                                          boolean shouldSendRecordUpdateOnTreeUpdate) {
        // Wraps the single filter so the level identifier is both the default level and the only
        // key in the map.
        this(levelIdentifier, new Object[]{levelIdentifier}, new BoolExpr[]{filterExpression},
                shouldGenerateRemoveEvent, shouldSendRecordUpdateOnTreeUpdate);
    }

    public RPTTreeFilteredRecordEventConverterElementSpec(Object levelIdentifier, Object[] levels,
                                                             BoolExpr[] filterExpressions,
                                                             boolean shouldGenerateRemoveEvent,
                                                             boolean shouldSendRecordUpdateOnTreeUpdate) {
        this.levelIdentifier = levelIdentifier;
        this.filterExpressions = new HashMap<Object, BoolExpr>(levels.length);
        // Levels and filters are read as parallel arrays; a repeated level keeps the filter given
        // last, and a filter array shorter than levels throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < levels.length; i++) {
            this.filterExpressions.put(levels[i], filterExpressions[i]);
        }
        this.shouldGenerateRemoveEvent = shouldGenerateRemoveEvent;
        this.shouldSendRecordUpdateOnTreeUpdate = shouldSendRecordUpdateOnTreeUpdate;
    }

    public Object getLevelIdentifier() {
        return levelIdentifier;
    }

    public Object[] getLevels() {
        // The order follows HashMap iteration, not the order passed to the constructor.
        return filterExpressions.keySet().toArray();
    }

    public BoolExpr getFilterExpression() {
        // Returns null when no filter was registered for the level identifier or when its filter
        // was null.
        return getFilterExpression(getLevelIdentifier());
    }

    public BoolExpr getFilterExpression(Object level) {
        return filterExpressions.get(level);
    }

    public boolean getShouldGenerateRemoveEvent() {
        return shouldGenerateRemoveEvent;
    }

    public boolean getSendRecordUpdateOnTreeUpdate() {
        return shouldSendRecordUpdateOnTreeUpdate;
    }

    protected void addOutgoingEventClasses(ArrayList classes, IRPTStateQuery stateQuery) {
        super.addOutgoingEventClasses(classes, stateQuery);
        // RPTRecordEvent is appended after whatever classes the superclass contributes.
        classes.add(RPTRecordEvent.class);
    }

    public void checkStructure() throws RPTElementStructureException {
    }

    public boolean canHaveSource(IRPTElementSpec prevElement) {
        // A null previous element fails both instanceof tests, so it is rejected.
        if(prevElement instanceof RPTTreeElementSpec ||
           prevElement instanceof RPTBufferedTreeElementSpec) {
            return true;
        }
        return false;
    }

    public Object clone() {
        try {
            final BoolExpr[] conds = new BoolExpr[filterExpressions.size()];
            // Both arrays are filled by walking the same key array, so conds[i] belongs to
            // levels[i] when passed to the constructor.
            final Object[] levels = filterExpressions.keySet().toArray();
            for (int i = 0; i < levels.length; i++) {
                // A null filter for some level means no filter and stays null in the copy.
                conds[i] = getFilterExpression(levels[i]) == null ? null : getFilterExpression(levels[i]).clone();
            }
            return new RPTTreeFilteredRecordEventConverterElementSpec(levelIdentifier, levels, conds,
                    shouldGenerateRemoveEvent, shouldSendRecordUpdateOnTreeUpdate);
        } catch (CloneNotSupportedException e) {
            // A CloneNotSupportedException thrown by a filter's clone is rethrown as an unchecked
            // InternalError, with the original as its cause.
            throw (InternalError) new InternalError(e.getMessage()).initCause(e);
        }
    }

    private Object levelIdentifier;
    private boolean shouldGenerateRemoveEvent;
    private boolean shouldSendRecordUpdateOnTreeUpdate;
    private HashMap<Object, BoolExpr> filterExpressions;
}
