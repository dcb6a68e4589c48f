/*
 * Builds an RPTDBTableAdapter from the string parameters of this type creator, read through the
 * inherited getParameterValue with the key constants declared at the bottom. When simulateData is
 * true, the adapter gets only the spec, the where clause and the field metadata. Otherwise it also
 * gets the failover database for dbAlias, the table name, the selected fields, the SQL clause
 * texts, a numeric period and two mode flags. Structure errors raised while the adapter is built
 * come back out as RPTReportCreationException.
 */
package com.zalrizo.report.external;

import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLdb;

/**
 * A creator of RPT elements for database tables 
 * (data extracted directly from database). 
 *<p/>
 * @see RPTDBTableAdapter
 *<p/>
 */
public class RPTDBTableAdapterCreator extends RPTAbstractExternalAdapterTypeCreator
   {
   /**
    * Creates a new RPTDBTableAdapterCreator
    * <p>
    */
   public RPTDBTableAdapterCreator()
      {
      }
   
   /**
    * Creates a new external adapter.
    * <p>
    * @param spec              adapter specification.
    *           
    * @return                  new external adapter.
    * 
    * @throws RPTReportCreationException if error occurs during
    *         element creation.
    */          
   public RPTExternalAdapter createExternalAdapter(RPTExternalAdapterSpec spec)
      throws RPTReportCreationException
      {
      // The failover database for the dbAlias value; it is passed to the adapter only in the query
      // branch below.
      SQLdb db = Database.getFailoverDB(getParameterValue(PARAMETER_DB_ALIAS));

      try
         {
         // Boolean.valueOf(String) gives false for null or for any text other than "true" in any
         // case, so a missing simulateData parameter selects the database branch.
         if (Boolean.valueOf(getParameterValue(PARAMETER_SIMULATE_DATA)))
            {
            return new RPTDBTableAdapter(spec, getParameterValue(PARAMETER_WHERE_CLAUSE), getFieldsMetaData());
            }
         else
            {
            // period stays 0 when the parameter is absent or empty; non-numeric text makes
            // Integer.valueOf throw NumberFormatException, which the catch below does not handle.
            int period = 0;
            String periodAsString = getParameterValue(PARAMETER_PERIOD);
            if (periodAsString != null && periodAsString.length() > 0)
               {
                period = Integer.valueOf(periodAsString).intValue();
               }
            boolean isSimple = Boolean.valueOf(getParameterValue(SIMPLE_MODE));
            String dateTimeSimpleModeStr = getParameterValue(DATE_TIME_SIMPLE_MODE);
            // The date-time flag falls back to simpleMode only when its own parameter is absent.
            // For example, simpleMode "true" with no dateTimeSimpleMode gives true, while
            // dateTimeSimpleMode "false" gives false whatever simpleMode says.
            boolean dateTimeSimpleMode = dateTimeSimpleModeStr != null ? Boolean.valueOf(dateTimeSimpleModeStr) : isSimple;
            return new RPTDBTableAdapter(spec, 
                                         db, 
                                         getParameterValue(PARAMETER_SELECTED_FIELDS), 
                                         getParameterValue(PARAMETER_TABLE_NAME), 
                                         getParameterValue(PARAMETER_WHERE_CLAUSE), 
                                         getParameterValue(PARAMETER_GROUP_BY_FIELDS), 
                                         getParameterValue(PARAMETER_HAVING_CLAUSE),
                                         getParameterValue(PARAMETER_ORDER_BY_FIELD),
                                         period, 
                                         isSimple,
                                         dateTimeSimpleMode,
                                         getParameterValue(PARAMETER_RECORD_ID_FIELDS),
                                         getFieldsMetaData());
            }
         }
      catch(RPTElementStructureException e)
         {
         // Wraps adapter structure errors so callers see only the creation exception this method
         // declares.
         throw new RPTReportCreationException(e);
         }
      }

   // *********************************************************************************************************
   // *                                                Constants
   // *********************************************************************************************************
   
   public static final String PARAMETER_DB_ALIAS = "dbAlias";
   /**
    * Parameter keys looked up through getParameterValue; their values go to the adapter unchanged
    * as the table name and clause texts.
    */
   public static final String PARAMETER_TABLE_NAME = "tableName";
   public static final String PARAMETER_SELECTED_FIELDS = "selectedFields";
   public static final String PARAMETER_WHERE_CLAUSE = "whereClause";
   public static final String PARAMETER_GROUP_BY_FIELDS = "groupByFields";
   public static final String PARAMETER_HAVING_CLAUSE = "havingClause";
   public static final String PARAMETER_ORDER_BY_FIELD = "orderByField";

   public static final String PARAMETER_SIMULATE_DATA    =  "simulateData";
   public static final String PARAMETER_PERIOD         =  "period";
   public static final String SIMPLE_MODE                  =  "simpleMode";
   public static final String DATE_TIME_SIMPLE_MODE        =  "dateTimeSimpleMode";
   public static final String PARAMETER_RECORD_ID_FIELDS =  "recordIdFields";
   
   }
