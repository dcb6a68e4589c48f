package com.zalrizo.util.record;

/**
 * Interface IRecordModel should be used to implement
 * model part of MVC for the cases when controllers
 * and view exists separately.
 *
 * For the models of this kind it is likely that
 * one should rely on the order of fields
 * and identifiers of this model. So these
 * fields should return identifiers in predefined
 * order through IRecord's getFieldIdentifiers.
 */
public interface IRecordModel extends IMutableRecord {
    /**
     * Adds listener of this model.
     *
     * @param listener IRecordListener to be added.
     */
    public void addListener(IRecordListener listener);

    /**
     * Removes listener that was registered
     * through addListener method.
     *
     * @param listener IRecordListener to be removed.
     */
    public void removeListener(IRecordListener listener);
}
