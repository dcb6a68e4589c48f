package com.zalrizo.util.tabledata;

import javax.annotation.Nonnull;

/**
 * Mechanism of name mapping from the {@link TableRowProcessor} (i.e.
 * interpretation of the {@link TableRowProcessor} meaning of columns) to the
 * table data model column names and vice versa.
 *
 *
 */
public interface INameMapping
{
    /**
     * Both directions must return non-null; DefaultNameMapping falls back to the input when
     * nothing is mapped.
     */
    @Nonnull
    String getColumnName(Object fieldMetaInfo);

    @Nonnull
    Object getFieldName(String columnName);
}
