/*
 * Collects the identifiers that a text-format field's template refers to, leaving out system
 * variable names. A quick formatter is built from the template and the field metadata. It adds its
 * key identifiers into the caller's collection, and the system variable names are then removed
 * from the result.
 */
package com.zalrizo.report.fields;

import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.text.TextFormatter;

import java.util.Collection;

public class RPTTextFormatFieldMetaDataDependencyHelper {
    /**
     * Reads the template, field metadata and identifier from the metadata and delegates to the
     * overload below.
     */
    public static <C extends Collection<Object>> C getParameterIds( IRPTTextFormatFieldMetaData expressionFieldMd, C ids ) {

        return getParameterIds( expressionFieldMd.getTemplateString(), expressionFieldMd.getFieldsMetaData(),
                expressionFieldMd.getIdentifier(), ids );
    }

    @SuppressWarnings( "unchecked" )
    public static <C extends Collection<Object>> C getParameterIds( String formatString,
            IFieldsMetaData fieldsMetaData, Object objectId, C ids ) {

        TextFormatter.QuickFormatter formatter = new TextFormatter( false )
                .createQuickFormatter( formatString, fieldsMetaData );

        final Collection<Object> parameterIds = formatter.getKeyIdentifiers( ids, objectId );

        final String[] systemVariables = SecurityUtilities.getSystemVariables();

        for ( String varName : systemVariables ) {
            // Collection.remove takes out one occurrence per name, so a list with duplicate
            // entries can keep some of them.
            parameterIds.remove( varName );
        }

        // The unchecked cast holds only if the formatter returns a collection of the caller's type
        // C.
        return ( C ) parameterIds;
    }
}
