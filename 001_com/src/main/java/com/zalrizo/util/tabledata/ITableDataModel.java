package com.zalrizo.util.tabledata;

/**
 * Read-only analog of {@link javax.swing.table.TableModel}.
 */
public interface ITableDataModel
{
    /**
     * Returns number of rows in the model.
     *
     * @return number of rows in the model
     */
    int getRowCount();

    /**
     * Returns number of columns in the model.
     *
     * @return number of columns in the model
     */
    int getColumnCount();

    /**
     * Indexes are zero-based: rowIndex below getRowCount(), columnIndex below getColumnCount().
     * The interface has no setters.
     */
    Object getValueAt(int rowIndex, int columnIndex);

    /**
     * Returns the name of the column at <code>columnIndex</code>.
     *
     * @param columnIndex
     *            the index of the column
     * @return the name of the column
     */
    String getColumnName(int columnIndex);
}
