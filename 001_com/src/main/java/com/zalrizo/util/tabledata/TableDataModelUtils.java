/*
 * Static helpers that read any ITableDataModel through its interface methods and build copies,
 * lookups and edited models from it. The five extractors return null for a null model; the other
 * helpers assume a non-null model. The modify overloads narrow down to the map-based version:
 * column names become indices through namesToIndices, and a single row becomes one-entry maps.
 * That last version copies every cell into new arrays before overwriting the chosen ones, so the
 * source model is only read and a new TableDataModel is returned.
 */
package com.zalrizo.util.tabledata;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.map.ObjectToIntHashMap;
import com.zalrizo.util.map.OrderedMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class TableDataModelUtils
{
    public static String[] getColumnNames(ITableDataModel model)
    {
        if (model == null)
            return null;

        int columnCount = model.getColumnCount();
        String[] columnNames = new String[columnCount];
        for (int i = 0; i < columnCount; i++)
        {
            columnNames[i] = model.getColumnName(i);
        }
        return columnNames;
    }

    public static List<String> getColumnNamesAsList(ITableDataModel model)
    {
        if (model == null)
            return null;

        int columnCount = model.getColumnCount();
        List<String> columnNames = new ArrayList<String>(columnCount);
        for (int i = 0; i < columnCount; i++)
        {
            columnNames.add(model.getColumnName(i));
        }
        return columnNames;
    }

    public static ObjectToIntHashMap<String> getColumnNameToIndexMap(ITableDataModel model)
    {
        if (model == null)
            return null;

        int columnCount = model.getColumnCount();
        ObjectToIntHashMap<String> columnNamesIndices = new ObjectToIntHashMap<String>(columnCount);
        for (int i = 0; i < columnCount; i++)
        {
            // Each column name is stored with its position, so a caller can turn a name into an
            // index without scanning the columns.
            columnNamesIndices.put(model.getColumnName(i), i);
        }
        return columnNamesIndices;
    }

    public static Map<String, Object> getTableRow(ITableDataModel model, int rowIndex)
    {
        if (model == null)
            return null;

        int columnCount = model.getColumnCount();
        Map<String, Object> row = new OrderedMap<String, Object>(columnCount);
        for (int j = 0; j < columnCount; j++)
        {
            // Column names become keys, and each is paired with the cell of the requested row.
            row.put(model.getColumnName(j), model.getValueAt(rowIndex, j));
        }
        return row;
    }

    public static List<Object[]> getModelRows(ITableDataModel model)
    {
        if (model == null)
            return null;
        int columnCount = model.getColumnCount();
        int rowCount = model.getRowCount();
        List<Object[]> rows = new ArrayList<Object[]>(rowCount);
        for (int i = 0; i < rowCount; i++)
        {
            Object[] objects = new Object[columnCount];
            for (int j = 0; j < columnCount; j++)
            {
                objects[j] = model.getValueAt(i, j);
            }
            rows.add(objects);
        }
        return rows;
    }

    /**
     * With no arguments the model has zero columns and zero rows.
     */
    public static ITableDataModel createEmptyModel(String... columnNames)
    {
        List<Object[]> rows = Collections.emptyList();
        return new TableDataModel(columnNames, rows);
    }

    public static ITableDataModel createEmptySingleColumnModel(String columnName)
    {
        return createSingleColumnModel(columnName, Collections.emptyList());
    }

    /**
     * Each element becomes a one-cell row in iteration order; e.g. the elements a, b give the rows
     * [a] and [b] under the single column name.
     */
    public static <T> ITableDataModel createSingleColumnModel(String columnName, Collection<T> data)
    {
        List<Object[]> rows = new ArrayList<Object[]>(data.size());
        for (T datum : data)
        {
            rows.add(new Object[] { datum });
        }
        return new TableDataModel(new String[] { columnName }, rows);
    }

    /**
     * Gives the same result as getColumnNames but has no null check.
     */
    public static String[] getColumnOrder(ITableDataModel tableValue)
    {
        String[] result = new String[tableValue.getColumnCount()];
        for (int i = 0; i < tableValue.getColumnCount(); i++)
        {
            result[i] = tableValue.getColumnName(i);
        }
        return result;
    }

    /**
     * Each requested name is matched against the model's column order; e.g. columns [id, name,
     * age] with the request [age, id] give [2, 0]. A name that is not found gets whatever
     * indexOfInArray returns for no match.
     */
    public static int[] namesToIndices(ITableDataModel tableValue, String[] columnNames)
    {
        String[] columnOrder = getColumnOrder(tableValue);
        int[] result = new int[columnNames.length];
        for (int i = 0; i < columnNames.length; i++)
        {
            result[i] = UtilityFunctions.indexOfInArray(columnNames[i], columnOrder);
        }
        return result;
    }

    public static Object getValue(ITableDataModel tableValue, int rowIndex, String columnName)
    {
        // Resolves the one name to an index, then reads that cell of the row.
        return tableValue.getValueAt(rowIndex,
            namesToIndices(tableValue, new String[] { columnName })[0]);
    }

    public static ITableDataModel modify(ITableDataModel tableValue,
        int rowIndex, String columnName, Object newValue)
    {
        // A single-cell edit is wrapped into one-element arrays, so every modify overload ends in
        // the same map-based version.
        return modify(tableValue, rowIndex, new String[] { columnName }, new Object[] { newValue });
    }

    public static ITableDataModel modify(ITableDataModel tableValue,
        int rowIndex, String[] columnName, Object[] newValue)
    {
        return modify(tableValue, rowIndex, namesToIndices(tableValue, columnName), newValue);
    }

    public static ITableDataModel modify(ITableDataModel tableValue,
        int rowIndex, int[] columnIndex, Object[] newValue)
    {
        // Both maps use the same row key, so the map-based version can pair that row's column
        // indices with its values.
        IntToObjectHashMap<int[]> rowToColumnIndex = new IntToObjectHashMap<int[]>();
        rowToColumnIndex.put(rowIndex, columnIndex);
        IntToObjectHashMap<Object[]> rowToValue = new IntToObjectHashMap<Object[]>();
        rowToValue.put(rowIndex, newValue);
        return modify(tableValue, rowToColumnIndex, rowToValue);
    }

    public static ITableDataModel modify(ITableDataModel tableValue,
        IntToObjectHashMap<int[]> rowToColumnIndices,
        IntToObjectHashMap<Object[]> rowToValues)
    {
        // Every row is rebuilt, edited or not, so the result shares no row arrays with the source.
        List<Object[]> newRows = new ArrayList<Object[]>(tableValue.getRowCount());
        for (int i = 0; i < tableValue.getRowCount(); i++)
        {
            Object[] row = new Object[tableValue.getColumnCount()];
            for (int j = 0; j < tableValue.getColumnCount(); j++)
            {
                row[j] = tableValue.getValueAt(i, j);
            }
            // Rows absent from rowToColumnIndices are copied unchanged. A row that is present must
            // also have an entry in rowToValues with at least as many values as indices: values[j]
            // goes into column columnIndices[j]. E.g. the indices [2, 0] and values [x, 5] turn
            // the row [1, a, b] into [5, a, x].
            int[] columnIndices = rowToColumnIndices.get(i);
            if (columnIndices != null)
            {
                Object[] values = rowToValues.get(i);
                for (int j = 0; j < columnIndices.length; j++)
                {
                    int columnIndex = columnIndices[j];
                    row[columnIndex] = values[j];
                }
            }
            newRows.add(row);
        }
        // Column names are copied into a new array, so the result does not share the source's
        // names array.
        return new TableDataModel(getColumnOrder(tableValue), newRows);
    }
}
