/*
 * Feeds a local ELTDataShipperReplicaWriter in replication mode, passing indexed message pages and
 * whole session-info snapshots as raw bytes. The reader casts its connector to this class in
 * dispatchIndexedData and dispatchRawData, so a replicating reader needs this connector. The
 * object-form sendData is rejected outright.
 */
package com.zalrizo.eltrader.engine.hybriddb;

import com.zalrizo.util.PersistentStorageException;

public class ELTDataShipperLocalReplicaConnector implements IELTDataShipperReaderConnector
{
  private ELTDataShipperReplicaWriter writer;

  public void setWriter(ELTDataShipperReplicaWriter writer)
  {
    this.writer = writer;
  }

  public boolean sendData(int count, long[] ids, byte[][] xmlData, byte[][] blobs)
  {
    // Replication moves only raw byte pages, so the id/xml/blob form used by non-replicating
    // readers has no meaning here.
    throw new UnsupportedOperationException("ELTDataShipperLocalReplicaConnector supports sendRawData method only");
  }

  /**
   * Receives the indexed batches that the watcher's onGetMessages(int, int[], byte[][]) produces.
   */
  public boolean sendRawData(int count, int[] offsets, byte[][] data)
  {
    boolean forwarded = false;
    try
    {
      forwarded = writer.onDataArrived(count, offsets, data);
    } catch (Throwable e)
    {
      ELTDataShipperSystem.getLogFacility().error().write(0, e);
      throw e;
    } finally
    {
      // Same rule as the other overload: a refused or failed delivery deactivates the writer
      // before the result or the exception goes back.
      if (!forwarded)
      {
        writer.setActive(false);
      }
    }
    return forwarded;
  }

  /**
   * Receives a full copy of the session info table each time FileDbWatcher.run sees its bytes
   * change.
   */
  public boolean sendRawData(byte[] rawData)
  {
    boolean forwarded = false;
    try
    {
      forwarded = writer.onDataArrived(rawData);
    } catch (Throwable e)
    {
      ELTDataShipperSystem.getLogFacility().error().write(0, e);
      throw e;
    } finally
    {
      if (!forwarded)
      {
        writer.setActive(false);
      }
    }
    return forwarded;
  }

  public void connect()
  {
  }

  public int[] getStartIds() throws ELTDataShipperException
  {
    try
    {
      return writer.getStartIds();
    } catch (PersistentStorageException e)
    {
      ELTDataShipperSystem.getLogFacility().error().write(0, e);
      throw ELTDataShipperException.createCannotObtainStartId();
    }
  }

  /**
   * Returning false makes the reader thread end after one watcher run.
   */
  public boolean shouldReconnect()
  {
    return false;
  }

}
