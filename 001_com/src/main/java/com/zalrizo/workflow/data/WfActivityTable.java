package com.zalrizo.workflow.data;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLTable;
import com.zalrizo.util.data.SQLdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

/*
 * Storage of workflow activities and their dependency lists, per workflow and process.
 */
public class WfActivityTable extends SQLTable
{
	private PreparedStatement selectActivitiesStatement = null;
	private PreparedStatement insertActivityStatement = null;
	private PreparedStatement updateActivityStatement = null;
	
	/**
     * Defines a maximum length of a string containing activity dependency list.
     */
    public static final int TBL_WF_ACTIVITY_DEPENDENCY_LIST_SIZE = 255;
    
	/** standard workflow activity table name */
	public static final String TBL_WF_ACTIVITY_NAME = "WfActivity";

	/** names of the workflow activity table's fields, for standard use only */
	public static final String[] TBL_WF_ACTIVITY_FIELDNAMES = 
	{
		"WorkflowId",
		"ProcessId",
		"ActivityId",
		"Dependencies",
	};

	/** data types of the workflow table's fields, for standard use only */
	public static final String[] TBL_WF_ACTIVITY_FIELDTYPES = 
	{
		"VARCHAR(50)",			// "WorkflowId",
		"VARCHAR(50)",			// "ProcessId",
		"VARCHAR(50)",			// "ActivityId",
		"VARCHAR(" + TBL_WF_ACTIVITY_DEPENDENCY_LIST_SIZE + ")",		// "Dependencies",
	};

	/** primary key fields of the workflow activity table */
	public static final String[] TBL_WF_ACTIVITY_PRIMARYKEY_FIELDS = 
	{ 
		TBL_WF_ACTIVITY_FIELDNAMES[0],	
		TBL_WF_ACTIVITY_FIELDNAMES[1],	
		TBL_WF_ACTIVITY_FIELDNAMES[2],	
	};

	/** primary key index of the workflow table */
	public static final String TBL_WF_ACTIVITY_PRIMARYKEY = "WfActivityIndex";

	/**
	 * Creates the table if it is missing and prepares the statements. A failure while preparing is
	 * only logged, so the object can still be built with null statements, and later calls on it
	 * will fail.
	 */
	public WfActivityTable(SQLdb db) throws SQLException
	{
		super(db, TBL_WF_ACTIVITY_NAME,
                TBL_WF_ACTIVITY_FIELDNAMES, 
                TBL_WF_ACTIVITY_FIELDTYPES,
                TBL_WF_ACTIVITY_PRIMARYKEY,
                TBL_WF_ACTIVITY_PRIMARYKEY_FIELDS);
		try
		{
            if (!db.tableExists(tableName()))
            {
                create();
            }
                                    
			// Selects ActivityId and Dependencies by WorkflowId and ProcessId, in that column
			// order; getActivities reads the results by position 1 and 2.
			selectActivitiesStatement = db.connection().prepareStatement(
					makeSELECT_WHERE(
							new String[] {TBL_WF_ACTIVITY_FIELDNAMES[2],TBL_WF_ACTIVITY_FIELDNAMES[3]},
							new String[] {TBL_WF_ACTIVITY_FIELDNAMES[0],TBL_WF_ACTIVITY_FIELDNAMES[1]},
							new String[] {" = "," = "},
							new String[] {"?","?"}
							)
			);
				
			insertActivityStatement = db.connection().prepareStatement(
					makeINSERT_INTO(
						TBL_WF_ACTIVITY_FIELDNAMES,
						new String[] {"?","?","?","?"}
					)
			);
			
			// The placeholder order is the new Dependencies value first, then WorkflowId,
			// ProcessId and ActivityId; updateActivity binds parameters 1 to 4 in exactly this
			// order.
			updateActivityStatement = db.connection().prepareStatement(
				makeUPDATE_WHERE(
						new String[] {TBL_WF_ACTIVITY_FIELDNAMES[3]},
						new String[] {"?"},
						TBL_WF_ACTIVITY_PRIMARYKEY_FIELDS,
						new String[] {" = "," = "," = "},
						new String[] {"?","?","?"}
				)
			);
		}
		catch (SQLException e)
		{
			GlobalSystem.getLogFacility().error().write(0, e);
		}
	}
	
	/**
	 * to extract activities and their dependencies for a process
	 * 
	 * @param wfid workflow identifier
	 * @param process name of processing thread in this workflow
	 * 
	 * @return list of two-element lists consisting of activity id and its dependency list
	 */
	public final synchronized ArrayList getActivities (String wfid, String process)
    {
        try
        {
            ArrayList list = new ArrayList ();
            selectActivitiesStatement.setString (1, wfid);
            selectActivitiesStatement.setString (2, process);
            
            // The shared prepared statement is reused for each call, which is why the method is
            // synchronized; two threads binding parameters at once would mix them.
            ResultSet wfActSet = selectActivitiesStatement.executeQuery();
            
            while (wfActSet.next())
            {
                ArrayList actPair = new ArrayList(2);
                actPair.add (wfActSet.getString(1));
                actPair.add (wfActSet.getString(2));
                list.add (actPair);
            }
            // Closed only on the normal path; an exception while reading leaves the result set
            // open until the statement runs again.
            wfActSet.close();
            
            return list;
        }
        catch (SQLException e)
        {
            GlobalSystem.getLogFacility().error().write(0, e);
        }
        // Null is returned only after a logged SQL error, while a process with no activities
        // yields an empty list, so callers can tell failure from absence.
        return null;
    }
	
	/**
	 * to insert a workflow activity and its dependency list into storage
	 * 
	 * @param wfid workflow id
	 * @param process name of a workflow processing thread
	 * @param act activity id
	 * @param dep comma-delimited list of activity dependencies
	 */
	public final synchronized boolean writeActivity (String wfid, String process, String act, String dep)
    {
        try
        {
            insertActivityStatement.setString(1, wfid);
            insertActivityStatement.setString(2, process);
            insertActivityStatement.setString(3, act);
            
            // An empty dependency list is stored as SQL NULL rather than as an empty string, so
            // readers see null for both null and "" input.
            if(dep == null || dep.length () == 0)
            {
                insertActivityStatement.setNull(4, Types.VARCHAR);
            }
            else
            {
                insertActivityStatement.setString(4, dep);
            }
            int i = executeInsertOrZero(insertActivityStatement);
            // A zero row count or a failed insert falls back to updating the existing record.
            if(i != 0)
            {
                return true;
            }
            else
            {
                return updateActivity(wfid, process, act,dep);
            }
            
        }
        catch (Exception e)
        {
            GlobalSystem.getLogFacility().error().write(new Object[]{"Failed to write workflow: ", wfid, " activity: ", act});
            GlobalSystem.getLogFacility().error().write (e);
        }
        return false;
    }
	
	/**
	 * Changes only the dependency list of an existing activity. It returns false when no row
	 * matches, so it never creates a record.
	 */
	public final synchronized boolean updateActivity(String wfid, String process, String act,String dependency)
	{
	    try
        {
	        if(dependency == null || dependency.length () == 0)
	        {
	            updateActivityStatement.setNull(1, Types.VARCHAR);
	        }
	        else
	        {
	            updateActivityStatement.setString(1, dependency);
	        }
	        
	        updateActivityStatement.setString(2, wfid);
	        updateActivityStatement.setString(3, process);
	        updateActivityStatement.setString(4, act);
	        int ret = updateActivityStatement.executeUpdate ();
	        return (ret != 0);
        }
	    catch(Exception e)
        {
	        GlobalSystem.getLogFacility().error().write(new Object[]{"Failed to update workflow: ", wfid, " activity: ", act});
	        GlobalSystem.getLogFacility().error().write (e);
        }
	    return false;
	}
	
	/**
	 * Removes every activity of one process; it returns false when nothing matched as well as on
	 * error. The values are quoted into the SQL text instead of bound as parameters.
	 */
	public final synchronized boolean deleteActivities (String wfid, String process)
    {
        try
        {
            String simpleWhereClause = makeDELETE_WHERE(
                    new String[]
                                {
                                    TBL_WF_ACTIVITY_PRIMARYKEY_FIELDS[0],
                                    TBL_WF_ACTIVITY_PRIMARYKEY_FIELDS[1]
                                },
                    new String[]
                               {
                                    " = ",
                                    " = "
                               },
                    new String[]
                               {
                                    Database.inquote(wfid),
                                    Database.inquote(process)
                               }
                    );
            // This statement is never closed here.
            Statement stat = db_.getConnection().createStatement();
            
            int res = db_.executeUpdate (stat, simpleWhereClause);
            
            return (res != 0);
        }
        catch (SQLException e)
        {
            GlobalSystem.getLogFacility().error().write (e);
        }
        return false;
    }
	
	/**
	 * to delete a specific workflow activity record
	 * 
	 * @param wfid a workflow id
	 * @param process a workflow process thread
	 * @param act an activity id
	 * 
	 * @return true if deletion succeeded
	 */
	public final synchronized boolean deleteActivity (String wfid, String process, String act)
    {	
	    try
        {
		    // The full three-column primary key is used, so at most one row is deleted.
		    String simpleWhereClause = makeDELETE_WHERE(
		            TBL_WF_ACTIVITY_PRIMARYKEY_FIELDS,
		            new String[]
		                        {
		                            " = ",
		                            " = ",
		                            " = "
		                        },
		            new String[]
		                       {
		                            Database.inquote(wfid),
		                            Database.inquote(process),
		                            Database.inquote(act)
		                       }
		            );
		    
		    Statement stat = db_.getConnection().createStatement();
		    
		    int res = db_.executeUpdate (stat, simpleWhereClause);
		    
		    return (res != 0);
        }
	    catch (SQLException e)
        {
            GlobalSystem.getLogFacility().error().write (e);
        }
	    return false;
    }

	/**
	 * this method is not recommended to use with the workflow engine;
	 * workflow components should use other dedicated methods to create records of workflow objects
	 */
	@Override
	public final Object createRecordData(ResultSet resultSet)
	{
		// Always returns null; these tables are read only through their dedicated methods.
		return null;
	}
}
