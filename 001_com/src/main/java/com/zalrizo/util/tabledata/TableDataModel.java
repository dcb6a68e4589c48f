/*
 * An in-memory table of column names and rows of Object arrays, readable through ITableDataModel.
 * modifyRows, modifyRow and filter leave this model's list untouched; each builds a new list and
 * wraps it, with the same column names array, in a new model. Row arrays and the names array are
 * shared, not copied, between these models and with callers, so a change made through a shared
 * array shows in every model that holds it.
 */
package com.zalrizo.util.tabledata;

import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.StringUtilityFunctions;
import com.zalrizo.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TableDataModel implements ITableDataModel
{

    /**
     * A shared instance with no columns and no rows; TableDataModelValue returns it for blank
     * text.
     */
    public static final TableDataModel EMPTY_DATA_MODEL = new TableDataModel();

    private final String[] columnNames;
    private final List<Object[]> rows;

    private TableDataModel()
    {
        this(EmptyArrays.STRING_ARRAY, new ArrayList<Object[]>(0));
    }

    /**
     * Stores both references as given, so the caller's array and list become this model's state.
     */
    public TableDataModel(String[] aColumnNames, List<Object[]> someRows)
    {
        columnNames = aColumnNames;
        rows = someRows;
    }

    /**
     * Copies every cell into fresh row arrays, so later changes to the source do not show here; a
     * source with 2 rows and 3 columns yields two Object[3] arrays.
     */
    public TableDataModel(ITableDataModel dataModel)
    {
        final int columnCount = dataModel.getColumnCount();
        final int rowCount = dataModel.getRowCount();
        rows = new ArrayList<Object[]>(dataModel.getRowCount());
        for (int i = 0; i < rowCount; i++)
        {
            Object[] row = new Object[columnCount];
            for (int j = 0; j < columnCount; j++)
            {
                row[j] = dataModel.getValueAt(i, j);
            }
            rows.add(row);
        }
        columnNames = new String[dataModel.getColumnCount()];
        for (int j = 0; j < columnCount; j++)
        {
            columnNames[j] = dataModel.getColumnName(j);
        }
    }

    /**
     * Each operator result is stored as returned; an operator that edits and returns its input
     * leaves the same array in both models.
     */
    public TableDataModel modifyRows(StringUtilityFunctions.UnaryOperator<Object[]> operator)
    {
        List<Object[]> rowsResult = new ArrayList<Object[]>(rows.size());
        for (Object[] row : rows)
        {
            Object[] newRow = operator.apply(row);
            rowsResult.add(newRow);
        }
        return new TableDataModel(columnNames, rowsResult);
    }

    /**
     * Produces new model with one row being modified.
     * 
     * @param rowIndex row to be modified
     * @param operator unary operator performing modification
     * @return new model with modified row, or null if operator returned null.
     */
    public TableDataModel modifyRow(int rowIndex, StringUtilityFunctions.UnaryOperator<Object[]> operator)
    {
        // Only the list is copied, so an operator that edits the row in place also changes this
        // model; a rowIndex out of range throws from get.
        List<Object[]> rowsResult = new ArrayList<Object[]>(rows);
        Object[] row = rowsResult.get(rowIndex);
        Object[] newRow = operator.apply(row);
        if (newRow == null)
        {
            return null;
        }
        rowsResult.set(rowIndex, newRow);
        return new TableDataModel(columnNames, rowsResult);
    }

    /**
     * Kept rows are the same arrays as in this model, in their original order.
     */
    public TableDataModel filter(StringUtilityFunctions.Predicate<Object[]> predicate)
    {
        List<Object[]> rowsResult = new ArrayList<Object[]>(rows.size());
        for (Object[] row : rows)
        {
            if (predicate.test(row))
            {
                rowsResult.add(row);
            }
        }
        return new TableDataModel(columnNames, rowsResult);
    }

    public int getColumnIndex(String columnName)
    {
        return UtilityFunctions.indexOfInArray(columnName, columnNames);
    }

    @Override
    public int getRowCount()
    {
        return rows.size();
    }

    @Override
    public int getColumnCount()
    {
        return columnNames.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        return rows.get(rowIndex)[columnIndex];
    }

    @Override
    public String getColumnName(int colIndex)
    {
        return columnNames[colIndex];
    }

    public String[] getColumnNames()
    {
        return columnNames;
    }

    public List<Object> getColumnData(String columnName)
    {
        List<Object> column = new ArrayList<Object>(getRowCount());
        int colInd = getColumnIndex(columnName);
        // Reads one cell per row in row order, so a model with 3 rows gives a 3-element list.
        for (int i = 0; i < getRowCount(); i++)
        {
            column.add(getValueAt(i, colInd));
        }
        return column;
    }

    /**
     * Package-private; returns the stored array itself.
     */
    Object[] getRowAt(int index)
    {
        return rows.get(index);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(columnNames);
        // Rows are hashed by content, so equal models built from different lists get equal hashes.
        result = prime * result + ((rows == null) ? 0 : Arrays.deepHashCode(rows.toArray()));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // The classes must match exactly, so an instance of a subclass never equals a
        // TableDataModel.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        TableDataModel other = (TableDataModel) obj;
        if (!Arrays.equals(columnNames, other.columnNames))
        {
            return false;
        }
        if ((rows == null && other.rows != null) || (rows != null && other.rows == null))
        {
            return false;
        }
        // Walks both lists in step; the final check makes lists of different length unequal even
        // when one is a prefix of the other, e.g. 2 rows against 3 whose first 2 match.
        Iterator<Object[]> thisRowsIterator = rows.iterator();
        Iterator<Object[]> otherRowsIerator = other.rows.iterator();
        while (thisRowsIterator.hasNext() && otherRowsIerator.hasNext())
        {
            Object[] thisRow = thisRowsIterator.next();
            Object[] otherRow = otherRowsIerator.next();
            if (!Arrays.equals(thisRow, otherRow))
            {
                return false;
            }
        }
        return !thisRowsIterator.hasNext() && !otherRowsIerator.hasNext();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // A header line comes first, then one line per row, each ending in a newline.
        sb.append(Arrays.toString(columnNames)).append("\n");
        for (Object[] row : rows)
        {
            sb.append(Arrays.toString(row)).append("\n");
        }
        return sb.toString();
    }

}
