/*
 * Holds the state shared by the data shipper reader and its writers: the connection config, a
 * file-database log facility config built from the component's XML, and an active flag whose
 * changes are pushed to registered listeners. The constructor chooses the file-db config in one of
 * two ways. If the component's databaseAlias resolves to the "filedb" type, the component element
 * itself describes the file database; otherwise the fileDbAlias attribute names it. The methods
 * that touch the flag and the listener list lock on the instance, so listeners run while that lock
 * is held.
 */
package com.zalrizo.eltrader.engine.hybriddb;

import com.zalrizo.eltrader.engine.ELTLogFacilityUtil;
import com.zalrizo.eltrader.engine.IELTConnectionConfig;
import com.zalrizo.eltrader.engine.filedb.IELTFdbTableConfig;
import com.zalrizo.eltrader.engine.filedb.xml.XMLFdbLogFacilityConfig;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

abstract class ELTDataShipperComponent
{
  final protected IELTConnectionConfig connectionConfig_;
  final protected XMLFdbLogFacilityConfig fileDbConfig_;
  private boolean active = true;
  private List<IELTDataShipperComponentListener> listeners = new ArrayList<IELTDataShipperComponentListener>();

  ELTDataShipperComponent(final IELTConnectionConfig connectionConfig, final XMLData componentConfig)
    throws XMLBadDataException
  {
    connectionConfig_ = connectionConfig;
    final String dbType = ELTLogFacilityUtil.getDBType(componentConfig.getAttributeStringValue("databaseAlias"));
    if ("filedb".equals(dbType))
      fileDbConfig_=new XMLFdbLogFacilityConfig(componentConfig);
    else
    {
      final String fileDbAlias = componentConfig.getAttributeStringValue(ELTDataShipperDefs.CFG_FILE_DB_ALIAS);
      // The fileDbAlias attribute is read only on this branch, when databaseAlias is not a file
      // database.
      fileDbConfig_ = new XMLFdbLogFacilityConfig(componentConfig,fileDbAlias);
    }
  }

  public String getConnectionName()
  {
    return connectionConfig_.getConnectionName().getName();
  }

  synchronized public boolean isActive()
  {
    return active;
  }

  synchronized public void setActive(boolean active)
  {
    boolean prev = this.active;
    this.active = active;
    // Listeners are told only on a real transition: calling setActive(false) on an already
    // inactive component notifies no one.
    if (prev != active) fireStateChanged(prev, active);
  }

  synchronized public void addListener(final IELTDataShipperComponentListener listener)
  {
    listeners.add(listener);
  }

  protected static String getTablePath(IELTFdbTableConfig tableConfig)
  {
    // Joins the database root and the table name with the platform separator, for example root
    // "/data" and table "sessions" give "/data/sessions" on Unix.
    return tableConfig.getDbRoot() + File.separator + tableConfig.getTableName();
  }

  /**
   * Called only from setActive, so it runs under the instance lock. The flag is already updated by
   * then, so a listener that throws leaves the new state in place and the exception reaches the
   * setActive caller.
   */
  private void fireStateChanged(boolean prev, boolean active)
  {
    for (IELTDataShipperComponentListener listener : listeners)
    {
      listener.onStateChanged(prev, active);
    }
  }
}
