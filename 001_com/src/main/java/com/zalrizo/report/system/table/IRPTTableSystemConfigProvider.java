package com.zalrizo.report.system.table;

import com.zalrizo.report.system.IRPTElementSystemConfigProvider;
import com.zalrizo.report.table.IRPTTableMetaData;
import com.zalrizo.report.table.RPTTableFieldFactory;
import com.zalrizo.report.table.RPTTableFieldFactoryRegistry;

/**
 * Interface for configuring the RPTTableSystem.
 */
public interface IRPTTableSystemConfigProvider extends IRPTElementSystemConfigProvider
{

	/**
	 * Returns the number of table field factories that are configured.
	 * 
	 * @return an integer greater than or equal to zero, represents the number
	 *         of table field factories that are configured
	 */
	public int getTableFieldFactoryCount();

	/**
	 * Requests the table field factory that is configured at the specified index.
	 * This method attempts to return a table field factory if there is one configured 
	 * at the specified index.  If none is configured at the specified index, or if
	 * the parameter is outside the indexed range, <code>null</code> is returned.  <code>null</code>
	 * is otherwise never intentionally returned.
	 * 
	 * @param index an integer parameter greater than or equal to zero that is
	 *        strictly less than <code>getTableFieldFactoryCount</code>.
	 * @return the table field factory that is configured at the specified index
	 */
	public RPTTableFieldFactory getTableFieldFactoryAt(int index);

	/**
	 * Requests the underlying <code>RPTTableFieldFactoryRegistry</code> that is 
	 * configured with the table system configuration provider.  If one is configured, a 
	 * reference to it is returned.  If none is configured, <code>null</code>
	 * is returned.  <code>null</code> is otherwise never intentionally returned.
	 * 
	 * @return the RPTTableFieldFactoryRegistry that is configured with the table system configuration
	 */
	public RPTTableFieldFactoryRegistry getFieldFactoryRegistry();

	/**
	 * Returns the number of table metaDatas that are configured with
	 * the table system configuration provider.
	 * 
	 * @return an integer greater than or equal to zero, represents the number
	 *         of metaData objects that are configured
	 */
	public int getTableMetaDataCount();

	/**
	 * Requests the metaData that is configured at the specified index.  This method
	 * attempts to return a table metaData if there is one configured at the
	 * specified index.  If none is configured at the specified index, or if
	 * the parameter is outside the indexed range, <code>null</code> is returned.
	 * <code>null</code> is otherwise never intentionally returned.
	 * 
	 * @param index an integer parameter greater than or equal to zero that is
	 *        strictly less than {@link #getTableMetaDataCount}.
	 * @return the table metadata that is configured at the specified index
	 */
	public IRPTTableMetaData getTableMetaDataAt(int index);
	
}
