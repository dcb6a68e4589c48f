package com.zalrizo.recorddata.report;

import com.zalrizo.report.IRPTQueryMetaData;
import com.zalrizo.report.RPTAbstractStateQuery;
import com.zalrizo.report.RPTDefaultQueryMetaData;

import java.util.Arrays;

/**
 * Query that selects records by an explicit list of names.
 */
public class RDSimpleRecordNameListQuery extends RPTAbstractStateQuery implements IRDQuery
{
    private static final long serialVersionUID = 1L;

	private static final String FILTER_NAME = "Instrument list filter";
    
    private String[] recordNames;
    
    /**
     * Standard constructor for a record name list query.
     *
     * @param recordNames A list of record names to query.
     */
    public RDSimpleRecordNameListQuery(String[] recordNames)
    {
        // The list is stored, not copied, so later changes by the caller show through; clone makes
        // the only copy.
        super(false);
        
        this.recordNames = recordNames;
    }
    
    /**
     * Creates meta data for this query class.
     *
     * @return The meta data.
     */
    public static IRPTQueryMetaData getMetaData()
    {
        return new RPTDefaultQueryMetaData(RDSimpleRecordNameListQuery.class, FILTER_NAME, null);
    }

    /**
     * Clones the query.
     *
     * @return The clone.
     */
    public Object clone()
    {
        String[] newList = new String[recordNames.length];
        System.arraycopy(recordNames, 0, newList, 0, recordNames.length);
        return new RDSimpleRecordNameListQuery(newList);
    }

    /**
     * Returns the list of record names.
     *
     * @return The list.
     */
    public String[] getRecordNameList()
    {
        return recordNames;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object other)
    {
        boolean result = false;
        
        if (other instanceof RDSimpleRecordNameListQuery)
        {
            // Order matters for equality: the same names in a different order are not equal,
            // although hashCode is order-independent.
            result = Arrays.equals(recordNames, ((RDSimpleRecordNameListQuery)other).getRecordNameList());
        }
        
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        int hc = 0;
        for (int i=0; i<recordNames.length; i++)
        {
            // A summed hash ignores order, so equal lists always hash equally; a null entry throws
            // NullPointerException.
            hc += recordNames[i].hashCode();
        }
        
        return getClass().hashCode() ^ hc;
    }
}
