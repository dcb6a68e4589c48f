package com.zalrizo.workflow.data;

import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLTable;
import com.zalrizo.util.data.SQLdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/*
 * Storage of named property values grouped by owner, e.g. by workflow activity.
 */
public class WfPropertiesTable extends SQLTable
{
	private PreparedStatement selectPropertiesStatement = null;
	private PreparedStatement insertPropertyStatement = null;
	private PreparedStatement updatePropertyStatement = null;
	private PreparedStatement deletePropertyStatement = null;
	
	/** table name */
	static final String TBL_WF_PROPERTIES_NAME = "WfProperties";

	/** names of the workflow table's fields, for standard use only */
	static final String[] TBL_WF_PROPERTIES_FIELDNAMES = 
	{
		"PropertyOwner",
		"PropertyName",
		"PropertyValue",
	};

	/** data types of the workflow table's fields, for standard use only */
	static final String[] TBL_WF_PROPERTIES_FIELDTYPES = 
	{
		"VARCHAR(150)",			// "PropertyOwner",
		"VARCHAR(50)",			// "PropertyName",
		"VARCHAR(255)",			// "PropertyValue",
	};

	/** primary key fields of the workflow table, for standard use of objects */
	static final String[] TBL_WF_PROPERTIES_PRIMARYKEY_FIELDS = 
	{ 
		TBL_WF_PROPERTIES_FIELDNAMES[0],		// "PropertyOwner",
		TBL_WF_PROPERTIES_FIELDNAMES[1],		// "PropertyName",
	};

	/** primary key index of the workflow properties table */
	static final String TBL_WF_PROPERTIES_PRIMARYKEY = "WfPropertiesIndex";	

	public WfPropertiesTable(SQLdb db) throws SQLException
	{
		super(db, TBL_WF_PROPERTIES_NAME,
                TBL_WF_PROPERTIES_FIELDNAMES, 
                TBL_WF_PROPERTIES_FIELDTYPES,
                TBL_WF_PROPERTIES_PRIMARYKEY,
                TBL_WF_PROPERTIES_PRIMARYKEY_FIELDS);		
		try
		{
            if (!db.tableExists(tableName()))
            {
                create();
            }			
			
			selectPropertiesStatement = db.connection().prepareStatement(
					makeSELECT_WHERE(
							new String[] {TBL_WF_PROPERTIES_FIELDNAMES[1],TBL_WF_PROPERTIES_FIELDNAMES[2]},
							new String[] {TBL_WF_PROPERTIES_FIELDNAMES[0]},
							new String[] {" = "},
							new String[] {"?"}
							)
					);
			
			insertPropertyStatement = db.connection().prepareStatement(
					makeINSERT_INTO(
						TBL_WF_PROPERTIES_FIELDNAMES,
						new String[] {"?","?","?"}
					)
			);

			updatePropertyStatement = db.connection().prepareStatement(
					makeUPDATE_WHERE(
							new String[] {TBL_WF_PROPERTIES_FIELDNAMES[2]},
							new String[] {"?"},
							TBL_WF_PROPERTIES_PRIMARYKEY_FIELDS,
							new String[] {" = "," = "},
							new String[] {"?","?"}
					));

			deletePropertyStatement = db.connection().prepareStatement(
					makeDELETE_WHERE(
							TBL_WF_PROPERTIES_PRIMARYKEY_FIELDS,
							new String[] {" = "," = "},
							new String[] {"?","?"}
					));
		}		
		catch (SQLException e)
		{
			GlobalSystem.getLogFacility().error().write(0, e);
		}
	}
	
	/**
	 * to retrieve properties for a group of owners, like activities names
	 * 
	 * @param owners array list of owners
	 * 
	 * @return map of Configurator objects with properties for each owner
	 */
	public final synchronized HashMap getAllProperties (ArrayList owners) 
	{	
		// Stays null on an SQL error. Owners with no rows get no entry in the map instead of an
		// empty Configurator.
		HashMap hm = null; 
		try 
		{			
			// An empty owners list produces an empty IN list, whose validity depends on the
			// database. Each owner must be a String or the cast throws.
			String[] quotedOwners = new String[owners.size()];
			Iterator iter = owners.iterator();
			
			//quote owner names for query
			int i = 0;
			while (iter.hasNext())
			{			
				quotedOwners[i++] = Database.inquote((String)iter.next()); 
			}
			
			String bulkSelect = this.makeSELECT_ALL_WHERE_IN (
					TBL_WF_PROPERTIES_FIELDNAMES[0],
					quotedOwners
					);
			
			Statement stat = db_.getConnection().createStatement();
			
			ResultSet set = db_.executeQuery (stat, bulkSelect);
			
			if(set != null)
			{
				hm =new HashMap (owners.size());
				
				while (set.next())  
				{
					String actName = set.getString(1);
					// Rows arrive in any order, so each owner's Configurator is created the first
					// time the owner is seen and is filled from then on.
					Configurator cfg = (Configurator) hm.get (actName);
					
					if(cfg == null)
					{
						cfg = new Configurator();
						hm.put (actName, cfg);
					}
					// Columns are read by position from a select of all columns: owner, name,
					// value, in the order of TBL_WF_PROPERTIES_FIELDNAMES.
					cfg.put (set.getString(2), set.getString(3));
				}				
				set.close();
			}				
			stat.close();				
		} 
		catch (SQLException e) 
		{
			GlobalSystem.getLogFacility().error().write(0, e);
		}
		return hm;	
	}
	
	/**
	 * to retrieve all properties for one owner
	 * 
	 * @param owner owner name
	 * 
	 * @return cfg file with retrieved properties 
	 */
	public final synchronized Configurator getProperties (String owner) 
	{
		try 
		{
			selectPropertiesStatement.setString (1, owner);
			ResultSet props = selectPropertiesStatement.executeQuery();
			
			if(props != null)
			{
				Configurator properties = new Configurator(); 
				
				while (props.next())  
				{			
					properties.put (props.getString(1), props.getString(2));
				}	
				props.close ();
				return properties;
			}
		} 
		catch (SQLException e) 
		{
			GlobalSystem.getLogFacility().error().write(0, e);
		}

		return null;
	}
	
	/**
	 * to save a complete Configurators set
	 * 
	 * @param owner owner name
	 * @param properties cfg file with properties to update
	 */
	public final synchronized boolean writeProperties (String owner, Configurator properties)
    {
        // Stops at the first property that fails to write, and earlier writes are not rolled back,
        // so a false result can leave some properties stored.
        Iterator iter = properties.keys();
        
        while(iter.hasNext())
        {
            String key = (String) iter.next();
            // Each property is written through insert-then-update, so existing properties are
            // overwritten and new ones are added.
            if (!writeProperty(owner, key, properties.getPropertyStringValue(key)))
            {
                return false;
            }
        }
        return true;
    }
	
	/**
	 * to insert an new property and its current value into properties table
	 * 
	 * @param owner owner name
	 * @param name property name
	 * @param value property value
	 */
	public final synchronized boolean writeProperty (String owner, String name, String value)
	{
		try
		{
			insertPropertyStatement.setString(1, owner);
			insertPropertyStatement.setString(2, name);
			insertPropertyStatement.setString(3, value);
			// A failed insert means the row already exists; it is updated below.
			int i = executeInsertOrZero(insertPropertyStatement);
			if(i != 0)
			{				
				return true;
			}
			else
			{
				return updateProperty (owner, name, value);
			}			
		}
		catch (Exception e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}

		return false;
	}
	
	/**
	 * to update values of existing properties
	 * 
	 * @param owner owner name
	 * @param properties cfg file with properties to update
	 */
	public final synchronized boolean updateProperties (String owner, Configurator properties)
    {
        Iterator iter = properties.keys();
        while(iter.hasNext())
        {
            String key = (String) iter.next();
            // Unlike writeProperties this path only updates, so a key with no existing row makes
            // the whole call return false at that point.
            if (!updateProperty(owner, key, properties.getPropertyStringValue(key, null)))
            {
                return false;
            }
        }
        return true;
    }
	
	/**
	 * The placeholders are the new value, then owner, then key, following the column order of
	 * makeUPDATE_WHERE.
	 */
	public final synchronized boolean updateProperty(String owner, String key,String value)
	{
		try
		{
			updatePropertyStatement.setString(1, value);
			updatePropertyStatement.setString(2, owner);
			updatePropertyStatement.setString(3, key);

			int i = updatePropertyStatement.executeUpdate();
			return (i != 0);
		}
		catch (Exception e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}

		return false;
	}
	
	public final synchronized boolean deleteProperty (String owner, String name)
	{
		try
		{
			deletePropertyStatement.setString(1, owner);
			deletePropertyStatement.setString(2, name);
			int i = deletePropertyStatement.executeUpdate();
			return (i != 0);
		}
		catch (SQLException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}

		return false;
	}
	
	public final synchronized boolean deleteProperties (String owner)
	{
		Statement stat = null;
		boolean res = false;
		
		try
		{
			// Deletes every property of the owner. The owner is quoted into the SQL text, and
			// false means either an error or that no rows matched.
			String simpleWhereClause = makeDELETE_WHERE(
                new String[]
                            {
                                TBL_WF_PROPERTIES_PRIMARYKEY_FIELDS[0]
                            },
                new String[]
                           {
                                " = "
                           },
                new String[]
                           {
                                Database.inquote(owner)
                           }
                );
			
			stat = db_.getConnection().createStatement();
			int i = db_.executeUpdate (stat, simpleWhereClause);
			
			res = (i != 0);
			// Skipped when executeUpdate throws, which leaves the statement open.
			stat.close();
		}
		catch (SQLException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
		
		return res;
	}
	
	/**
	 * this method is not recommended to use with the workflow engine;
	 * workflow components should create records themselves via resultSet
	 */
	@Override
	public final Object createRecordData (ResultSet resultSet) 
	{
		return null; 
	}
}
