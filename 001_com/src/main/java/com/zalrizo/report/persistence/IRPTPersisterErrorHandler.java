package com.zalrizo.report.persistence;

import java.io.Serializable;

/**
 * Interface used for handling serious errors that happened during report persistence operations. 
 */
public interface IRPTPersisterErrorHandler extends Serializable
{
    /**
     * Processes <code>RPTReportPersistenceException</code> object. 
     * @param ex - persistence exception object.
     */
    public void onPersistenceExceptionHappened(RPTReportPersistenceException ex);
}
