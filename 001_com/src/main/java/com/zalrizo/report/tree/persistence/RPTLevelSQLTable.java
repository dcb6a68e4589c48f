package com.zalrizo.report.tree.persistence;

import com.zalrizo.report.persistence.RPTBasicSQLTable;
import com.zalrizo.report.tree.RPTTreeLevelData;
import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.IEditableFieldsMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.data.SQLdb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps one tree level to its own table: the persistable fields of that level plus node id, parent
 * id and group value columns, keyed on the node id.
 */
public class RPTLevelSQLTable extends RPTBasicSQLTable
{
	private RPTTreeLevelData levelData_;
	
	public RPTLevelSQLTable(SQLdb db, RPTTreePersistingElementSpec spec, IFieldsMetaData baseMetaData, RPTTreeLevelData levelData, 
				boolean[] persistableFlags) throws SQLException
	{
		super(db, spec.getTableName(levelData));
		
		BaseFieldsMetaData metaData = new BaseFieldsMetaData(baseMetaData);
		levelData_ = levelData;
		
		List fieldsList;
		// The list must be built and the metadata extended before initialize, because initialize
		// works on these names and needs metadata for the extra columns too.
		fieldsList = getDBFieldNamesForLevel(levelData_, persistableFlags);
		updateFieldsMetaData(metaData);

//		initialize operates on the fields set in the 
//		fieldsList, so it may be done only after creating this
//		list and after updating metadata to contain additional 
//		columns for the Primary Key and additional columns

		initialize(metaData, 
			(String[]) fieldsList.toArray(new String[fieldsList.size()]), 
			RPTTreePersistingUtilities.PRIMARY_KEY, 
			new String[] {(RPTTreePersistingUtilities.PRIMARY_KEY)});
	}

	/**
	 * Forms the list of DBFieldNames in terms of which the table is created
	 * The implementation of this method in LevelSQLTable class adds additionalFields
	 */
	protected List<String> getDBFieldNamesForLevel(RPTTreeLevelData levelData, 
		boolean[] filteredFieldsFlagsArray) throws SQLException
	{
		// The flags array is indexed by field number, so it must hold at least getFieldCount()
		// entries or this loop throws.
		int fieldCount = levelData.getFieldCount();
		List dbFieldsList = new ArrayList();
		
		for (int i = 0; i < fieldCount; i++)
		{
			if (filteredFieldsFlagsArray[i])
			{
				Object fieldId = levelData.getFieldIdentifierAt(i);
				dbFieldsList.add(String.valueOf(fieldId));
			}
		}
		
		// These three columns are always appended after the level fields, so a level with no
		// persistable fields still gets a table with them.
		dbFieldsList.add(RPTTreePersistingUtilities.NODE_ID_FIELD_NAME);
		dbFieldsList.add(RPTTreePersistingUtilities.PARENT_ID_FIELD_NAME);
		dbFieldsList.add(RPTTreePersistingUtilities.GROUP_VALUE_FIELD_NAME);

		return dbFieldsList;
	}
	

	/**
	 * Updates the metaData passed to have the knowledge about the additional fields used here
	 */
	protected void updateFieldsMetaData(IEditableFieldsMetaData metaData)
	{
		// The widths 10, 10 and 3 are passed to BaseFieldMetaData as given for the extra columns.
		metaData.addFieldMetaData(new BaseFieldMetaData(
			RPTTreePersistingUtilities.NODE_ID_FIELD_NAME, 10));

		metaData.addFieldMetaData(new BaseFieldMetaData(
			RPTTreePersistingUtilities.PARENT_ID_FIELD_NAME, 10));

		metaData.addFieldMetaData(new BaseFieldMetaData(
			RPTTreePersistingUtilities.GROUP_VALUE_FIELD_NAME, 3));
	}
	
	public RPTTreeLevelData getLevelData()
	{
		return levelData_;
	}

}
