package com.zalrizo.util.resourceloader.tabledata;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 *  This class will use value descriptions instead of real values for fields
 *  defined in {@link #USE_DESCRIPTIONS_FOR_ATTRIBUTE} attribute.
 * 
 *  If %USE_DESCRIPTIONS_FOR_ATTRIBUTE% attribute is not specified,
 *  descriptions will be used instead of values in all fields for which they
 *  are defined.
 */
public class ValueDescriptionProcessor extends MetaDataBasedProcessor {
    private static final String USE_DESCRIPTIONS_FOR_ATTRIBUTE = "useDescriptionsFor";
    
    private Collection<String> descriptionFields;

    @Override
    public void initialize( XMLData keyFields ) {
        super.initialize( keyFields );

        final String fieldsVal = keyFields.getAttributeStringValue( USE_DESCRIPTIONS_FOR_ATTRIBUTE, null );
        if ( fieldsVal != null ) {
            descriptionFields = new HashSet<String>();
            // Field names are matched exactly as tokens split on commas, so the names must match
            // getFieldName results.
            Collections.addAll( descriptionFields, UtilityFunctions.getTokens( fieldsVal, "," ) );
        }
    }
    
    /**
     *  Replace real values with value descriptions, values stay unchanged
     */
    @Override
    public List<Object> processLoadingRow( List<String> row, String[] schema ) {
        final List<Object> ret = new ArrayList<Object>( row.size() );
        Object fieldName;
        Object val;
        // Output follows the schema length. This relies on the loader padding each row to the
        // header size.
        for ( int i = 0; i < schema.length; i++ ) {
            fieldName = getFieldName( schema[ i ] );
            val = row.get( i );
            // A null set means that no restriction was configured.
            if ( descriptionFields == null || descriptionFields.contains( fieldName ) ) {
                final IFieldMetaData fieldMD = getFieldsMetaData().getFieldMetaDataById( fieldName );
                Object description = fieldMD != null ? fieldMD.getValueDescription( val ) : null;
                // A value with no description, or a field with no metadata, is kept as its raw
                // string.
                ret.add( description != null ? description : val );

            } else {
                ret.add( val );
            }
        }
        return ret;
    }
    
    /**
     *  Do nothing
     */
    @Override
    public List<Object> processSavingRow( List<Object> row, String[] schema ) {
        return row;
    }
}
