/*
 * Holds a mutable description of report tree levels: an ordered map from each level identifier to
 * the set of field identifiers it shows, optional per-level fields meta data, a name, and a
 * boolean expression that defines the allowed level order. Level order is checked by evaluating
 * that expression against a DataProvider that maps each level identifier to its position in a
 * given key field array. checkStructure verifies that every field of every level is known to the
 * level's own fields meta data or, failing that, to the tree's. Instances can be extended after
 * construction through the setters and mergeFieldsOnExistingLevels.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.RPTMetaDataException;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.map.OrderedMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Original meta data is of immutable type. RPTLevelsMetaData object however is
 * mutable --- it can be extended with new levels and fields. Use this type with
 * care.
 *  
 */
public class RPTLevelsMetaData implements IRPTLevelsMetaData {

    /**
     * Key order is the level order reported by getLevelIdentifiers and toString; each value is a
     * HashSet, so field order within a level is not fixed.
     */
    protected OrderedMap/* <Object, Set<Object>> */levelIdToFieldIds_;

    /**
     * Level order condition; the default empty expression is replaced only by a successful
     * setLevelOrder.
     */
    protected BoolExpr boolExpr_;

    /**
     * Created lazily by setFieldsMetaData; while it is null, every level falls back to the tree's
     * fields meta data in checkStructure.
     */
    protected HashMap levelIdToFieldsMetaData_;

    protected String name_;

    public RPTLevelsMetaData() {
        levelIdToFieldIds_ = new OrderedMap();
        boolExpr_ = new BoolExpr();
    }

    /**
     * Copies only RPTLevelsMetaData instances: the level map is cloned, but the order expression
     * is shared by reference and per-level fields meta data is not carried over, so the copy
     * starts with none.
     */
    public RPTLevelsMetaData(IRPTLevelsMetaData metaData) {
        if (!(metaData instanceof RPTLevelsMetaData)) {
            throw new IllegalArgumentException(//
                    "Invalid parameter: metaData is :" + metaData.getClass().getName());
        } else {
            levelIdToFieldIds_ = (OrderedMap) ((RPTLevelsMetaData) metaData).levelIdToFieldIds_
                    .clone();
            boolExpr_ = ((RPTLevelsMetaData) metaData).boolExpr_;
            setName(metaData.getName());
        }
    }

    /**
     * When both arrays are given their lengths must match. If only fieldIds is null, each level
     * gets an empty set. A repeated level id
     * keeps its first position but takes the later field set.
     */
    public RPTLevelsMetaData(Object[] levelIds, Object[][] fieldIds, String name) {
        this();

        if (levelIds != null && fieldIds != null) {
            if (levelIds.length != fieldIds.length) {
                throw new IllegalArgumentException(//
                        "Number of level identifiers not equal to the number of fields arrays.");
            }
        }

        // With levelIds null no level is created, and any fieldIds array is ignored.
        if (levelIds != null) {
            for (int i = 0; i < levelIds.length; i++) {
                Set/* <Object> */fieldIds_ = new HashSet();
                if (fieldIds != null) {
                    UtilityFunctions.addAll(fieldIds_, fieldIds[i]);
                }

                levelIdToFieldIds_.put(levelIds[i], fieldIds_);
            }
        }

        setName(name);
    }

    public RPTLevelsMetaData(Object[] levelIds, Object[][] fieldIds, String levelOrder,
            String name) {
        this(levelIds, fieldIds, name);
        // A null order becomes the empty string, which setLevelOrder ignores, so the default
        // expression stays.
        setLevelOrder(levelOrder != null ? levelOrder : "");
    }

    public Object[] getLevelIdentifiers() {
        return levelIdToFieldIds_.keySet().toArray();
    }

    public Object[] getFieldIdentifiers(Object levelId) {
        Set ids = (Set) levelIdToFieldIds_.get(levelId);
        // An unknown level yields an empty array rather than null.
        return ids != null ? ids.toArray() : EmptyArrays.OBJECT_ARRAY;
    }

    public void setFieldIdentifiers(Object levelId, Object[] fieldIds) {
        if (fieldIds != null) {
            Set/* <Object> */fieldIds_ = new HashSet();
            UtilityFunctions.addAll(fieldIds_, fieldIds);

            levelIdToFieldIds_.put(levelId, fieldIds_);
        } else {
            // A null field array removes the level itself, not just its fields.
            levelIdToFieldIds_.remove(levelId);
        }
    }

    public IFieldsMetaData getFieldsMetaData(Object levelId) {
        return levelIdToFieldsMetaData_ != null ? (IFieldsMetaData) levelIdToFieldsMetaData_
                .get(levelId)
                : null;
    }

    public void setFieldsMetaData(Object levelId, IFieldsMetaData fieldsMetaData) {
        if (levelIdToFieldsMetaData_ == null) {
            levelIdToFieldsMetaData_ = new HashMap();
        }

        if (fieldsMetaData != null) {
            levelIdToFieldsMetaData_.put(levelId, fieldsMetaData);
        } else {
            levelIdToFieldsMetaData_.remove(levelId);
        }
    }

    public boolean doesLevelExist(Object levelId) {
        return levelIdToFieldIds_.containsKey(levelId);
    }

    public Object getGroupFilterId(Object levelId) {
        // A known level is its own group filter identifier; an unknown one has none.
        return levelIdToFieldIds_.containsKey(levelId) ? levelId : null;
    }

    public void checkLevelOrder(Object[] keyFieldIds)
            throws IRPTLevelsMetaData.WrongLevelOrderException {
        boolean goodOrder = false;
        try {
            // Each level identifier resolves to its index in keyFieldIds, or -1 when absent; for
            // keys [A, B], A gives 0, B gives 1 and C gives -1.
            goodOrder = boolExpr_.evaluate(new DataProvider(keyFieldIds));

        } catch (Exception e) {
            // a failed evaluation counts as a wrong order
        }

        if (!goodOrder) {
            throw new IRPTLevelsMetaData.WrongLevelOrderException(//
                    "Wrong level order. It should satisfy condition: "
                            + boolExpr_.toSQLString());
        }
    }

    public void setLevelOrder(String levelOrder) {
        // A null or empty order leaves the current expression unchanged; a parse failure is logged
        // and also leaves it unchanged.
        if (levelOrder == null || levelOrder.length() == 0) {
            return;
        }
        try {
            boolExpr_ = new BoolExpr(levelOrder);
        } catch (Exception ex) {
            GlobalSystem.getLogFacility().error().write(ex);
        }
    }

    public String getLevelOrder() {
        return boolExpr_.toSQLString();
    }

    public void setName(String name) {
        this.name_ = name;
    }

    public String getName() {
        return name_;
    }

    public String toString() {

        StringBuffer buffer = new StringBuffer("Tree levels meta data: [");
        Object[] levelIds = getLevelIdentifiers();
        for (int i = 0; i < levelIds.length; i++) {
            buffer.append(" " + levelIds[i] + " = [");
            Object[] currentFields = getFieldIdentifiers(levelIds[i]);
            if (currentFields != null) {
                for (int j = 0; j < currentFields.length; j++) {
                    buffer.append(" " + currentFields[j]);
                }
            }

            buffer.append(" ]");
        }

        buffer.append(" Level order: ");
        // An empty expression prints as not defined.
        buffer.append((boolExpr_.toSQLString() != null && boolExpr_.toSQLString().length() > 0) ? //
                boolExpr_.toSQLString() : "not defined.");

        buffer.append(" ]");

        return buffer.toString();
    }

    public void checkStructure(IRPTTreeMetaData treeMetaData) throws RPTMetaDataException {
        Object[] levelIds = getLevelIdentifiers();
        for (int i = 0; i < levelIds.length; i++) {
            IFieldsMetaData fieldsMetaData = getFieldsMetaData(levelIds[i]);
            if (fieldsMetaData == null) {
                // Levels without their own fields meta data are checked against the tree-wide one.
                fieldsMetaData = treeMetaData.getFieldsMetaData();
            }
            Object[] currentFields = getFieldIdentifiers(levelIds[i]);
            for (int j = 0; j < currentFields.length; j++) {
                if (!fieldsMetaData.fieldExists(currentFields[j])) {
                    // Stops at the first unknown field, naming its level and field.
                    throw RPTTreeMetaDataException.createFieldMetadataNotFound(
                            levelIds[i], currentFields[j]);
                }
            }
        }
    }

    protected static class DataProvider implements IValueProvider {

        protected ArrayList levelIds_;// <Objects>

        public DataProvider(Object[] levelIds) {
            // Null is treated as no key fields, so every lookup then returns -1.
            if (levelIds == null) {
                levelIds = EmptyArrays.OBJECT_ARRAY;
            }
            levelIds_ = new ArrayList(levelIds.length);
            for (int i = 0; i < levelIds.length; i++) {
                levelIds_.add(levelIds[i]);
            }
        }

        public Object getValue(Object obj) {
            // indexOf compares by equals and returns the first position of a repeated identifier.
            return new Integer(levelIds_.indexOf(obj));
        }
    }

    public void mergeFieldsOnExistingLevels(IRPTLevelsMetaData metaData) {
        // Only levels already present here are merged; levels that exist only in metaData are not
        // added.
        for (int i = 0; i < levelIdToFieldIds_.size(); i++) {
            Object levelId = levelIdToFieldIds_.getKey(i);
            if (metaData.doesLevelExist(levelId)) {
                // Fields are added in place to this level's own set, fetched by position in the
                // ordered map.
                UtilityFunctions.addAll((Set) levelIdToFieldIds_.get(i),//
                        metaData.getFieldIdentifiers(levelId));
            }
        }
    }
}
