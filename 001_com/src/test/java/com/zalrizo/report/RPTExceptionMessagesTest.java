/*
 * Builds one exception from each of four report exception classes, through factory methods and a
 * constructor, and compares each message with the expected text.
 */
package com.zalrizo.report;

import static org.junit.Assert.assertEquals;

import com.zalrizo.report.distribution.RPTCannotConnectException;
import com.zalrizo.report.tree.RPTTreeElementStructureException;
import com.zalrizo.report.util.fields.RPTUnknownFieldException;

import org.junit.Test;

/**
 * The report exceptions take their messages from RPTException.properties by class and error code,
 * with the placeholders filled from the exception.
 */
public class RPTExceptionMessagesTest {

    @Test
    public void messagesComeFromTheResourceWithTheirPlaceholdersFilled() {
        // The arguments come in manager, report order, while the message names the report first:
        // 'orders', then 'local'.
        assertEquals("Report 'orders' is not found on report manager 'local'",
            RPTAccessException.createReportIsNotFound("local", "orders").getMessage());
        assertEquals("Field 'Qty' is not registered on level 'Symbol'",
            RPTTreeElementStructureException.createFieldIsNotRegisteredOnLevel("Qty", "Symbol").getMessage());
        assertEquals("Field 'Qty' is missing in metadata 'Orders'", new RPTUnknownFieldException("Qty", "Orders").getMessage());
        // The cause's own message, refused, fills the placeholder.
        assertEquals("Cannot connect to the inward adapter: refused",
            RPTCannotConnectException.createInwardAdapter(new Exception("refused")).getMessage());
    }
}
