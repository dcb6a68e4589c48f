package com.zalrizo.report.targeting;

import com.zalrizo.util.FieldsContainer;

/**
 * Supplement to the {@link IRPTTargetingEventSource} interface for targeting event
 * sources which should be based on frontend fields metadata. This interface
 * provides additional methods for sending notifications about changes in data
 * using {@link FieldsContainer} objects as parameters instead of raw data.
 *
 */
public interface IRPTFieldsContainerBasedTargetingEventSource {

    /**
     * Sends the data to listeners as an added record.
     *
     * @param values - the values of the record's fields, that must fit the
     * record size and fields' types
     */
    Object addRecord(final FieldsContainer values);

    /**
     * Sends the data to listeners as updated record.
     *
     * @param listenerId - identifies the listener, received from
     * addRecord method
     * @param values - the values of the record's fields, that must fit the
     * record size and fields' types
     *
     * @return The result of the operation. Returns true if a record for the
     * given listenerId exists, false if it doesn't and if there is no such
     * record in the background storage.
     */
    boolean updateRecord(final Object listenerId,
            final FieldsContainer values);

    /**
     * Completely replaces the records set by sends the data to listeners as a
     * single updated record.
     *
     * @param values - the values of the record's fields, that must fit the
     * record size and fields' types
     *
     * @return The result of the operation.
     */
    Object updateRecord(final FieldsContainer values);

    /**
     * Sends the data to listeners as removed record.
     *
     * @param listenerId - identifies the listener, received from
     * addRecord method
     * @return The method returns true if the record has been found and removed,
     * and false otherwise
     */
    boolean removeRecord(final Object listenerId);

    /**
     * Removes the record that must be equals to the record corresponding to
     * the provided values.
     *
     * @param values - the values of the record's fields, that must fit the
     * record size and fields' types
     * @return The method returns listenerId if the record has been found and
     * removed successfully and null otherwise
     */
    Object removeRecord(final FieldsContainer values);
}
