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
 * Storage of workflow processes and their criteria.
 */
public class WfProcessTable extends SQLTable
{
	private PreparedStatement insertProcessStatement = null;
	private PreparedStatement updateProcessStatement = null;
	private PreparedStatement deleteProcessStatement = null;
	private PreparedStatement selectProcessesStatement = null;
	
	/** standard workflow process table name */
	static final String	TBL_WF_PROCESS_NAME = "WfProcess";

	/** names of the workflow table's fields, for standard use only */
	static final String[] TBL_WF_PROCESS_FIELDNAMES = 
	{
		"WorkflowId",
		"ProcessId",
		"Criterion",
	};

	/** data types of the workflow table's fields, for standard use only */
	static final String[] TBL_WF_PROCESS_FIELDTYPES = 
	{
		"VARCHAR(50)",			// "WorkflowId",
		"VARCHAR(50)",			// "ProcessId",
		"VARCHAR(255)",			// "Criterion",
	};

	/** primary key fields of the workflow table */
	static final String[] TBL_WF_PROCESS_PRIMARYKEY_FIELDS = 
	{ 
		TBL_WF_PROCESS_FIELDNAMES[0],		// "WorkflowId",
		TBL_WF_PROCESS_FIELDNAMES[1],		// "ProcessId",
	};

	/** primary key index of the workflow table */
	static final String TBL_WF_PROCESS_PRIMARYKEY = "WfProcessIndex";

	/**
	 * As in the other tables, preparation errors are only logged and leave some statements null.
	 */
	public WfProcessTable(SQLdb db) throws SQLException {
		
		super(db, TBL_WF_PROCESS_NAME,
                TBL_WF_PROCESS_FIELDNAMES, 
                TBL_WF_PROCESS_FIELDTYPES,
                TBL_WF_PROCESS_PRIMARYKEY,
                TBL_WF_PROCESS_PRIMARYKEY_FIELDS);
	
		try
		{
            if (!db.tableExists(tableName()))
            {
                create();
            }
            
            insertProcessStatement = db.connection().prepareStatement(
					makeINSERT_INTO(
						TBL_WF_PROCESS_FIELDNAMES,
						new String[] {"?","?","?"}
					)
			);
			
			// Placeholders are the Criterion value first, then WorkflowId and ProcessId, matching
			// the binding order in updateProcess.
			updateProcessStatement = db.connection().prepareStatement(
					makeUPDATE_WHERE(
							new String[] {TBL_WF_PROCESS_FIELDNAMES[2]},
							new String[] {"?"},
							TBL_WF_PROCESS_PRIMARYKEY_FIELDS,
							new String[] {" = "," = "},
							new String[] {"?","?"}
					)
			);
			
			selectProcessesStatement = db.connection().prepareStatement(
					makeSELECT_WHERE(
							new String[] { 
									TBL_WF_PROCESS_FIELDNAMES[1],
									TBL_WF_PROCESS_FIELDNAMES[2]},
									new String[] {TBL_WF_PROCESS_FIELDNAMES[0]},
									new String[] {" = "},
									new String[] {"?"}
							)
					);
			
			deleteProcessStatement = db.connection().prepareStatement(
					makeDELETE_WHERE(
							TBL_WF_PROCESS_PRIMARYKEY_FIELDS,
							new String[] {" = "," = "},
							new String[] {"?","?"}
					)
			);
		}		
		catch (SQLException e)
		{
			GlobalSystem.getLogFacility().error().write(0, e);
		}
	}
	  /**
     * Looks up all process criteria for a given workflow.
     * 
     * @param wfid is the workflow ID
     * 
     * @return a list of two-element lists containing process id and its criterion
     */
	public final synchronized ArrayList getAllProcesses(String wfid) 
	{
		// Stays null if the query fails, so null means an error and an empty list means the
		// workflow has no processes.
		ArrayList aList = null;
		
		try 
		{
			selectProcessesStatement.setString (1, wfid);
			ResultSet set = selectProcessesStatement.executeQuery();
			
			if(set != null)
			{
				aList =new ArrayList ();
				while (set.next())  
				{
					ArrayList subItem = new ArrayList(2);
					subItem.add (set.getString(1));
					subItem.add (set.getString(2));
					aList.add (subItem);  
				} 
				set.close();
			}
		} 
		catch (SQLException e) 
		{
			GlobalSystem.getLogFacility().error().write(0, e);
		} 
		return aList;
	}

	/**
	 * Looks up stored criterion for a workflow name and a process name
	 * 
	 * @param wfid name of a workflow
	 * @param process name of a process in a workflow
	 * @return a SQL-formatted criterion for the workflow and process
	 */
	public final synchronized String getProcessesCriterion(String wfid, String process) 
	{	
		String cond = null; 

		try 
		{
			String simpleSelectClause = makeSELECT_WHERE (
					new String[]
					             {
					                 TBL_WF_PROCESS_FIELDNAMES[2]	// get criterion
					             },
					new String[]
					             {
					                 TBL_WF_PROCESS_FIELDNAMES[0],	// by workflow id
					                 TBL_WF_PROCESS_FIELDNAMES[1]	// and process id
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
					
			Statement stat = db_.getConnection().createStatement();
			
			ResultSet set = db_.executeQuery (stat, simpleSelectClause);
			
			if(set != null)
			{
				// If several rows matched, the last one read wins; with the primary key on
				// WorkflowId and ProcessId there is at most one.
				while (set.next())  
				{
					cond = set.getString(1);
				} 
				set.close();
			}				
			stat.close();				
		} 
		catch (SQLException e) 
		{
			GlobalSystem.getLogFacility().error().write(0, e);
		} 
		return cond;	
	}
	
	/**
	 * Stores criterion for a particular workflow and its process
	 * 
	 * @param wfid a name of a workflow
	 * @param process name of a process in a workflow
	 * @param cond criterion for execution in the SQL-like format
	 */
	public final synchronized boolean writeProcess (String wfid, String process, String cond)
	{
		try
		{
			insertProcessStatement.setString(1, wfid);
			insertProcessStatement.setString(2, process);
			// An empty criterion is stored as NULL, so getProcessesCriterion returns null for both
			// null and "" input.
			if(cond == null || cond.length () == 0)
			{
			    insertProcessStatement.setNull(3, Types.VARCHAR);
			}
			else
			{
			    insertProcessStatement.setString (3, cond);
			}
			
			int i = executeInsertOrZero(insertProcessStatement);
			
			// A zero row count or a failed insert falls back to an update.
			if(i != 0)
			{
				return true;
			}
			else
			{
				return updateProcess (wfid, process, cond);
			}			
		}
		catch (Exception e)
		{
			GlobalSystem.getLogFacility().error().write(new Object[]{"Failed to write criterion for workflow: ", wfid, " process: ", process});		
			GlobalSystem.getLogFacility().error().write(e);
		}
		return false;
	}
	
	public final synchronized boolean updateProcess(String wfid, String process,String criterion)
	{	
		try
		{
			if(criterion == null || criterion.length () == 0)
			{
			    updateProcessStatement.setNull(1, Types.VARCHAR);
			}
			else
			{
			    updateProcessStatement.setString(1, criterion);
			}
			updateProcessStatement.setString(2, wfid);
			updateProcessStatement.setString(3, process);
			int ret = updateProcessStatement.executeUpdate();
			return (ret != 0);
		}
		catch(Exception e)
		{
			GlobalSystem.getLogFacility().error().write(new Object[]{"Failed to update criterion for workflow: ", wfid, " process: ", process});		
	    	GlobalSystem.getLogFacility().error().write(e);
		}
		return false;
	}
		
	/**
	 * Deletes a record for a particular workflow/process
	 * 
	 * @param wfid a name of a workflow
	 * @param process a name of a process in the workflow
	 */
	public final synchronized boolean deleteProcess (String wfid, String process)
	{
		try
		{
			deleteProcessStatement.setString(1, wfid);
			deleteProcessStatement.setString(2, process);
			int i = deleteProcessStatement.executeUpdate();
			return (i != 0);
		}
		catch (SQLException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
		return false;
	}
	
	/**
	 * this method is not recommended to use with the workflow engine;
	 * workflow components should create records themselves via resultSet
	 */
	@Override
	public final Object createRecordData(ResultSet resultSet) 
	{
		return null; 
	}
	
}
