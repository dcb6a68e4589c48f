package com.zalrizo.eltrader.engine.filedb;

/**
 * Listener that is called for each message read from a FileDB table.
 */
public abstract class ELTFdbMessageTableWalker {

    /**
     * If any error occurs during package processing we register it here.
     * When iteration over DB records completes, we should call
     * {@code validateError()} to throw DB exception if it occurred. 
     */
    private String errorMessage = null;
    private Throwable processRecordError = null;

    /**
     * Called for each message in the iteration and handles exception. 
     * Drops out of processing if error occurs.
     * 
     * @param table the table from which the message is read
     * @param timestamp when the message is received.
     * @param wireMessage the message as wire bytes.
     * @param nonMetadataFields non-metadata tags of this record as wire message.
     * @return <code>true</code> if should continue iterate until the end, and <code>false</code>
     * to stop iterations immediately or if an error was registered.
     */
    public final boolean processRecord(
                    final IELTFdbMessageTable table,
                    final long timestamp,
                    final byte [] wireMessage,
                    final byte [] nonMetadataFields
                ) {
        // Once an error message or an exception has been recorded, every later record is refused
        // by returning false.
        if (getErrorMessage() == null && processRecordError == null) {
            try {
                return processRecordImpl(table, timestamp, wireMessage, nonMetadataFields);
            } catch (Throwable err) {
                // The error is kept, not rethrown, and false is returned to stop the iteration.
                processRecordError = err;
            }
        }
        return false;
    }

    /**
     * Concrete implementation of message iterator.
     * Will be called in {@link #processRecord(IELTFdbMessageTable, long, byte[], byte[])}
     * @param table the table from which the message is read
     * @param timestamp when the message is received.
     * @param wireMessage the message as wire bytes.
     * @param nonMetadataFields non-metadata tags of this record as wire message.
     * @return <code>true</code> if should continue iterate until the end, and <code>false</code>
     * to stop iterations immediately.
     * @throws Exception if unexpected exception appears.
     */
    protected abstract boolean processRecordImpl(
                    final IELTFdbMessageTable table,
                    final long timestamp,
                    final byte [] wireMessage,
                    final byte [] nonMetadataFields
                ) throws Exception;


    /**
     * This method is called for each error message in the iteration.
     * The default behaviour is to register the message so that
     * {@link #validateError()} throws {@link ELTFdbException};
     * it can be overriden by subclasses to perform
     * another behaviour.
     *
     * @param table the table from which the message is read
     * @param errorMessage error message text
     */
    public void processError(IELTFdbMessageTable table, String errorMessage) {
        setErrorMessage(errorMessage);
    }

    /**
     * @return error text that appears during from iterator, or <code>null</code>
     *            if everything is OK
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @return exception thrown inside of processRecord or 
     * <code>null</code> if no exception was thrown
     */
    public final Throwable getProcessRecordError() {
        return processRecordError;
    }

    protected void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public final void validateError() throws ELTFdbException {
        // A registered error message takes priority over a caught exception when both exist.
        if (getErrorMessage() != null) {
            throw new ELTFdbException(getErrorMessage());
        }
        if (getProcessRecordError() != null) {
            if (getProcessRecordError() instanceof ELTFdbException) {
                throw (ELTFdbException)getProcessRecordError();
            } else if (getProcessRecordError() instanceof Exception) {
                throw new ELTFdbException((Exception)getProcessRecordError());
            } else {
                // Anything not an Exception must be an Error here, since only Throwables are
                // stored.
                throw (Error)getProcessRecordError();
            }
        }
    }
}
