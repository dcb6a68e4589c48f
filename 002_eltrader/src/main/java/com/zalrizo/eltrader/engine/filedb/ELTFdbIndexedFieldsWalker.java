package com.zalrizo.eltrader.engine.filedb;

/**
 *
 * The simplified version of ELTFdbMessageTableWalker
 * which iterates String fields.
 */
public abstract class ELTFdbIndexedFieldsWalker {

    /**
     * Holds only the first failure, since iteration stops as soon as one is caught.
     */
    private Throwable processRecordError = null;

    /**
     * @return Throwable exception thrown inside of processRecord or 
     * <code>null</code> if no exception was thrown
     */
    public final Throwable getProcessRecordError() {
        return processRecordError;
    }

    /**
     * Rethrows a stored ELTFdbException as is, wraps other exceptions, and rethrows anything else
     * as an Error; does nothing if no failure was stored.
     */
    public final void validateError() throws ELTFdbException {
        if (processRecordError != null) {
            if (processRecordError instanceof ELTFdbException) {
                throw (ELTFdbException)processRecordError;
            } else if (processRecordError instanceof Exception) {
                throw new ELTFdbException((Exception)processRecordError);
            } else {
                throw (Error)processRecordError;
            }
        }
    }

    /**
     *
     * @param iterator iterator type of IELTFdbMessageTableIterator
     * @param index0 index of the string field passed to processRecord as the second argument
     * @param index1 index of the string field passed to processRecord as the third argument
     * @throws ELTFdbException if unexpected error appears.
     */
    public void readFromIterator(IELTFdbMessageTableIterator iterator, int index0, int index1) throws ELTFdbException {
        while (iterator.next()) {
            try {
                // Both index0 and index1 are read for every record, even when processRecord
                // ignores one of them.
                if (!processRecord(iterator.getConnectionMsgId(), iterator.getStringField(index0), iterator
                        .getStringField(index1))) {
                    break;
                }
            } catch (Throwable err) {
                processRecordError = err;
                break;
            }
        }
    }

    /**
     * This method is called for each record in sequence.
     * Should return <b>false</b> if iterations should be stopped.
     * Any exceptions thrown by this method are caught, stop the iteration,
     * and are saved internally; they can be retrieved by {@link #getProcessRecordError}
     * or rethrown by {@link #validateError}.
     *
     * @param connectionMsgId connectionMsgId of this message.
     * @param field0 string field read at index0
     * @param field1 string field read at index1
     * @throws Exception if unexpected exception appears
     * @return <code>true</code> if should continue iterate until the end, and <code>false</code>
     * to stop iterations immediately.
     */
    protected abstract boolean processRecord(
            int connectionMsgId,
                        String field0,
                        String field1) throws Exception;

}
