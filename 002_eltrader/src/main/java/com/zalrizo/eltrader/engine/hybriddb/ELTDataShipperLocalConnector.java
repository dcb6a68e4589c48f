/*
 * Hands reader batches straight to an ELTDataShipperWriter in the same process instead of sending
 * them over a socket. setWriter must be called before sendData or getStartIds. connect and
 * startListening do nothing, and shouldReconnect returns false, so the reader runs its watcher
 * only once.
 */
package com.zalrizo.eltrader.engine.hybriddb;

import com.zalrizo.util.PersistentStorageException;

public class ELTDataShipperLocalConnector implements IELTDataShipperReaderConnector, IELTDataShipperWriterConnector
{
  private ELTDataShipperWriter writer;

  public void setWriter(ELTDataShipperWriter writer)
  {
    this.writer = writer;
  }

  public ELTDataShipperWriter getWriter()
  {
    return writer;
  }

  public void startListening()
  {
  }

  public boolean sendData(int count, long[] ids, byte[][] xmlData, byte[][] blobs)
  {
    boolean forwarded = false;
    try
    {
      forwarded = writer.onDataArrived(count, ids, xmlData, blobs);
    } catch (Throwable e)
    {
      ELTDataShipperSystem.getLogFacility().error().write(0, e);
      throw e;
    } finally
    {
      // forwarded is still false when the writer throws, so the writer is made inactive both when
      // it refuses a batch and when it fails; in the failure case the exception is logged and then
      // rethrown to the watcher.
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
      // A storage failure becomes an ELTDataShipperException, which makes the reader log the
      // problem and leave its connect loop.
      throw ELTDataShipperException.createCannotObtainStartId();
    }
  }

  public boolean shouldReconnect()
  {
    return false;
  }

}
