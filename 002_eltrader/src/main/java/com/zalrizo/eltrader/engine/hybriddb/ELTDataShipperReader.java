/*
 * Reads messages from file-database tables and pushes them through a connector towards a writer.
 * start launches a thread that builds a FileDbWatcher over the in table and, if configured, the
 * out and pending tables. The thread then connects, asks the connector for start ids and runs the
 * watcher from them, repeating this while the connector asks to reconnect. Watcher callbacks go to
 * the dispatch methods, and a false dispatch result is returned to the native watcher as 1. In
 * replication mode a second thread polls the session-info table file and ships a full snapshot
 * whenever its bytes change.
 */
package com.zalrizo.eltrader.engine.hybriddb;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.IELTConnectionConfig;
import com.zalrizo.eltrader.engine.filedb.ELTFdbException;
import com.zalrizo.eltrader.engine.filedb.IELTFdbTable;
import com.zalrizo.eltrader.engine.filedb.IELTFdbTableConfig;
import com.zalrizo.eltrader.engine.filedb.jni.JNIFdbMessageTable;
import com.zalrizo.eltrader.engine.filedb.jni.JNIFdbMessageWatcher;
import com.zalrizo.eltrader.engine.filedb.jni.JNIFdbSessionInfoTable;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class ELTDataShipperReader extends ELTDataShipperComponent
{
  private IELTDataShipperReaderConnector connector;
  /**
   * Set only by the constructor. It decides whether a session info table is opened and whether the
   * watcher starts the session-polling thread.
   */
  private boolean replication;

  public ELTDataShipperReader(IELTConnectionConfig connectionConfig, XMLData conf, boolean replication)
    throws XMLBadDataException
  {
    super(connectionConfig, conf);
    this.replication = replication;
  }

  public ELTDataShipperReader(IELTConnectionConfig connectionConfig, XMLData conf)
  throws XMLBadDataException
  {
    this(connectionConfig, conf, false);
  }

  /**
   * Tables are opened in this order: in, then out, then pending, then session info. Each one
   * blocks in openTable until its file exists.
   */
  private FileDbWatcher createWatcher() throws ELTFdbException
  {
    FileDbWatcher dbWatcher = new FileDbWatcher();
    dbWatcher.addMessageTable(createMessageTable(fileDbConfig_.getInTableConfig()));
    if (fileDbConfig_.useOutTable())
      dbWatcher.addMessageTable(createMessageTable(fileDbConfig_.getOutTableConfig()));
    if (fileDbConfig_.usePendingTable())
      dbWatcher.addMessageTable(createMessageTable(fileDbConfig_.getPendingTableConfig()));
    if(replication)
      dbWatcher.setSessionInfoTable(createSessionInfoTable(fileDbConfig_.getSessionInfoTableConfig()));
    return dbWatcher;
  }

  private JNIFdbMessageTable createMessageTable(IELTFdbTableConfig tableConfig)
    throws ELTFdbException
  {
    JNIFdbMessageTable msgTable = new JNIFdbMessageTable();
    openTable(msgTable, tableConfig);
    return msgTable;
  }

  private JNIFdbSessionInfoTable createSessionInfoTable(IELTFdbTableConfig tableConfig)
    throws ELTFdbException
  {
    JNIFdbSessionInfoTable sessionInfoTable = new JNIFdbSessionInfoTable();
    openTable(sessionInfoTable, tableConfig);
    return sessionInfoTable;
  }

  /**
   * Waits without limit for the table to exist, checking once a second. Every 15th check logs the
   * elapsed time, so after about 30 seconds the message says 30 seconds. An interrupt is
   * swallowed, so it does not end the wait.
   */
  private void openTable(IELTFdbTable fdbTable, IELTFdbTableConfig tableConfig)
    throws ELTFdbException
  {
    fdbTable.setConfig(tableConfig);
    long start = System.currentTimeMillis();
    for (int i=1; !fdbTable.doesExist();i++)
    {
      try
      {
        Thread.sleep(1000);
      } catch (InterruptedException e)
      {
        //IGNORE
      }
      if (i % 15 == 0)
      {
        long time = System.currentTimeMillis() - start;
        ELTSystem.getLogFacility().warning().write(0, "ELTDataShipperReader has been waiting " + time/1000
          + " seconds for table creation " + tableConfig.getTableName());
      }
    }
    fdbTable.open(0);
  }

  public void setConnector(IELTDataShipperReaderConnector connector)
  {
    this.connector = connector;
  }

  private IELTDataShipperReaderConnector getConnector()
  {
    return connector;
  }

  /**
   * setConnector must be called first, otherwise this throws IllegalStateException.
   */
  public void start()
  {
    if (getConnector() == null)
      throw new IllegalStateException();
    final Thread shipperThread = new Thread("ELTDataShipperReader::" + getConnectionName())
    {
      @Override
      public void run()
      {
        try
        {
          // The watcher and its open tables are created once and reused on every reconnect.
          FileDbWatcher dbWatcher = createWatcher();
          boolean reconnect = true;
          while (reconnect)
          {
            try
            {
              getConnector().connect();
              // Ids are asked for after connect; the socket connector reads them from the peer
              // during connect.
              int[] startIds = getConnector().getStartIds();
              ELTDataShipperSystem.getLogFacility().debug().write(0,
                      "ELTDataShipperReader starting "+(replication?"replication ":"")+"from Ids: " + Arrays.toString(startIds));

              // Control comes back here when the watcher's start returns, and the connector then
              // decides whether to go round again.
              dbWatcher.start(startIds, replication);

              // The socket connector always answers true, so this loop reconnects after every run;
              // the local connectors answer false and the thread ends.
              reconnect = getConnector().shouldReconnect();
            } catch (ELTDataShipperException e)
            {
              ELTDataShipperSystem.getLogFacility().error().write(0,
                "ELTDataShipperReader for connection " + getConnectionName() + " did not start");
              ELTDataShipperSystem.getLogFacility().error().write(2, e);
              break;
            }
          }
          ELTDataShipperSystem.getLogFacility().warning().write(0, "ELTDataShipperReader exited. Connection: " + ELTDataShipperReader.this.getConnectionName());
        } catch (Throwable e)
        {
          ELTDataShipperSystem.getLogFacility().error().write(0, e);
        } finally
        {
          // Runs however the thread ends, so listeners always see the reader go inactive.
          setActive(false);
        }
      }
    };
    // As a non-daemon thread, the reader keeps the JVM alive while it runs.
    shipperThread.setDaemon(false);
    shipperThread.start();
  }

  /**
   * An empty batch counts as delivered without calling the connector.
   */
  private boolean dispatchData(int count, long[] ids, byte[][] xmlData, byte[][] blobs)
  {
    return count == 0 || getConnector().sendData(count, ids, xmlData, blobs);
  }

  private boolean dispatchIndexedData(int count, int[] offsets, byte[][] data)
  {
    // Only used in replication mode; any connector other than ELTDataShipperLocalReplicaConnector
    // raises ClassCastException here.
    return count == 0 || ((ELTDataShipperLocalReplicaConnector)getConnector()).sendRawData(count, offsets, data);
  }

  private boolean dispatchRawData(byte[] rawData)
  {
    return ((ELTDataShipperLocalReplicaConnector)getConnector()).sendRawData(rawData);
  }

  private class FileDbWatcher extends JNIFdbMessageWatcher implements  Runnable
  {
    private JNIFdbSessionInfoTable sessionInfoTable;

    public int onGetMessages(int count, long[] ids, byte[][] xmlData, byte[][] blobs)
    {
      // Maps delivery to the native watcher's convention: 0 after a successful delivery, 1 after a
      // refused one.
      return dispatchData(count, ids, xmlData, blobs) ? 0 : 1;
    }

    public int onGetMessages(int count, int[] offsets, byte[][] data)
    {
      return dispatchIndexedData(count, offsets, data) ? 0 : 1;
    }

    /**
     * In replication the session-polling thread starts before message watching and is interrupted
     * once super.start returns, so both kinds of watching end together.
     */
    public void start(int[] startIds, boolean replication){
      if(replication){
        Thread watchSessionThread = new Thread(
          this,"ELTDataShipperReader::" + getConnectionName()+"::sessionInfoTable");
        watchSessionThread.start();
        super.start(startIds,replication);
        watchSessionThread.interrupt();
      }else
        super.start(startIds,replication);
    }

    /**
     * Runs on the session thread. It polls every 256 ms until the session table has data and
     * closes the table handle even if interrupted. It then maps the table file read-only and polls
     * it. The mapping and both buffers are sized to the file length at that moment, so growth
     * after that point is not seen.
     */
    public void run()
    {
      try
      {

        try{
          while(sessionInfoTable.isEmpty())
            Thread.sleep(256);
        }finally{
          sessionInfoTable.close();
        }

        File table = new File(getTablePath(sessionInfoTable.getConfig()));
        RandomAccessFile f = new RandomAccessFile(table, "r");
        try {
          MappedByteBuffer b = f.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, f.length());
          byte[] oldPage = new byte[b.limit()];
          byte[] currentPage = new byte[b.limit()];

          ELTDataShipperSystem.getLogFacility().debug().write(0, "ELTDataShipperReader started watching session info table. Connection: " + getConnectionName());
          b.rewind();
          b.get(oldPage);
          // The first snapshot is always sent, giving the writer a starting state before any
          // changes.
          dispatchRawData(oldPage);
          long sleptMillis = 0L;
          while (!Thread.currentThread().isInterrupted()) {
            // load re-reads the mapped pages, so each pass compares the file's current bytes with
            // the last snapshot that was shipped.
            b.load();
            b.rewind();
            b.get(currentPage);
            if (!(Arrays.equals(currentPage, oldPage))) {
              dispatchRawData(currentPage);

              // Swapping the two arrays avoids allocating a new buffer for every change.
              byte[] temp = oldPage;
              oldPage = currentPage;
              currentPage = temp;
              sleptMillis = 0;
            } else {
              try {
                // Back-off while nothing changes: sleeps of 0, 1, 2 ... ms, capped at 128 ms.
                // After a change the sleep returns to 0, so the first unchanged pass after it does
                // not sleep.
                Thread.sleep(sleptMillis);
                sleptMillis = sleptMillis < 128 ? sleptMillis + 1 : 128;
              } catch (InterruptedException e) {
                // The interrupt sent by start after message watching ends stops the loop here.
                break;
              }
            }
          }
        }finally {
          f.close();
        }

      } catch (InterruptedException e) {
      } catch (Throwable e) {
        ELTDataShipperSystem.getLogFacility().error().write(e);
      }
      ELTDataShipperSystem.getLogFacility().warning().write(0, "ELTDataShipperReader stopped watching session info table. Connection: " + ELTDataShipperReader.this.getConnectionName());
    }

    public void setSessionInfoTable(JNIFdbSessionInfoTable sessionInfoTable){
        this.sessionInfoTable = sessionInfoTable;
    }
  }
}
