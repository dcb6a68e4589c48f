/*
 * Describes the levels of a tree, giving per level the field identifiers and group filter id, plus
 * a name; it can check a grouper order and its own structure against tree metadata.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.RPTMetaDataException;

public interface IRPTLevelsMetaData extends IRPTTreeFieldsMetaDataProvider {

    public Object[] getLevelIdentifiers();

    public Object[] getFieldIdentifiers(Object levelIdentifier);

    public boolean doesLevelExist(Object levelIdentifier);

    public Object getGroupFilterId(Object levelIdentifier);

    public void checkLevelOrder(Object[] grouperIdentifiers) throws WrongLevelOrderException;

    public String getName();

    
    public void setName(String levelsName);
    
    public void checkStructure(IRPTTreeMetaData treeMetaData) throws RPTMetaDataException;

    /**
     * Checked exception declared by checkLevelOrder, carrying only a message.
     */
    public static class WrongLevelOrderException extends Exception {

        private static final long serialVersionUID = 1L;

        public WrongLevelOrderException(String msg) {
            super(msg);
        }

    }

}
