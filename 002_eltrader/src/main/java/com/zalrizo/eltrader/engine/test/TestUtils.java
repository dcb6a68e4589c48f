/*
 * Registers console test commands in the default command group handler and provides the helpers
 * they share: building one fixed single-order message, sending or posting a message to every
 * connection in an array, timing and rate arithmetic, and one background loader per connection.
 * Each send helper stores the message in a field of a shared static visitor and then walks the
 * connections. The field keeps the last message set, and each visitor's visitConnection does the
 * per-connection send. beginLoad and stopLoad share the loaders map: beginLoad creates and starts
 * a Loader, and stopLoad stops it, removes it and reports its counts and speed. Two package-level
 * methods time externalization against FIX formatting and parsing of the same order, over 30000
 * rounds each.
 */
package com.zalrizo.eltrader.engine.test;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.cmd.ELTCmdGenerateConfirmation;
import com.zalrizo.eltrader.engine.cmd.ELTCmdGroupHandler;
import com.zalrizo.eltrader.engine.cmd.ELTCmdSpeedDetector;
import com.zalrizo.eltrader.engine.util.ELTAbstractConnectionVisitor;
import com.zalrizo.eltrader.engine.util.ELTStopVisitingException;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupContentIndexed;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFieldGroup;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixFormatter;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixParser;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.IHiddenCmdHandler;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.execstats.ExecStatsRecord;
import com.zalrizo.util.execstats.ExecStatsRecordNanos;
import com.zalrizo.util.value.datetime.SubSecondPrecision;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class TestUtils
{
  private TestUtils()
  {
    // No objects of the class.
  } // private constructor to disallow instantiating

  /**
   * Text-field value for the mark orders that open and close a timed run; bulk test orders carry
   * DO_NOT_TRACK in that field instead.
   */
  static public final String TIMESTAMP = "TIMESTAMP";

  static public final String NOCONFIRM = "NOCONFIRM";
  static public final String NOFILL = "NOFILL";
  static public final String FILL = "FILL_";
  static public final String DO_NOT_TRACK = "0";
  static public final String REJECT = "REJECT";
  static public final String CANCEL = "CANCEL";
  static public final String SESSION_REJECT = "SESSION REJECT";
  static public final String BUSINESS_REJECT = "BUSINESS REJECT";

  // SimpleDateFormat is not thread safe, so keep one instance per thread
  private static ThreadLocal dateFormatHolder = new ThreadLocal()
  {
    // Runs once per thread, on that thread's first get, so each thread formats with its own GMT
    // formatter.
    @Override
    protected Object initialValue()
    {
      return createDateFormat();
    }
  };

  /**
   * The pattern has millisecond precision and a zone name, and the zone is fixed to GMT so that
   * output does not depend on the host's default zone.
   */
  private static SimpleDateFormat createDateFormat()
  {
    SimpleDateFormat result = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
    result.setTimeZone(TimeZone.getTimeZone("GMT"));
    return result;
  }

  /**
   * Takes epoch milliseconds, such as a System.currentTimeMillis value, and formats them with the
   * calling thread's formatter.
   */
  public static String formatTime(long timeStamp_)
  {
    return ((SimpleDateFormat)dateFormatHolder.get()).format(new Date(timeStamp_));
  }

  /**
   * Gives messages per second from millisecond timestamps, rounded to two places. For example, 500
   * messages between 1000 and 3000 give 500*1000/2000 = 250.0. Equal timestamps give NaN rather
   * than a division by zero.
   */
  public static double calculateSpeedPerSecond(long startedAt_, long stoppedAt_, long msgNumber_)
  {
    double speed = Double.NaN;
    if( stoppedAt_ != startedAt_ )
    {
      speed = roundToPlaces( (msgNumber_ * 1000.0D)/(stoppedAt_ - startedAt_), 2);
    }
    return speed;
  }

  /**
   * Works like calculateSpeedPerSecond but multiplies by the connection count, because each
   * message went to every connection. For example, 102 messages to 3 connections in 2000 ms give
   * 102*1000*3/2000 = 153.0.
   */
  public static double calculateSpeedPerSecondForAllConnections(long startedAt_, long stoppedAt_, long msgNumber_, long connectionsCount_)
  {
    double speed = Double.NaN;
    if( stoppedAt_ != startedAt_ )
    {
      speed = roundToPlaces( (msgNumber_ * 1000.0D * connectionsCount_)/(stoppedAt_ - startedAt_), 2 );
    }
    return speed;
  }

  /**
   * Scales, rounds half up and scales back. With 2 places, 123.456 becomes Math.round(12345.6) =
   * 12346, which is then divided by 100 to give 123.46.
   */
  private static double roundToPlaces( double value_, int places_ )
  {
    double p = Math.pow( 10.0D, places_ );
    return Math.round( p * value_ ) / p;
  }

  /**
   * The handler times one opening mark order, numOfOrders test orders and one closing mark order,
   * sent to every connection matching the mask. It writes start and end times, the average rate
   * and the duration to the command writer.
   */
  public static void registerSimpleSendTestCommandHandler()
  {
    final String cmdUsage_ = "Usage: simpleSendTest <connectionName|*> <numOfOrders> [true|false - send Or post. By default true (send)]";
    ELTCmdGroupHandler.getDefaultInstance().registerCmdHandler("simpleSendTest", new ICmdHandler() {

      public int commandEntered(Writer writer_, String commandName_, String[] args_)
      {
        // Takes two or three arguments. Any other count only prints usage and returns 0.
        if( args_ != null && args_.length >= 2 && args_.length <= 3)
        {
          String connectionMask_ = args_[0];
          // Parsing happens before any try block, so a non-numeric count or flag error propagates
          // out of the handler as a NumberFormatException.
          int numOfOrders_ = Integer.parseInt(args_[1]);
          boolean send_ = true;
          if( args_.length == 3 )
          {
            send_ = Boolean.parseBoolean(args_[2]);
          }
          // A null or empty match writes a message and returns -1. The "*" mask in the usage text
          // is passed to the lookup unchanged.
          ELTConnectionName connectionNames_[] = ELTAbstractConnectionVisitor.getConnectionNamesByMask(connectionMask_);


          if( connectionNames_ == null || connectionNames_.length == 0)
          {
            UtilityFunctions.writeln(writer_, "No connections match mask '" + connectionMask_ + "'");
            return -1;
          }

          // A single pair of messages is built with the first connection's protocol version and
          // reused for all connections, so every other connection must report the same version.
          // Otherwise the handler returns -1.
          String protocolVersion_ = ELTEngineUtil.getProtocolVersion(connectionNames_[0]);
          if( connectionNames_.length >= 2 )
          {
            boolean allTheSame_ = true;
            for (ELTConnectionName connectionName : connectionNames_)
            {
              if( !protocolVersion_.equals(ELTEngineUtil.getProtocolVersion(connectionName)) )
              {
                allTheSame_ = false;
                break;
              }
            }

            if( !allTheSame_ )
            {
              UtilityFunctions.writeln(writer_, "All connections for simpleSendTest command should have the same protocol version.");
              return -1;
            }
          }

          // Both messages are built once and mutated per send. Only ClOrdID changes between sends,
          // and the mark carries TIMESTAMP in Text while test orders carry DO_NOT_TRACK.
          final ELTMessage markMessage_ = ELTMessage.valueOf(createTestOrder("SimpleTestOrder", TIMESTAMP, protocolVersion_));
          final ELTMessage testMessage_ = ELTMessage.valueOf(createTestOrder("SimpleTestOrder", DO_NOT_TRACK, protocolVersion_));

          // Collecting garbage and pausing one second before reading the clock keeps that work out
          // of the timed interval. An interrupt during the pause restores the thread's interrupt
          // flag and the test continues.
          System.gc();
          try
          {
            Thread.sleep(1000);
          }
          catch (InterruptedException e)
          {
            Thread.currentThread().interrupt();
          }
          long startedAt_ = System.currentTimeMillis();


          UtilityFunctions.writeln(writer_, "Start sending at: " + TestUtils.formatTime(startedAt_));

          try
          {
            sendTaggedMessage(connectionNames_, markMessage_, send_, "M");

            for( int i = 0; i < numOfOrders_; ++i )
            {
              sendTaggedMessage(connectionNames_, testMessage_, send_, "T");
            }

            sendTaggedMessage(connectionNames_, markMessage_, send_, "M");

            long stoppedAt_ = System.currentTimeMillis();
            UtilityFunctions.writeln(writer_, "End sending at: " + TestUtils.formatTime(stoppedAt_));

            // The count includes the two mark orders. For example, 100 orders to 2 connections in
            // 500 ms give 102*1000*2/500 = 408.0.
            double msgsPerSecond_ = calculateSpeedPerSecondForAllConnections(startedAt_, stoppedAt_, numOfOrders_ + 2, connectionNames_.length);
            if( connectionNames_.length > 1 )
            {
              UtilityFunctions.writeln(writer_, "Average posting speed for all connections was " + msgsPerSecond_ + " msgs/sec.");
            }
            else
            {
              UtilityFunctions.writeln(writer_, "Average posting speed was: " + msgsPerSecond_ + " msgs/sec.");
            }
            UtilityFunctions.writeln(writer_, "Test duration: " + (stoppedAt_ - startedAt_) + " ms.");
          }
          catch (Exception e)
          {
            // Send failures are printed to standard error, not to the command writer, and the
            // handler still returns 0.
            e.printStackTrace();
          }
          return 0;
        }
        else
        {
          UtilityFunctions.writeln(writer_, cmdUsage_);
          return 0;
        }
      }

      // Overwrites ClOrdID on the shared message, then either sends it or posts it as an internal
      // message to every connection.
      private void sendTaggedMessage(ELTConnectionName[] connectionNames_, final ELTMessage markMessage_, boolean send_, String tag_) throws Exception
      {
        // The ID is the tag followed by the millisecond clock, so two sends in the same
        // millisecond get the same ClOrdID.
        markMessage_.setFieldValue(ELT.fieldClOrdID, tag_ + System.currentTimeMillis());
        if( send_ )
        {
          sendSimpleTestMessage(connectionNames_, markMessage_);
        }
        else
        {
          postMessage(connectionNames_, markMessage_);
        }
      }

    }, "Sends/Posts messages.\n" + cmdUsage_, new String[]{"st"});
  }

  /**
   * The flag is handed to the command object, which registers itself in the default group handler.
   */
  public static void registerSpeedDetectorCommandHandler(boolean registerHidden_)
  {
    ELTCmdSpeedDetector speedDetector_ = new ELTCmdSpeedDetector(registerHidden_);
    speedDetector_.registerInGroupHandler(ELTCmdGroupHandler.getDefaultInstance());
  }

  public static void registerGenerateConfirmationCommandHandler(boolean registerHidden_)
  {
    ELTCmdGenerateConfirmation generateConfirmation_ = new ELTCmdGenerateConfirmation(registerHidden_);
    generateConfirmation_.registerInGroupHandler(ELTCmdGroupHandler.getDefaultInstance());
  }

  /**
   * This hidden command starts a Loader thread that keeps sending orders to one connection until
   * stopLoad is called.
   */
  public static void registerBeginLoadCommandHandler()
  {
    ELTCmdGroupHandler.getDefaultInstance().registerCmdHandler("beginLoad", new IHiddenCmdHandler() {
      public int commandEntered(Writer writer_, String commandName_, String[] args_) {
        if( args_ != null && args_.length == 2)
        {
          try
          {
            String connNameStr_ = args_[0];
            ELTConnectionName connectionName_ = new ELTConnectionName(connNameStr_);

            long msToSleep_ = Long.parseLong(args_[1]);

            // At most one loader is kept per connection name. A second beginLoad for the same name
            // writes a message and returns 1.
            if( null == loaders.get(connectionName_) )
            {
              Loader loader_ = new Loader();
              // The loader goes into the map before it starts, so stopLoad can find it as soon as
              // the thread is running.
              loaders.put(connectionName_, loader_);

              loader_.startLoad(connectionName_, msToSleep_);

              UtilityFunctions.writeln(writer_, "Loading connection '" + connNameStr_ + "' started.");

            }
            else
            {
              UtilityFunctions.writeln(writer_, "This connection already loaded.");
              return 1;
            }
          }
          catch (Exception e)
          {
            // A bad sleep value or a failure to start is printed to standard error, and the
            // handler still returns 0.
            e.printStackTrace();
          }

          return 0;
        }
        else
        {
          UtilityFunctions.writeln(writer_, "Usage: Usage: beginLoad <connectionName> <msToSleepBetweenSends>");
          return 0;
        }
      }
    }, "Starts sending messages to connection.\nUsage: beginLoad <connectionName> <msToSleepBetweenSends>", null);
  }

  /**
   * This hidden command stops the connection's loader, removes it from loaders and writes the sent
   * count, the elapsed milliseconds and the rate.
   */
  public static void registerStopLoadCommandHandler()
  {
    ELTCmdGroupHandler.getDefaultInstance().registerCmdHandler("stopLoad", new IHiddenCmdHandler() {

      public int commandEntered(Writer writer_, String commandName_, String[] args_) {
        if( args_ != null && args_.length == 1 )
        {
          try
          {
            String connNameStr_ = args_[0];
            ELTConnectionName connectionName_ = new ELTConnectionName(connNameStr_);

            Loader loader_ = loaders.get(connectionName_);
            // An unknown connection, or one with no running loader, returns 0 and writes nothing.
            if( null == loader_ )
            {
              return 0;
            }

            UtilityFunctions.writeln(writer_, "Stopping loading on connection: '" + connNameStr_ + "' ...");

            // stopLoad waits for the worker to finish, so the count read below includes the
            // closing mark order.
            loader_.stopLoad();
            loaders.remove(connectionName_);

            StringBuilder sb = new StringBuilder();
            sb.append("Loading connection '");
            sb.append(connNameStr_);
            sb.append("' stopped.").append('\n');

            sb.append("Sent messages: ").append(loader_.getSentMessagesCount()).append('\n');
            sb.append("Elapsed time: ").append(loader_.getStopTime() - loader_.getStartTime()).append('\n');
            // The rate uses the loader's own start and stop times. For example, 1002 messages in
            // 4000 ms give 250.5 msgs/sec.
            sb.append("Posting speed: ").append(calculateSpeedPerSecond(loader_.getStartTime(), loader_.getStopTime(), loader_.getSentMessagesCount())).append(" msgs/sec");

            UtilityFunctions.writeln(writer_, sb.toString());

            return 1;
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          return 0;
        }
        else
        {
          UtilityFunctions.writeln(writer_, "Usage: Usage: stopLoad <connectionName>");
          return 0;
        }
      }
    }, "Stops sending messages to connection.\nUsage: stopLoad <connectionName>", null);
  }

  /**
   * Registers two commands: sendMessages, delegated to SendMessagesCmdHandler with its own usage
   * text, and postMessages, which posts every message loaded from a file to one connection.
   */
  public static void registerSendMessagesCommandHandler()
  {
    SendMessagesCmdHandler sendCmdHandler_ = new SendMessagesCmdHandler();

    ELTCmdGroupHandler.getDefaultInstance().registerCmdHandler("sendMessages", sendCmdHandler_, "Load and send orders from file.\n" +
                                                                                                sendCmdHandler_.getUsageString(), new String[]{"s"});

    ELTCmdGroupHandler.getDefaultInstance().registerCmdHandler("postMessages", new ICmdHandler() {
      public int commandEntered(Writer writer_, String commandName_, String[] args_)
      {
        if( args_ != null && args_.length ==  2)
        {
          try
          {
            ELTConnectionName connName_ = new ELTConnectionName(args_[0]);
            // Each list element is cast to ELTMessage, so the loader must return messages of that
            // type.
            List orders_ = ELTEngineUtil.loadMessagesFromFile( new File(args_[1]) );

            ELTEngineProxy engineProxy_ = ELTSystem.getEngineProxy();

            for( Iterator i_ = orders_.iterator(); i_.hasNext(); )
            {
              // Messages are posted in list order with the system ticket.
              engineProxy_.postInternalMessage( UserTicket.getSystemTicket(), connName_, (ELTMessage) i_.next() );
            }
          }
          catch (Exception e)
          {
            // The first failure stops the remaining posts and writes the stack trace to the
            // command writer. The handler returns 0 in every case.
            UtilityFunctions.writeln(writer_, "Failed to post message: ");
            e.printStackTrace(new PrintWriter(writer_, true));
          }
        }
        else
        {
          UtilityFunctions.writeln(writer_, "Usage: postMessages <connectionName> <fileName>" );
        }
        return 0;
      }
    }, "Load and post messages from file.\nUsage: postMessages <connectionName> < file name>", new String[]{"p"});
  }

  /**
   * Builds a market order with fixed field values, using sender_ as ClOrdID and location_ as Text.
   */
  static public ELTFieldGroup createTestOrder(String sender_, String location_, String protocolVersion_)
  {
    ELTFieldGroup result_ = null;
    // With a protocol version, the constructor takes the message type and version. With null, a
    // plain group is built and MsgType is set as a field.
    if( protocolVersion_ != null)
    {
      result_ = new ELTFieldGroup(ELT.msgOrderSingle, protocolVersion_);
    }
    else
    {
      result_ = new ELTFieldGroup();
      result_.setFieldValue(ELT.fieldMsgType, ELT.msgOrderSingle);
    }

    result_.setFieldValue(ELT.fieldClOrdID, sender_);
    result_.setFieldValue(ELT.fieldSymbol, "MSFT");
    result_.setFieldValue(ELT.fieldSide, '1');
    result_.setFieldValue(ELT.fieldOrderQty, 400);
    result_.setFieldValue(ELT.fieldCurrency, "USD");
    result_.setFieldValue(ELT.fieldOrdType, ELT.ORDTYPE_MARKET);
    result_.setFieldValue(ELT.fieldTransactTime, "20010505-11:25:00.123");
    result_.setFieldValue(ELT.fieldHandlInst, ELT.HANDLINST_AUTOMATED_EXECUTION_ORDER_PRIVATE_NO_BROKER_INTERVENTION);
    result_.setFieldValue(ELT.fieldExecInst, "1");

    // A null location leaves Text unset.
    if( null != location_)
    {
      result_.setFieldValue(ELT.fieldText, location_);
    }
    return result_;
  }

  /**
   * Each of the four helpers below sets the message on its shared static visitor and then walks
   * the given connections with it. A later call replaces the message held by that visitor.
   */
  public static void sendMessageAsynchronously(ELTConnectionName[] connectionNames_, Object message_) throws Exception
  {
    AsyncMessageSender_.message_ = message_;
    AsyncMessageSender_.walkThroughConnections(connectionNames_);
  }

  public static void sendMessage(ELTConnectionName[] connectionNames_, final Object message_) throws Exception
  {
    SyncMessageSender_.message_ = message_;
    SyncMessageSender_.walkThroughConnections(connectionNames_);
  }

  public static void sendSimpleTestMessage(ELTConnectionName[] connectionNames_, final ELTMessage message_) throws Exception
  {
    SimpleTestMessageSender_.message_ = message_;
    SimpleTestMessageSender_.walkThroughConnections(connectionNames_);
  }

  public static void postMessage(ELTConnectionName[] connectionNames_, final ELTMessage message_) throws Exception
  {
    MessagePoster_.message_ = message_;
    MessagePoster_.walkThroughConnections(connectionNames_);
  }

  /**
   * Sends the held message synchronously on every visited connection. An exception on one
   * connection is printed, and the walk goes on to the next connection.
   */
  static public class SyncMessageSender extends ELTAbstractConnectionVisitor
  {
    public Object message_;
    public void visitConnection(ELTConnectionName connectionName_) throws ELTStopVisitingException
    {
      try
      {
        getProxy().sendMessage(getUserTicket(), connectionName_, message_);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  static final public SyncMessageSender SyncMessageSender_ = new SyncMessageSender();

  /**
   * Clears the four sender and target ID fields on the held message before each connection's send,
   * so every send starts with them empty.
   */
  static public class SimpleTestMessageSender extends ELTAbstractConnectionVisitor
  {
    public ELTMessage message_;
    public void visitConnection(ELTConnectionName connectionName_) throws ELTStopVisitingException
    {
      try
      {
        clearSenderTargetFields(message_);
        getProxy().sendMessage(getUserTicket(), connectionName_, message_);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  static final public SimpleTestMessageSender SimpleTestMessageSender_ = new SimpleTestMessageSender();



  /**
   * Works like SimpleTestMessageSender but hands the message to postInternalMessage instead of
   * sending it.
   */
  static public class MessagePoster extends ELTAbstractConnectionVisitor
  {
    public ELTMessage message_;
    public void visitConnection(ELTConnectionName connectionName_) throws ELTStopVisitingException
    {
      try
      {
        clearSenderTargetFields(message_);
        getProxy().postInternalMessage(getUserTicket(), connectionName_, message_);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  static final public MessagePoster MessagePoster_ = new MessagePoster();


  
  /**
   * Hands the held message to the proxy's asynchronous send for each connection, printing any
   * exception and continuing.
   */
  static public class AsyncMessageSender extends ELTAbstractConnectionVisitor
  {
    public Object message_;
    public void visitConnection(ELTConnectionName connectionName_)
    {
      try
      {
        getProxy().sendMessageAsynchronously(getUserTicket(), connectionName_, message_);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  static final public AsyncMessageSender AsyncMessageSender_ = new AsyncMessageSender();


  /**
   * Owns one WorkerThread per load, and records the start and stop times used by stopLoad's
   * report.
   */
  private static class Loader
  {
    private static class WorkerThread extends Thread
    {
      ELTConnectionName connectionName_;
      long msToSleep_;
      /**
       * Counts every message the thread tries to send, including both mark orders.
       */
      public int msgNumber_ = 0;
      long startedAt_;
      long stoppedAt_;
      /**
       * The worker polls this flag once per loop. stopLoad sets it to end the loop.
       */
      public boolean stopped_ = false;

      public WorkerThread(ELTConnectionName connectionName_, long msToSleep_)
      {
        super("Loader for connection: " + connectionName_.getName());
        this.connectionName_ = connectionName_;
        this.msToSleep_ = msToSleep_;
      }

      /**
       * Sends one mark order, then stub orders until stopped_ is set, then a closing mark order.
       * Each stub order's ClOrdID is set to the running count.
       */
      public void run()
      {
        ELTFieldGroup msTimeOrder_;
        ELTFieldGroup stubOrder_;

        ELTEngineProxy proxy_ = ELTSystem.getEngineProxy();

        msTimeOrder_ = createTestOrder("Mark", TIMESTAMP, ELTEngineUtil.getProtocolVersion(connectionName_));
        stubOrder_ = createTestOrder("", DO_NOT_TRACK, ELTEngineUtil.getProtocolVersion(connectionName_));
        try
        {
          String oldName_ = connectionName_.getName();
          {
            msgNumber_++;

            proxy_.sendMessage(UserTicket.getSystemTicket(), connectionName_, msTimeOrder_);
          }

          while(! stopped_)
          {
            msgNumber_++;

            // The thread name is rebuilt from the original name on every pass, to show progress
            // such as "... sending msg #42".
            setName(oldName_ + " sending msg #" + msgNumber_);

            stubOrder_.setFieldValue(ELT.fieldClOrdID, "" + msgNumber_);
            proxy_.sendMessage(UserTicket.getSystemTicket(), connectionName_, stubOrder_);

            // A zero sleep sends back to back.
            if( 0 != msToSleep_)
            {
              try
              {
                sleep(msToSleep_);
              }
              catch (InterruptedException e)
              {
                Thread.currentThread().interrupt();
              }
            }
          }

          {
            msgNumber_++;
            proxy_.sendMessage(UserTicket.getSystemTicket(), connectionName_, msTimeOrder_);
          }
        }
        catch (Throwable e)
        {
          // Any failure, including one from the closing send, is printed and ends the thread.
          e.printStackTrace();
        }
      }
    }

    WorkerThread worker_;

    /**
     * Starts the worker, then stamps its start time.
     */
    public void startLoad(ELTConnectionName connectionName_, long msToSleep_)
    {
      worker_ = new WorkerThread(connectionName_, msToSleep_);
      worker_.start();
      worker_.startedAt_ = System.currentTimeMillis();
    }

    /**
     * The stop time is taken before the join, so the closing mark order's send falls outside the
     * elapsed time.
     */
    public void stopLoad()
    {
      worker_.stopped_ = true;
      worker_.stoppedAt_ = System.currentTimeMillis();
      if( worker_.isAlive() )
      {
        try
        {
          worker_.join();
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
        }
      }
    }

    /**
     * Includes both marks. For example, 98 stub orders give 100.
     */
    public int getSentMessagesCount()
    {
      return worker_.msgNumber_;
    }

    public long getStartTime()
    {
      return worker_.startedAt_;
    }

    public long getStopTime()
    {
      return worker_.stoppedAt_;
    }
  }

  /**
   * Keyed by connection name and shared by beginLoad and stopLoad; stopLoad removes each entry
   * once its loader is stopped.
   */
  static final private HashMap<ELTConnectionName, Loader> loaders = new HashMap<ELTConnectionName, Loader>(10);

  static private final int[] senderTargetFieldIds = new int[]{ELT.fieldSenderCompID,
                                                              ELT.fieldSenderSubID,
                                                              ELT.fieldTargetCompID,
                                                              ELT.fieldTargetSubID};
  /**
   * Calls clear on the value object of each of the four sender and target fields.
   */
  static private void clearSenderTargetFields(ELTMessage message_) 
  {
    for( int id_ : senderTargetFieldIds )
    {
      message_.getFieldValue(id_).clear();
    }
  }

  /**
   * Times 30000 rounds of externalizing, reading back, FIX formatting and FIX parsing the same
   * order, printing each time and one encoded copy with its size.
   */
  static void compareSerializationAndFIXFormatting()
  {
    try
    {
      final int msgs_ = 30000;

      ELTMessage msTimeOrder_;

      msTimeOrder_ = ELTMessage.valueOf(createTestOrder("SimpleTestMessage", DO_NOT_TRACK, "FIX.4.1"));

      ByteArrayOutputStream byteArray_ = new ByteArrayOutputStream(1000);
      // The ObjectOutputStream constructor writes a stream header into byteArray_, and the first
      // reset in the loop discards it.
      ObjectOutputStream objectOut_ = new ObjectOutputStream( byteArray_ );

      long startedAt_ = System.currentTimeMillis();
      for( int i_ = 0; i_ < msgs_; ++i_ )
      {
        // Resetting each round keeps the buffer at one message, so only the write cost is
        // measured.
        byteArray_.reset();
        msTimeOrder_.writeExternal(objectOut_);
        objectOut_.flush();
      }
      long stoppedAt_ = System.currentTimeMillis();

      long elapsedTime_ = stoppedAt_ - startedAt_;

      // The rate uses integer division. For example, 30000 rounds in 150 ms print 200 times/ms.
      System.out.println("Externalization: " + msgs_ + " times took " + elapsedTime_ + " ms. = " + msgs_/elapsedTime_ + " times/ms.");

      byteArray_.reset();
      // A new stream after the reset writes a fresh header, so the captured bytes are a header and
      // one message, which the ObjectInputStream below can read.
      ObjectOutputStream new_objectOut = new ObjectOutputStream( byteArray_ );

      msTimeOrder_.writeExternal(new_objectOut);
      new_objectOut.flush();
      new_objectOut.close();
      byteArray_.close();

      byte[] externalizedMessage_ = byteArray_.toByteArray();
      System.out.println("Size of externalized data: " + externalizedMessage_.length + " (" + byteArray_.toString() + ")");

      ByteArrayInputStream in = new ByteArrayInputStream(externalizedMessage_);
      ObjectInputStream objIn_ = new ObjectInputStream( in );
      // The ObjectInputStream constructor has already consumed the header, so this mark sits at
      // the message start. A ByteArrayInputStream ignores the read limit, so every reset returns
      // there.
      in.mark(1);

      startedAt_ = System.currentTimeMillis();
      StringBuilder msgType_ = new StringBuilder();
      for( int i_ = 0; i_ < msgs_; ++i_ )
      {
        in.reset();
        msTimeOrder_.readExternal(objIn_, msgType_);
      }
      stoppedAt_ = System.currentTimeMillis();

      elapsedTime_ = stoppedAt_ - startedAt_;

      System.out.println("DE Externalization: " + msgs_ + " times took " + elapsedTime_ + " ms. = " + msgs_/elapsedTime_ + " times/ms.");

      ELTIndexedFixFormatter formatter_ = new ELTIndexedFixFormatter();
      startedAt_ = System.currentTimeMillis();
      for( int i_ = 0; i_ < msgs_; ++i_ )
      {
        byteArray_.reset();
        // The message's internal field content is cast to the indexed group the formatter takes.
        // Body length and checksum are generated, with millisecond time precision.
        formatter_.formatMessageWithBodyLengthAndCheckSumGeneration((com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFieldGroup)msTimeOrder_.getFields().getInternalContent(),
                SubSecondPrecision.MILLISECONDS );
        formatter_.writeMessage(byteArray_);
        byteArray_.flush();
      }
      stoppedAt_ = System.currentTimeMillis();
      elapsedTime_ = stoppedAt_ - startedAt_;
      System.out.println("FIXternalization: " + msgs_ + " times took " + elapsedTime_ + " ms. = " + msgs_/elapsedTime_ + " times/ms.");

      byteArray_.reset();
      // Writes the last formatted message once more into an empty buffer, so its size and text can
      // be printed.
      formatter_.writeMessage(byteArray_);
      byteArray_.flush();

      externalizedMessage_ = byteArray_.toByteArray();
      System.out.println("Size of FIXxternalized data: " + externalizedMessage_.length + " (" + byteArray_.toString() + ")");

      ELTIndexedFixParser parser_ = new ELTIndexedFixParser(ELTFieldGroupContentIndexed.createCachingFactory());
      in = new ByteArrayInputStream(externalizedMessage_);
      startedAt_ = System.currentTimeMillis();
      for( int i_ = 0; i_ < msgs_; ++i_ )
      {
        in.reset();
        parser_.parse(in);
      }
      stoppedAt_ = System.currentTimeMillis();
      elapsedTime_ = stoppedAt_ - startedAt_;
      System.out.println("DE FIXternalization: " + msgs_ + " times took " + elapsedTime_ + " ms. = " + msgs_/elapsedTime_ + " times/ms.");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Runs the same four measurements on an order with four extra numerically identified fields,
   * recording each round's nanosecond duration in per-operation statistics records and printing
   * their reports.
   */
  static void compareSerializationAndFIXFormattingWithNonMetaDataFields()
  {
    final int msgs_ = 30000;

    String connectionName_ = ""; 
    
    connectionName_ = "someConnectionName";

    try
    {
      ELTMessage msTimeOrder_;

      msTimeOrder_ = ELTMessage.valueOf(createTestOrder("SimpleTestMessage", DO_NOT_TRACK, "FIX.4.1"));
      msTimeOrder_.setFieldValue(16576, connectionName_);
      msTimeOrder_.setFieldValue(16580, 111111);
      msTimeOrder_.setFieldValue(16589, 222222);
      
      // Built from the two fields above. With these values it becomes "someConnectionName_111111".
      msTimeOrder_.setFieldValue(16581, 
                                 msTimeOrder_.getFieldValue(16576).stringValue() + "_" + 
                                 msTimeOrder_.getFieldValue(16580).intValue());
      
      
      ExecStatsRecordNanos serializationNanos_ =  ExecStatsRecord.createNanosRecord("serialization");
      
      ByteArrayOutputStream byteArray_ = new ByteArrayOutputStream(1000);
      ObjectOutputStream objectOut_ = new ObjectOutputStream( byteArray_ );
      
      
      // One write before the loop captures the header and one message for the read-back phase. The
      // buffer is reset each round inside the loop.
      msTimeOrder_.writeExternal(objectOut_);
      objectOut_.flush();
      
      byte[] externalizedMessage_ = byteArray_.toByteArray();

      for( int i_ = 0; i_ < msgs_; ++i_ )
      {
        byteArray_.reset();

        // Each round is timed individually between two timestamps from the same record, and
        // processMeasurement takes the difference.
        long ts_ = serializationNanos_.makeTimeStamp();
        msTimeOrder_.writeExternal(objectOut_);
        long timeTaken_ = serializationNanos_.makeTimeStamp() - ts_;
        
        serializationNanos_.processMeasurement(timeTaken_);
      }
      objectOut_.close();
      
      
      byteArray_.close();

      
      System.out.println("Size of externalized data: " + externalizedMessage_.length + " (" + byteArray_.toString() + ")");
      System.out.println(serializationNanos_.reportState("", true));

      
      ExecStatsRecordNanos deserializationNanos_ =  ExecStatsRecord.createNanosRecord("de-serialization");
      
      ByteArrayInputStream in = new ByteArrayInputStream(externalizedMessage_);
      ObjectInputStream objIn_ = new ObjectInputStream( in );
      // The mark lands after the header that the ObjectInputStream constructor read, so each reset
      // replays only the message.
      in.mark(1);

      StringBuilder msgType_ = new StringBuilder();
      for( int i_ = 0; i_ < msgs_; ++i_ )
      {
        in.reset();

        long ts_ = deserializationNanos_.makeTimeStamp();
        msTimeOrder_.readExternal(objIn_, msgType_);
        long timeTaken_ = deserializationNanos_.makeTimeStamp() - ts_;
        
        deserializationNanos_.processMeasurement(timeTaken_);
      }
      System.out.println(deserializationNanos_.reportState("", true));

      
      ExecStatsRecordNanos fixFormattingNanos_ =  ExecStatsRecord.createNanosRecord("FIX formatting");
      ELTIndexedFixFormatter formatter_ = new ELTIndexedFixFormatter();

      AccessibleByteArrayOutputStream baOut_ = new AccessibleByteArrayOutputStream(1000);
      
      Calendar cal_ = Calendar.getInstance();
      
      for( int i_ = 0; i_ < msgs_; ++i_ )
      {
        // Only the formatting and the non-metadata write are inside the timed span. The reset
        // happens before the first timestamp.
        baOut_.reset();
        long ts_ = fixFormattingNanos_.makeTimeStamp();
        formatter_.formatMessageWithBodyLengthAndCheckSumGeneration((com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFieldGroup)msTimeOrder_.getFields().getInternalContent(),
                                                                    SubSecondPrecision.MILLISECONDS );
        formatter_.writeMessage(baOut_);
        
        // write non-MetaData fields.
        
        ((ELTFieldGroupContentIndexed)msTimeOrder_.getFields().getInternalContent()).writeNonMetadataFields(baOut_, cal_, false);
        
        long timeTaken_ = fixFormattingNanos_.makeTimeStamp() - ts_;
        
        fixFormattingNanos_.processMeasurement(timeTaken_);

        baOut_.flush();
      }
      baOut_.flush();
      
      // The buffer is reset every round, so this holds the last round's formatted message followed
      // by its non-metadata fields. That combined output is what the parsing phase reads.
      externalizedMessage_ = baOut_.toByteArray();
      System.out.println("Size of FIXxternalized data: " + externalizedMessage_.length + " (" + baOut_.toString() + ")");
      baOut_.close();

      System.out.println(fixFormattingNanos_.reportState("", true));



      ExecStatsRecordNanos fixParsingNanos_ =  ExecStatsRecord.createNanosRecord("FIX parsing");
      ELTIndexedFixParser parser_ = new ELTIndexedFixParser(ELTFieldGroupContentIndexed.createCachingFactory());
      in = new ByteArrayInputStream(externalizedMessage_);
      // Each round rewinds to position 0 and parses that whole output again.
      for( int i_ = 0; i_ < msgs_; ++i_ )
      {
        in.reset();

        long ts_ = fixParsingNanos_.makeTimeStamp();
        parser_.parse(in);
        long timeTaken_ = fixParsingNanos_.makeTimeStamp() - ts_;
        
        fixParsingNanos_.processMeasurement(timeTaken_);
        
      }
      System.out.println(fixParsingNanos_.reportState("", true));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
