/*
 * Keeps the processes a manager knows about, optionally persisting them through three database
 * tables. The constructor connects storage and loads each stored process for the key prefix,
 * rebuilding its activities and dependency links; registerProcess writes a process and its
 * activities the same way and unRegisterProcess removes it. getProcess(WfRequester) picks the
 * first process whose criterion matches the request, re-initializes it and attaches the requester,
 * so a registered process instance is reused for each request it serves.
 */
package com.zalrizo.workflow;

import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.crypt.CryptUtilities;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.IExprEvaluatable;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.workflow.data.WfActivityTable;
import com.zalrizo.workflow.data.WfProcessTable;
import com.zalrizo.workflow.data.WfPropertiesTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * WfProcessManager class is responsible for registering processes with
 * the workflow, and resolving incoming requests to find the right
 * process capable of responding to that request.
 * 
 */
public class WfProcessManager { 
    /**
    * Constructor
    *   @param keyPrefix Prefix of the keys under which processes and activities are stored
    */
	public WfProcessManager(String keyPrefix) {
		this(keyPrefix, null);
	}
	
	public WfProcessManager(String keyPrefix, com.zalrizo.util.Configurator properties) {
		this(keyPrefix, properties, null);
	}

	public WfProcessManager(String keyPrefix, com.zalrizo.util.Configurator properties, FieldsMetaData fieldsMetaData) {
		this(keyPrefix, null, properties, fieldsMetaData);
	}

    /**
     * Order matters: storage must be connected and the key prefix and fields metadata set before
     * loadProcesses reads the tables and parses criteria.
     */
    public WfProcessManager(String keyPrefix, SQLdb db, com.zalrizo.util.Configurator properties, FieldsMetaData fieldsMetaData) {
    	connectStorage(properties, db);
    	this.keyPrefix = keyPrefix;
    	this.properties = properties == null ? new Configurator(19) : properties;
    	processMap = new WfProcessMap();
        setFieldsMetaData( fieldsMetaData );
    	loadProcesses(processMap);
    }

	/**
	 * Returns null when the requester has no criteria or no process matches.
	 */
	public final WfProcess getProcess(WfRequester requestor) {
		IExprEvaluatable request = requestor.getRequestCriteria();
		if (request == null) return null;

		WfProcess process = processMap.getProcess(request);

		if (process != null) {
			process.initialize();
			process.setRequester(requestor);
		}

		return process;
	}

	/**
	 * Lookup by id alone; it neither re-initializes the process nor sets the requester, and it is
	 * the only way to reach a process that has no criterion.
	 */
	public final WfProcess getProcess(WfRequester requestor, String processId) {
		return processMap.getProcess(processId);
	}

    public final Configurator getProperties() { return properties; }
    
    public final void setFieldsMetaData(FieldsMetaData fieldsMetaData){
        this.fieldsMetaData = fieldsMetaData;
    }

    public final boolean registerProcess(WfRequester requestor, WfProcess process) {
        // Assigned before the duplicate check, so the process takes this manager's properties as
        // defaults even when registration is refused.
        process.assignProcessManager(this);

    	if (processMap.registerProcess(process)) {
    		if (processTable != null) {
    			BoolExpr criteria = process.getCriterion();
    			// Writes the process row with its criterion as SQL text or null, its properties
    			// under processKey, then each activity's row with comma-joined dependency ids and
    			// its properties under activityKey.
    			processTable.writeProcess(keyPrefix, process.getId(), criteria == null ? null : criteria.toSQLString(true));
    			propertiesTable.writeProperties(processKey(process.getId()), process.getProperties());

    			java.util.Iterator nodes = process.getAllActivities();
    			while (nodes.hasNext()) {
    				WfActivity node = (WfActivity) nodes.next();
    				activityTable.writeActivity(keyPrefix, process.getId(), node.getId(), serializeDependencies(node));
    				propertiesTable.writeProperties(activityKey(process.getId(), node.getId()), node.getProperties());
    			}
    		}

    		return true;
    	}

    	return processTable == null;
    }

	public final boolean unRegisterProcess(WfRequester requestor, String processId) {
		// The map is updated first and the table delete runs regardless; with storage both must
		// succeed for true.
		boolean result = null != processMap.unRegisterProcess(processId);

		if (processTable != null) {
			return processTable.deleteProcess(keyPrefix, processId) && result;
		} else {
			return result;
		}
	}

    /**
     * Each row holds the process id at index 0 and its criterion text at index 1. Null or empty
     * text leaves no criterion; a row that fails to parse is logged and skipped while later rows
     * still load.
     */
    private final void loadProcesses(WfProcessMap processMap) {
    	if (processTable == null) return;

    	ArrayList processList = processTable.getAllProcesses(keyPrefix);
    	java.util.Iterator processData = processList == null ? null : processList.iterator();

    	while (processData != null && processData.hasNext()) {
    		ArrayList data = (ArrayList) processData.next();

    		try {
    			String expr = (String) data.get(1);
    			BoolExpr criteria = null;
    			if (expr != null && expr.length() != 0) {
                    criteria = new BoolExpr(
                        this.fieldsMetaData == null ? Workflow.getDefaultFieldsMetaData() : fieldsMetaData,
                        expr);
    			}

    			WfProcess process = createProcess((String)data.get(0), criteria);
    			processMap.registerProcess(process);
    		} catch (ExprException e) {
                GlobalSystem.getLogFacility().error().write(e);
    		}
    	}
    }

    /**
     * The manager is attached before activities are built, so its properties are already the
     * process's defaults when each activity takes the process properties as its own and reads its
     * settings.
     */
    private final WfProcess createProcess(String processId, BoolExpr criteria) {
    	Configurator properties = propertiesTable.getProperties(processKey(processId));

    	WfProcess process = new WfProcess(properties, processId, criteria);
    	process.assignProcessManager(this);
    	loadActivities(process);

    	return process;
    }

    private final void loadActivities(WfProcess process) {
		String id = process.getId();

		ArrayList activityList = activityTable.getActivities(keyPrefix, id);
		if (activityList.size() == 0) return;

		ArrayList keys_ = new ArrayList(activityList.size());
		HashMap dataMap = new HashMap(activityList.size());
		for (Iterator it = activityList.iterator(); it.hasNext();) {
			ArrayList data = (ArrayList) it.next();
			String key = activityKey(id, (String)data.get(0));
			keys_.add(key);
			dataMap.put(key, data);
		}

		HashMap propMap = propertiesTable.getAllProperties(keys_);

		// Every stored row produces an activity; one without a properties entry gets empty
		// properties and takes its values from the process.
		for (Iterator it = keys_.iterator(); it.hasNext();) {
			String key = (String) it.next();
			Configurator properties = (Configurator) propMap.get(key);
			ArrayList data = (ArrayList) dataMap.get(key);
			new WfActivity((String)data.get(0), properties, process);
		}

		// links them up
		for (Iterator it = activityList.iterator(); it.hasNext();) {
			ArrayList data = (ArrayList) it.next();
			String deps = (String)data.get(1);
			if (deps != null) {
				String[] dependencies = splitDependencyIds(deps);
				WfActivity activity = process.getActivity((String)data.get(0));
				
				for (int i=0; i<dependencies.length; i++) {
					activity.addDependency(dependencies[i]);
				}
			}
		}    	
    }

    /**
     * Inverse of splitDependencyIds: parents a and b give "a,b"; no dependencies give an empty
     * string.
     */
    private final static String serializeDependencies(WfActivity activity) {
    	java.util.Iterator dependencies = activity.getDependencies();
    	StringBuffer buffer = new StringBuffer(255);
    	int count = 0;

    	while (dependencies.hasNext()) {
    		if (count > 0) buffer.append(",");
    		buffer.append(((WfActivity)dependencies.next()).getId());
    		count++;
    	}

    	return buffer.toString();
    }

    private final static String [] splitDependencyIds(String key) {
        return com.zalrizo.util.UtilityFunctions.getTokens(key, ",");
    }

    /**
     * With keyPrefix "wf" and process "p1" this gives "wf_p1"; activityKey then gives "wf_p1_a"
     * for activity "a".
     */
    private final String processKey(String processId) {
    	return keyPrefix + "_" + processId;
    }

    private final String activityKey(String processId, String activityId) {
    	return keyPrefix + "_" + processId + "_" + activityId;
    }

    /**
     * A database is looked up only when none was passed and properties exist: "log" names it, and
     * if Database.getDB has none under that name, driver, url, user and password come from
     * properties prefixed with it, e.g. "mainurl" for "main". Any exception is logged and rethrown
     * as BadConfigInfoException.
     */
    private final void connectStorage(com.zalrizo.util.Configurator properties, SQLdb db) {
    	try {
    		if (properties != null && db == null) {
    			String logKey = properties.getPropertyStringValue("log");
    			if (logKey.length() != 0) {
    		        db = Database.getDB(logKey);

    		        if (db == null) {
    		        	String driver = properties.getPropertyStringValue(logKey + "driver");
    		        	String url = properties.getPropertyStringValue(logKey + "url");
    		        	String user = properties.getPropertyStringValue(logKey + "user", "");
    		        	String password = properties.getPropertyStringValue(logKey + "password", "");

    		        	try {
    		        		password = CryptUtilities.decryptString(password);
    		        	} catch (Exception e) {
    		                // assume the password was not encrypted
    		        	}

    		    		db = new SQLdb(driver, url, user, password);
    		        }
    			}
    		}
    	} catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new BadConfigInfoException("ERROR:  Could not connect to database");
    	}

    	// without a database the tables stay null and processes are kept in memory only
    	if (db != null) {
	    	try {
	    		processTable = new WfProcessTable(db);
	    		activityTable = new WfActivityTable(db);
	    		propertiesTable = new WfPropertiesTable(db);
	    	} catch (SQLException e) {
	            GlobalSystem.getLogFacility().error().write(e);
	            throw new BadConfigInfoException("ERROR:  Could not create table");
	    	}
    	}
    }

    private WfProcessTable processTable;
    private WfActivityTable activityTable;
    private WfPropertiesTable propertiesTable;
    private WfProcessMap processMap;
    private com.zalrizo.util.Configurator properties;
    private String keyPrefix;
    private com.zalrizo.util.FieldsMetaData fieldsMetaData;

    /**
     * Process collection
     */
    private static class WfProcessMap {
        /**
         * HashMap order decides which process wins when several criteria match a request, so that
         * choice is not defined.
         */
        private Map<String, WfProcess> processes = new HashMap<String, WfProcess>();

        public WfProcessMap() {
        }

        /**
         * A duplicate id is logged and the process already registered stays in place.
         */
        public final boolean registerProcess(WfProcess p) {
            String id = p.getId();

            // Don't register a process if one with the same id already exists
            if (null != processes.get(id)) {
	            GlobalSystem.getLogFacility().error().write(new Object[] {
	            		"Cannot register two processes with the same processId - ",
	            		id
	            });

	            return false;
            }

            processes.put(id, p);

            return true;
        }

        public final WfProcess unRegisterProcess(String processId) {
        	return processes.remove(processId);
        }

        public final WfProcess getProcess(String processId) {
        	return processes.get(processId);
        }

        /**
         * Processes without a criterion are skipped; the first whose criterion evaluates true is
         * returned.
         */
        public final WfProcess getProcess(IExprEvaluatable request) {
            for (WfProcess process : processes.values()) {
            	BoolExpr criterion = process.getCriterion();

                if (null != criterion &&
                	criterion.evaluateWithErrorReporting( request ))
                {
                    return process;
                }
            }

            return null;
        }

        public final int size() { return processes.size(); }
    }
}
