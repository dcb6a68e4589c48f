/*
 * Names of the configuration elements and attributes used by the data shipper: element names for
 * the system, shipper, reader, writer, mirror and connector parts, and attribute names for
 * connection, database aliases, proxy, replication and URL.
 */
package com.zalrizo.eltrader.engine.hybriddb;

public class ELTDataShipperDefs
{
  public static final String CFG_DATA_SHIPPER_SYSTEM = "DataShipperSystem";
  public static final String CFG_DATA_SHIPPER="DataShipper";
  public static final String CFG_DATA_SHIPPER_READER="Reader";
  public static final String CFG_DATA_SHIPPER_WRITER="Writer";
  public static final String CFG_DATA_SHIPPER_MIRROR="Mirror";
  public static final String CFG_CONNECTOR="Connector";
  public static final String CFG_CONNECTION_NAME="connectionName";
  /**
   * Names the file database to use when the component's databaseAlias is not itself a file
   * database.
   */
  public static final String CFG_FILE_DB_ALIAS="fileDbAlias";
  public static final String CFG_SQL_DB_ALIAS="sqlDbAlias";
  public static final String CFG_PROXY="proxy";
  public static final String CFG_REPLICATION="replication";
  public static final String CFG_URL="url";
}
