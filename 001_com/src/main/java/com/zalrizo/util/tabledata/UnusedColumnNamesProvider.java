package com.zalrizo.util.tabledata;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IFieldValueConfigurableProvider;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.List;

/**
 * The ValueProvider that creates comma separated string with table
 * model's column names, that does not contain any values in none of the
 * table's rows.
 */
public class UnusedColumnNamesProvider implements IFieldValueConfigurableProvider
{

    @Override
    public void initialize(Object configuration, XMLData xmlConfig)
    {
        // no init is necessary
    }

    @Override
    public Object getValue(Object targetFieldId, IDefaulterDataProvider dataProvider)
        throws DefaulterException
    {
        // The target field must hold a TableDataModelValue; anything else throws
        // ClassCastException.
        TableDataModelValue table = (TableDataModelValue) dataProvider.getValue(targetFieldId);

        ITableDataModel tableDataModel = table.tableModelValue();
        
        int columnCount = tableDataModel.getColumnCount();
        int rowCount = tableDataModel.getRowCount();
        List<String> unusedColumns = new ArrayList<String>(columnCount);
        for (int col = 0; col < columnCount; col++)
        {
            boolean unused = true;
            for (int row = 0; row < rowCount; row++)
            {
                Object value = tableDataModel.getValueAt(row, col);
                // A cell counts as used only if it is non-null, its string form is non-empty, and
                // it is not a Value reporting isNull(). A whitespace-only string counts as used.
                if (value != null && !value.toString().isEmpty())
                {
                    // for Value instances - calling isNull() will discover, that it is actually null,
                    // and empty column should have null/empty values
                    if (!(value instanceof Value) || !((Value)value).isNull())
                    {
                        unused = false;
                        break;
                    }
                }
            }
            // With no rows, every column is reported unused.
            if (unused)
            {
                unusedColumns.add(tableDataModel.getColumnName(col));
            }
        }

        String[] names = unusedColumns.toArray(new String[unusedColumns.size()]);
        // Unused names are joined with "," in column order.
        return UtilityFunctions.arrayToString(names, ",");
    }
}
