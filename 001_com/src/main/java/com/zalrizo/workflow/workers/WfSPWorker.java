/*
 * Runs a stored procedure named in a workflow activity's properties, against a database whose
 * settings come from those properties with the requester's configuration supplying defaults.
 * runProcedure reads the settings, connects through SQLdb, executes the procedure, prints the
 * first column of each row, and wraps the result set in a WfResult with code 0. SQL failures are
 * logged with the procedure's native SQL text and rethrown.
 */
package com.zalrizo.workflow.workers;

import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.workflow.IWfWorker;
import com.zalrizo.workflow.WfActivity;
import com.zalrizo.workflow.WfResult;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>Title: Workflow System Stored Procedure Worker</p>
 */

public class WfSPWorker implements IWfWorker {

	/**
	 * Keys looked up in the activity's properties.
	 */
	public static final String SP_PROPERTY_DB_URL = "sp_db_url";
	public static final String SP_PROPERTY_DB_DRIVER = "sp_db_driver";
	public static final String SP_PROPERTY_DB_USER = "sp_db_user";
	public static final String SP_PROPERTY_DB_PASSWORD = "sp_db_password";
	public static final String SP_PROPERTY_PROC_NAME = "sp_db_proc_name";

	public static final WfResult runProcedure(WfActivity activity) throws SQLException, BadConfigInfoException {
		String sql = "";
		try {
			Configurator rqstConfig = activity.getOwnerProcess().getRequester().getConfig();
			Configurator props = activity.getProperties();
			Connection conn = null;
			Statement stmt = null;
			ResultSet rset = null;
			// Defaults come from the requester's configuration, so settings absent from the
			// activity can still be found.
			props.setDefaultProperties(rqstConfig);
			String dbUrl = props.getPropertyStringValue(SP_PROPERTY_DB_URL);
			String dbDriver = props.getPropertyStringValue(SP_PROPERTY_DB_DRIVER);
			String user = props.getPropertyStringValue(SP_PROPERTY_DB_USER);
			String password = props.getPropertyStringValue(SP_PROPERTY_DB_PASSWORD);
			// All four settings are required, and they are checked before any connection is
			// attempted.
			if (dbUrl == null || dbDriver == null || user == null || password == null) {
				throw new BadConfigInfoException("ERROR:  Cannot obtain database information.");
			}
			SQLdb db = new SQLdb(dbDriver, dbUrl, user, password);
			conn = db.connection();
			String procName = props.getPropertyStringValue(SP_PROPERTY_PROC_NAME);
			if (procName == null) {
				throw new BadConfigInfoException("ERROR:  Stored procedure name must be specified.");
			}
			stmt = conn.createStatement();
			// Kept only for the error log below; the query itself is built from procName.
			sql = conn.nativeSQL(procName);
			rset = stmt.executeQuery("exec " + procName);
			while (rset.next()) {
				System.out.println(rset.getString(1));   
			}
			
			WfResult result = new WfResult(0, activity, rset);
			return (result);

		} catch (SQLException ex) {
			GlobalSystem.getLogFacility().error().write(new Object[]{"sql query failed: ", sql});
			throw ex;
		}
	}

}
