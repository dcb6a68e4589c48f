/*
 * Writes records and record updates through RPTUtilityFunctions, using an externalization helper
 * that maps a four-field context to a two-field client context. It reads them back and looks up
 * fields by name in the client context. Further tests cover finding duplicated field ids and
 * reading changed field indices from a bit set.
 */
package com.zalrizo.report.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordExternalizationHelper;
import com.zalrizo.report.util.fields.RPTFieldChangesBitSet;
import com.zalrizo.util.value.Value;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * Records and updates travel to a client limited to the fields of the client's context.
 */
public class RPTUtilityFunctionsTest {

    /**
     * Field indices: Symbol 0, Qty 1, Price 2, Trader 3.
     */
    private static final IRPTRecordContext FULL = new RPTRecordContext(
        new Object[] { "Symbol", "Qty", "Price", "Trader" },
        new int[] { Value.typeAlphaNumeric, Value.typeDouble, Value.typeDouble, Value.typeAlphaNumeric });
    /**
     * The client sees only Symbol and Qty, at the same indices 0 and 1.
     */
    private static final IRPTRecordContext CLIENT = new RPTRecordContext(
        new Object[] { "Symbol", "Qty" }, new int[] { Value.typeAlphaNumeric, Value.typeDouble });

    @Test
    public void updateTravelsLimitedToTheClientFields() throws Exception {
        RPTRecordExternalizationHelper helper = new RPTRecordExternalizationHelper(FULL, CLIENT);
        // Qty (1) and Trader (3) changed; the client only sees Qty
        RPTDefaultRecordUpdate update = new RPTDefaultRecordUpdate("7", new int[] { 1 }, new int[] { 3 },
            new double[] { 250 }, new String[] { "bob" }, FULL);
        // True because Qty, one of the changed fields, is among the client's fields.
        assertTrue(RPTUtilityFunctions.isAnythingUpdated(update, helper));
        RPTDefaultRecordUpdate traderOnly = new RPTDefaultRecordUpdate("7", new int[0], new int[] { 3 },
            new double[0], new String[] { "bob" }, FULL);
        // Trader alone is outside the client's fields, so nothing counts as updated; with a null
        // helper no field is left out, and the same update counts.
        assertFalse(RPTUtilityFunctions.isAnythingUpdated(traderOnly, helper));
        assertTrue(RPTUtilityFunctions.isAnythingUpdated(traderOnly, null));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        RPTUtilityFunctions.writeRecordUpdate(out, update, helper);
        out.close();
        RPTDefaultRecordUpdate read = RPTUtilityFunctions.readRecordUpdate(
            new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())), new StringBuilder());
        // The read update is given the client context before its fields are looked up by name.
        read.setRecordContext(CLIENT);
        assertEquals("7", read.getIdentifier());
        // Only Qty travelled, as numeric update 0 with value 250; Trader is not in the update.
        assertEquals(1, read.getUpdatedNumericFieldCount() + read.getUpdatedStringFieldCount());
        assertEquals("Qty", RPTUtilityFunctions.getUpdatedFieldIdentifierAt(read, 0));
        assertEquals(250, read.getUpdatedNumericFieldValueAt(0), 0);
        assertEquals(-1, RPTUtilityFunctions.getUpdatedFieldIndex(read, "Trader"));
    }

    @Test
    public void recordTravelsAndReadsBackInTheClientContext() throws Exception {
        RPTDefaultRecord record = new RPTDefaultRecord("7", FULL);
        record.setStringFieldValueAt("IBM", 0);
        record.setNumericFieldValueAt(100, 1);
        // Price, index 2, is never set.
        record.setStringFieldValueAt("bob", 3);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        RPTUtilityFunctions.writeRecord(out, record, new RPTRecordExternalizationHelper(FULL, CLIENT));
        out.close();
        RPTDefaultRecord read = (RPTDefaultRecord) RPTUtilityFunctions.readRecord(
            new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())), new StringBuilder());
        read.setRecordContext(CLIENT);
        assertEquals("IBM", RPTUtilityFunctions.getStringFieldValueFromRecord(read, "Symbol"));
        assertEquals(100, RPTUtilityFunctions.getNumericFieldValueFromRecord(read, "Qty"), 0);
        assertTrue(RPTUtilityFunctions.isFieldSetInRecord(read, "Qty"));
        // Trader is outside the client context and reads back as null; the last check uses the
        // original record, where Price was never set.
        assertNull(RPTUtilityFunctions.getStringFieldValueFromRecord(read, "Trader"));
        assertFalse(RPTUtilityFunctions.isFieldSetInRecord(record, "Price"));
    }

    @Test
    public void duplicatedFieldsAreTheLaterCopies() {
        Object[] ids = { "a", "b", "a", "c", "a" };
        assertEquals("a", RPTUtilityFunctions.getDuplicatedFieldId(ids));
        assertNull(RPTUtilityFunctions.getDuplicatedFieldId(new Object[] { "a", "b" }));
        // "a" at index 0 has later copies at 2 and 4, while "b" at index 1 has none and gives an
        // empty array; getDuplicatedFieldId reports a because a is the id that repeats.
        assertArrayEquals(new int[] { 2, 4 }, RPTUtilityFunctions.getDuplicatedFieldIndices(0, ids));
        assertArrayEquals(new int[0], RPTUtilityFunctions.getDuplicatedFieldIndices(1, ids));
    }

    @Test
    public void changedFieldsAreFoundAfterAnEarlierFieldIsMarked() {
        RPTFieldChangesBitSet changes = new RPTFieldChangesBitSet(FULL);
        changes.setFieldChangedAt(3);
        // With only field 3 marked, position 0 yields 3; marking field 1, which comes before it,
        // moves 3 to position 1.
        assertEquals(3, changes.getChangedFieldIndexInRecord(0));
        changes.setFieldChangedAt(1);
        assertEquals(3, changes.getChangedFieldIndexInRecord(1));
    }
}
