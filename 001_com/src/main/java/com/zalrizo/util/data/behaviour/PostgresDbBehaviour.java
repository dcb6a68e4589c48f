/*
 * Supplies PostgreSQL-specific SQL text to the shared behaviour base class: catalog queries for
 * tables, views and indexes, row limits, UPDATE ... FROM statements, string functions, column type
 * changes, JDBC URL rewriting and time arithmetic. Each method only builds and returns a string
 * and never runs it. Catalog queries are scoped by splicing getCurrentSchema's unquoted result, so
 * the server resolves the schema when the query runs. Arguments are pasted verbatim into the SQL
 * text, so callers pass ready-made SQL fragments or plain identifiers.
 */
package com.zalrizo.util.data.behaviour;

import com.zalrizo.util.xml.XMLData;

import java.sql.SQLException;

public class PostgresDbBehaviour extends SQLdbBehaviour{

        /**
         * Compared ignoring case with the type name that column metadata reports, in
         * getColumnTypeFromMetaData.
         */
        private static String charVaryingTypeName = "CHARACTER VARYING";

        @Override
        void initialize(XMLData behaviourData)
        {
            super.initialize(behaviourData);
        }

        protected String getListTablesQuery()
        {
            return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'" +
                        " AND TABLE_SCHEMA=" + getCurrentSchema();
        }

        protected String getListViewsQuery()
        {
            return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS" +
                        " WHERE TABLE_SCHEMA=" + getCurrentSchema();
        }

        protected String getTableExistsQuery(String tableName)
        {
            // The name sits inside single quotes and is compared exactly, so it must match the
            // stored catalog spelling, including case.
            return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA=" +
                        getCurrentSchema() + " AND TABLE_NAME='"+tableName+"'";
        }

        protected String getViewExistsQuery(String viewName)
        {
            return "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA=" +
                        getCurrentSchema() + " AND TABLE_NAME='"+viewName+"'";
        }

        protected String getCurrentSchema()
        {
            // Returned without quotes so that, once spliced after TABLE_SCHEMA= or schemaname=,
            // PostgreSQL evaluates it as its current_schema function and not as a string literal.
            return "current_schema";
        }

        protected String getCollationQuery()
        {
            return "SHOW LC_COLLATE";
        }

        protected String getAllowedConnectionsNumberQuery()
        {
            return "SHOW MAX_CONNECTIONS";
        }

        protected String adjustSelectToRowLimitImpl(String query, int rowsLimit)
        {
            // Appends the limit at the very end, e.g. "SELECT a FROM t" with 10 gives "SELECT a
            // FROM t LIMIT 10".
            return query + " LIMIT "+rowsLimit;
        }

        protected String createUpdateQueryImpl(String sourceTable, String[] sourceKeyFields, String[] targetKeyFields,
                String targetTable, String[] sourceValueFields, String[] targetValueFields,
                String key2Condition, String where, String additionalFilter) {

            final String sourceTableCorrelationName = "s";

            StringBuffer buffer = new StringBuffer();
            buffer.append("UPDATE ").append(targetTable).append(" SET ");
            // Fields are paired by index and the count comes from sourceValueFields, so
            // targetValueFields needs at least as many entries; sources {a,b} and targets {x,y}
            // give "x=...,y=..." with each source field qualified by alias s through
            // addTableNameToField.
            for(int valueFieldsCnt = 0; valueFieldsCnt < sourceValueFields.length; valueFieldsCnt++)
            {
                if(valueFieldsCnt > 0)
                    buffer.append(",");
                buffer.append(targetValueFields[valueFieldsCnt])
                      .append("=")
                      .append(addTableNameToField(sourceTableCorrelationName, sourceValueFields[valueFieldsCnt]));
            }
            buffer.append(" FROM ").append(sourceTable).append(" AS ").append(sourceTableCorrelationName);
            // String.replace swaps every textual occurrence of the source table name, so
            // "S.id=T.id" becomes "s.id=T.id"; key2Condition, where and additionalFilter must be
            // non-null because methods are called on them directly.
            buffer.append(" WHERE ").append(key2Condition.replace(sourceTable, sourceTableCorrelationName));
            if(where.length() > 0)
            {
                buffer.append(" AND (").append(where.replace(sourceTable, sourceTableCorrelationName)).append(")");
            }
            if(additionalFilter.length() > 0)
            {
                // Added as given, without the alias rewrite.
                buffer.append(" AND (").append(additionalFilter).append(')');
            }
            return buffer.toString();
        }

        public String substring(String inputValue, String substringStartIndex, String substringLength)
        {
            StringBuffer result = new StringBuffer();
            // E.g. ("name", "2", "3") gives SUBSTRING(name FROM 2 FOR 3), where PostgreSQL counts
            // the start from 1.
            result.append("SUBSTRING(");
            result.append(inputValue);
            result.append(" FROM ");
            result.append(substringStartIndex);
            result.append(" FOR ");
            result.append(substringLength);
            result.append(")");
            return result.toString();
        }

        public String indexOf(String input, String substr, String fromIndex)
        {
            // A miss with fromIndex gives 0, as without it.
            if (fromIndex == null || fromIndex.length() == 0)
                return "POSITION(" + substr + " IN " + input + ")";
            // Searches the tail from fromIndex, then shifts the 1-based hit back to a whole-string
            // position: input 'abcabc', substr 'c', fromIndex 4 searches 'abc', finds 3, and 3-1+4
            // = 6; a miss gives 0, NULLIF makes it NULL, the arithmetic stays NULL and COALESCE
            // returns 0.
            return "COALESCE(NULLIF(POSITION(" + substr + " IN SUBSTRING(" + input + " FROM " + fromIndex + ")), 0) - 1 + " + fromIndex + ", 0)";
        }

        @Override
        protected String getIndicesMetaDataQuery(String tableName)
        {
            // One row per indexed column (index name, column name, 1 if unique else 0), limited to
            // ordinary tables (relkind 'r') in the current schema and leaving out primary-key
            // indexes; ordering by index name keeps the columns of one index together.
            return "SELECT i.relname, a.attname, CASE WHEN ix.indisunique='true' THEN 1 ELSE 0 END" +
                                    " FROM pg_class t, pg_class i, pg_index ix, pg_attribute a, pg_tables ts" +
                                    " WHERE t.oid = ix.indrelid" +
                                    " AND i.oid = ix.indexrelid" +
                                    " AND a.attrelid = t.oid" +
                                    " AND a.attnum = ANY(ix.indkey)" +
                                    " AND t.relkind = 'r'" +
                                    " AND t.relname=ts.tablename" +
                                    " AND ts.schemaname="+getCurrentSchema()+" "+
                                    "AND t.relname='"+tableName + "' " +
                                    "AND ix.indisprimary='false' " +
                                    "ORDER BY i.relname";
        }

        /**
         * Alter column type with query:
         * <code>ALTER TABLE tableName ALTER COLUMN columnName TYPE $newDataType</code>
         * It is not checked if there are no data types are not suitable for conversion
         */
        @Override
        public String getChangeColumnTypeQuery(String tableName, String columnName, String newDataType,
                boolean nullabilityChanged)
        {
            return "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " TYPE " + newDataType;
        }

        @Override
        public String characterLength(String input) {
            return "CHARACTER_LENGTH(" + input + ")";
        }
        
        @Override
        public String getColumnTypeFromMetaData(String typeName, Long columnSize, Integer decimalDigits, Integer numPrecRadix)
        {
            // Only CHARACTER VARYING with a known size gets a length, and the reported spelling is
            // kept, e.g. "character varying" with 255 gives "character varying(255)"; every other
            // case goes to the base class.
            if(typeName.equalsIgnoreCase(charVaryingTypeName) && columnSize != null)
            {
                return typeName + "(" + columnSize.intValue() + ")";
            }
            return super.getColumnTypeFromMetaData(typeName, columnSize, decimalDigits, numPrecRadix);
        }
        
        @Override
        protected String getMaxVaracharSize()
        {
            return "10485760";
        }
        
        @Override
        public String changeDatabaseInUrl(String jdbcUrl, String newDbName) throws SQLException
        {
          int endIndex = jdbcUrl.indexOf("?");
          if ( endIndex < 0 )
          {
            endIndex = jdbcUrl.length();
          }

          // The name starts after the last '/' before any '?'. Without a '/', the last ':' is
          // used, so "jdbc:postgresql:old" becomes "jdbc:postgresql:new".
          int startIndex = jdbcUrl.substring(0, endIndex).lastIndexOf("/");
          if ( startIndex < 0 )
          {
            startIndex = jdbcUrl.substring(0, endIndex).lastIndexOf(":");
          } else {
            // the last '/' belongs to "//": append a separator and put the database name after it
            if ( jdbcUrl.charAt(startIndex-1) == '/' )
            {
              jdbcUrl = jdbcUrl.substring(0, endIndex) + "/" + (endIndex != jdbcUrl.length() ? jdbcUrl.substring(endIndex) : "");
              startIndex = endIndex;
              endIndex++;
            }
          }
          
          String postgresUrl = jdbcUrl.substring(0, startIndex+1);
          postgresUrl += newDbName + (endIndex != jdbcUrl.length() ? jdbcUrl.substring(endIndex) : "");  
          
          return postgresUrl;
        }

        public String getTimeStampToDateTimeConversion(String timeZoneOffset, String timestamp,
                                                       int toServerOffset)
        {
          // Treats timestamp as milliseconds after the epoch literal: dividing by 1000 gives
          // seconds, each scaled into a one-second interval, and then toServerOffset hours are
          // added; an offset of 2 yields "+ INTERVAL '2 HOUR' +".
          return "{ts '1970-01-01 00:00:00'} + INTERVAL '" + toServerOffset +
                    " HOUR' + " + timestamp + "/1000*INTERVAL '1 SECOND'";
        }
        
        @Override
        public String getDateTimeAdjusting(String timeZoneOffset, String dateValue,
                                           int clientTimeZoneOffset)
        {
          // Shifts the value by whole hours; -3 yields INTERVAL '-3 HOUR', which moves the value
          // back.
          return dateValue + " + INTERVAL '"+clientTimeZoneOffset + " HOUR'" ;
        }
        
    }
