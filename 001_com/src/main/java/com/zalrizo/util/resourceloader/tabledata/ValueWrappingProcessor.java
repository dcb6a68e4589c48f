/*
 * Row processor that turns each loaded CSV cell into a Value typed by the field metadata for its
 * column, and passes rows through unchanged when saving. TableDataModelLoader.csvToModel uses it
 * when given IFieldsMetaData.
 */
package com.zalrizo.util.resourceloader.tabledata;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.List;

/**
 *  This row processor wraps raw objects into Value objects during loading;
 *  rows are saved unchanged.
 */
public class ValueWrappingProcessor extends MetaDataBasedProcessor {
    public ValueWrappingProcessor() {
    }

    public ValueWrappingProcessor( IFieldsMetaData fieldsMD ) {
        super( fieldsMD );
    }

    @Override
    public List<Object> processLoadingRow( List<String> data, String[] schema ) {
        List<Object> ret = new ArrayList<Object>( data.size() );
        Value val;

        Object fieldID;
        // Iterates over the schema, not the data, and relies on the loader padding each row to the
        // header length.
        for ( int i = 0; i < schema.length; i++ ) {
            fieldID = getFieldName( schema[ i ] );
            final IFieldMetaData fieldMD = getFieldsMetaData().getFieldMetaDataById( fieldID );
            // Columns without metadata get type 0.
            val = new Value( fieldMD != null ? fieldMD.getType() : 0 );
            val.setValue( data.get( i ) );
            ret.add( val );
        }
        return ret;
    }

    @Override
    public List<Object> processSavingRow( List<Object> row, String[] schema ) {
        return row;
    }
}
