package com.zalrizo.util.tabledata;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.resourceloader.tabledata.ITableRowProcessor;
import com.zalrizo.util.resourceloader.tabledata.TableDataModelLoader;
import com.zalrizo.util.value.IllegalFieldUsageException;
import com.zalrizo.util.value.Value;

import java.io.IOException;

/**
 * The Value Object describing table data, similar to {@link javax.swing.table.TableModel}, but read-only and
 * serializable. It's intended to use as a Value Object parameter of complex operation.
 * 
 * TableDataModelValue is a value setter, getter and converter class.
 * 
 * Before using object we can set field value using on of the set methods
 * with the defined set of parameters. Then we can get value as string data
 * with {@link #stringValue()} or as TableDataModel object with 
 * {@link #tableModelValue()} method.
 * 
 */
public class TableDataModelValue extends Value
{
    private static final long serialVersionUID = -6430922696459210417L;

    public TableDataModelValue()
    {
        super(3);
    }

    public TableDataModelValue(ITableDataModel model)
    {
        super(3);
        setValue(model);
    }

    public TableDataModelValue(ITableDataModel model, ITableRowProcessor tableRowProcessor)
    {
        super(3);
        setValue(model, tableRowProcessor);
    }

    public TableDataModelValue(Value v)
    {
        super();
        setValue(v);
    }
    
    /**
     * Copies through the string form, so the two values share no model object.
     */
    public void setValue(TableDataModelValue value)
    {
        setValue(value.stringValue());
    }

    public void setValue(ITableDataModel model)
    {
        setValue(model, null);
    }

    /**
     * The value is kept only as the CSV from modelToCsv. tableModelValue parses it again on every
     * call. IOException becomes IllegalArgumentException with the cause attached.
     */
    public void setValue(ITableDataModel model, ITableRowProcessor tableRowProcessor)
    {
        String strValue;
        try
        {
            strValue = convertModelToString(model, tableRowProcessor);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(ITableDataModel.class.getName()
                + " can not be converted to string", e);
        }
        setValue(strValue);
    }
    
    /**
     * Checked in order: ITableDataModel, then String, then TableDataModelValue. Any other type
     * throws IllegalArgumentException.
     */
    public static TableDataModelValue valueOf(Object toCopy)
    {
        if(toCopy instanceof ITableDataModel)
        {
            return new TableDataModelValue((ITableDataModel)toCopy);
        }
        else if(toCopy instanceof String)
        {
            TableDataModelValue result = new TableDataModelValue();
            result.setValue((String)toCopy);
            return result;
        }
        else if(toCopy instanceof TableDataModelValue)
        {
            return new TableDataModelValue((TableDataModelValue)toCopy);
        }
        throw new IllegalArgumentException("Cannot create TableDataModelValue from value of type " + toCopy.getClass());
    }

    public final ITableDataModel tableModelValue()
    {
        // The cast picks the IFieldsMetaData overload. A bare null would match both overloads and
        // not compile.
        return tableModelValue((IFieldsMetaData) null);
    }

    public final ITableDataModel tableModelValue(ITableRowProcessor tableRowProcessor)
    {
        String str = stringValue();
        // A null or whitespace-only string gives the shared EMPTY_DATA_MODEL, which has no columns
        // or rows.
        if (str == null || str.trim().isEmpty())
        {
            return TableDataModel.EMPTY_DATA_MODEL;
        }
        try
        {
            return TableDataModelLoader.csvToModel(str, tableRowProcessor);
        }
        catch (IOException e)
        {
            // Only the IOException message is kept; the cause is not attached.
            throw new IllegalFieldUsageException("Can not load TableDataModel from provided string. Exception: "+e.getMessage());
        }
    }

    public final ITableDataModel tableModelValue(IFieldsMetaData fieldsMetaData)
    {
        String str = stringValue();
        if (str == null || str.trim().isEmpty())
        {
            return TableDataModel.EMPTY_DATA_MODEL;
        }
        try
        {
            // fieldsMetaData may be null.
            return parseModel(str, fieldsMetaData);
        }
        catch (IOException e)
        {
            throw new IllegalFieldUsageException("Can not load TableDataModel from provided string. Exception: "+e.getMessage());
        }
    }

    /**
     * Converts the ITableDataModel object to CSV formatted String.
     * 
     * @param tableRowProcessor
     *            row processor, can be null
     * @return String
     * @throws IOException
     */
    private static String convertModelToString(ITableDataModel model, ITableRowProcessor tableRowProcessor)
        throws IOException
    {
        return TableDataModelLoader.modelToCsv(model, tableRowProcessor);
    }

    /**
     * Converts the String to ITableDataModel object.
     * 
     * @param stringModel
     *            String
     * @param fieldsMetaData
     *            field meaning information, can be null
     * @return ITableDataModel object.
     * @throws IOException
     */
    private static ITableDataModel parseModel(String stringModel, IFieldsMetaData fieldsMetaData)
        throws IOException
    {
        return TableDataModelLoader.csvToModel(stringModel, fieldsMetaData);
    }
    
}
