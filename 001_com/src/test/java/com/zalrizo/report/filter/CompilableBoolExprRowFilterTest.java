package com.zalrizo.report.filter;

import static org.junit.Assert.assertTrue;

import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordFieldValueFiller;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.value.Value;

import org.junit.Test;

/**
 * A row filter run as compiled code checks rows as its expression reads against the filter's
 * field metadata.
 */
public class CompilableBoolExprRowFilterTest {

    @Test
    public void filterGivenFieldMetadataChecksRowsByTheReparsedExpression() throws Exception {
        BaseFieldMetaData side = new BaseFieldMetaData("Side", Value.typeAlphaNumeric);
        side.addValueInfo("1", "Buy");
        side.addValueInfo("2", "Sell");
        BaseFieldsMetaData metaData = new BaseFieldsMetaData(side);
        IRPTRecordContext context = RPTUtilityFunctions.createRecordContext(metaData);
        RPTDefaultRecord record = new RPTDefaultRecord("1", context);
        record.setStringFieldValueAt("1", context.getFieldIndex("Side"));

        // Read against the metadata, the description 'Buy' stands for the value '1'.
        CompilableBoolExprRowFilter filter = new CompilableBoolExprRowFilter(new BoolExpr("Side = 'Buy'"));
        filter.setFieldsMetaData(metaData);
        assertTrue(filter.check(new RPTRecordFieldValueFiller(record)));
    }
}
