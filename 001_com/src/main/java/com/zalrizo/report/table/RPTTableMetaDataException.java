/*
 * Carries either a nested cause or nothing, passing it to the matching RPTMetaDataException
 * constructor.
 */
package com.zalrizo.report.table;

import com.zalrizo.report.RPTMetaDataException;

/**
 * Metadata error of a table report field.
 */
public class RPTTableMetaDataException 
                extends RPTMetaDataException {

    private static final long serialVersionUID = 1L;

    public RPTTableMetaDataException(Throwable nested) {
        super(nested);
    }

    public RPTTableMetaDataException() {
        super();
    }
}
