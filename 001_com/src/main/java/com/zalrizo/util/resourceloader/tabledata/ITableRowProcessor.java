package com.zalrizo.util.resourceloader.tabledata;

import com.zalrizo.util.IInitializable;

import java.util.List;

/**
 * Defines a row processor and its methods are intended to be processing rows
 * and the header while loading table data model from resource. The processing
 * is not limited but actually it's expected that the processor makes "translations", 
 * adds new data and such.
 * <p> It should be configured by XMLData object and the returned rows in
 * {@link #processLoadingRow(List, String[])} should be in same format as
 * those which correspond to {@link TableDataModel#getLoadedRemovedStateRowValues(Object)}.
 */
public interface ITableRowProcessor extends IInitializable {
	/**
	 * Process header to be saved to data model definition resource. Header
	 * array given to method corresponds to {@link TableDataModel#getLoadedHeader()}.
	 * <br>It may be <code>null</code> indicating null header in initial table data model.
	 * Otherwise returned value may be <code>null</code> treated as default header or
	 * array (maybe empty) specifying specific header.
	 */
	public String[] processSavingHeader(String[] header);
	
	/**
	 * Process header just after loading from resource
	 * (e.g. remove calc fields from header), perhaps returns the 
	 * same header or another.
	 */
	public String[] processLoadingHeader(String[] header);
	
	/**
	 * Process row to be saved (possibly change order of cells or/and set new length of
	 * list. The given row corresponds to {@link TableDataModel#getLoadedRemovedStateRowValues(Object)}.
	 * It returns the new row (or the same) to be saved (the row which will actually
	 * be saved, e.g. converted into XML format)
	 */
	public List<Object> processSavingRow(List<Object> row, String[] header);
	
	/**
	 * Process row just after loading from resource, perhaps returns the 
	 * same list (filled with something else maybe) or another list.
	 */
	public List<Object> processLoadingRow(List<String> row, String[] header);
}
