/*
 * Runs a command-line exercise of RPTFastClient: main builds the client from XML configuration,
 * opens it, logs the client's state, issues a fixed sequence of subscriptions and state requests,
 * then logs the state again. Each helper follows the same steps: it creates a TestRecordListener
 * labelled from the shared requestCounter, logs whether the manager/report pair is present, issues
 * the request with the fixed credentials and returns the listener. Record callbacks go to
 * TestRecordListener, and request and connection events go to TestReplyListener; all of it is
 * written to the global log facility. An exception after the configuration is loaded stops the
 * rest of the sequence and is logged.
 */
package com.zalrizo.report.fast;

import com.zalrizo.protocol.IConnectorListener;
import com.zalrizo.protocol.ITimeInterval;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public class RPTFastTestClient
{

   /**
    * User name here and password below, both sent with every subscription and state request the
    * helpers issue.
    */
   @SuppressWarnings("unused")
   private static final String SYSTEM_USER = "system";
   @SuppressWarnings("unused")
   private static final String SYSTEM_PASSWORD = "system";

   @SuppressWarnings("unused")
   private static final String XML_HEADER = "<?xml version=\"1.0\"?>\n";

   /**
    * Report manager identifier shared by every helper; joined with a report name it gives adapter
    * names such as "Portfolio report manager:Open Orders" for the presence log lines.
    */
   private static final String PORTFOLIO_REPORT_MANAGER = "Portfolio report manager";

   /**
    * Field-set configuration name passed with every tree-report request, whether Single Order,
    * Open Orders or Portfolio Orders.
    */
   private static final String SINGLE_ORDER_TREE_FIELDS = "Single Order hierarchical report fields";
   /**
    * Field-set configuration name used for the table-report subscription to Market Targets.
    */
   @SuppressWarnings("unused")
   private static final String PORTFOLIO_TABLE_FIELDS = "Portfolio table report fields";

   /**
    * Report identifiers under PORTFOLIO_REPORT_MANAGER; they also appear in the listener labels.
    */
   private static final String SINGLE_ORDER_SYSTEM_REPORT = "Single Order System Report";
   private static final String MARKET_TARGETS_REPORT = "Market Targets";
   private static final String OPEN_ORDERS_REPORT = "Open Orders";

   /**
    * Key field passed to every tree-report request and appended to tree-report labels after an
    * underscore.
    */
   private static final String ORD_TRN_ID_FIELD = "OrdTrnId";

   @SuppressWarnings("unused")
   private static final String ORD_RQST_ID_FIELD = "OrdRqstId";

   @SuppressWarnings("unused")
   private static final String[] OPEN_ORDERS_KEY_FIELDS =
         {"IsPurged", ORD_TRN_ID_FIELD};

   /**
    * Tree report used by subscribePortfolioOrders, keyed by the same OrdTrnId field as the other
    * tree reports.
    */
   private static final String PORTFOLIO_ORDERS_REPORT = "Portfolio Orders";
   @SuppressWarnings("unused")
   private static final String PORTFOLIO_ALIAS_FIELD = "PortfolioAlias";
   private static final String PORTFOLIO_ORD_TRN_ID_FIELD = "OrdTrnId";
   @SuppressWarnings("unused")
   private static final String PORTFOLIO_ORD_RQST_ID_FIELD = "OrdRqstId";
   @SuppressWarnings("unused")
   private static final String[] PORTFOLIO_KEY_FIELDS =
         {"IsPurged", PORTFOLIO_ORD_TRN_ID_FIELD};

   @SuppressWarnings("unused")
   private static final String MARKET_PORTFOLIO_SUMMARY_REPORT =
         "Market Portfolio Summary";

   @SuppressWarnings("unused")
   private static final String MARKET_TARGETS_LABEL = "Market Targets";

   @SuppressWarnings({"unused", "resource", "boxing"})
   public static void main(String[] args)
   {
      // The configuration comes from the fastClientConfig system property (set with
      // -DfastClientConfig=...). This line is outside the try, so an exception here is not caught
      // below and ends main directly.
      XMLData xmlData = new XMLData( System.getProperty("fastClientConfig") );

      try
      {
         StringBuilder sb = new StringBuilder();
         // TestReplyListener receives the session's request acknowledgements, completions,
         // failures and connect/disconnect events.
         RPTFastClient client = new RPTFastClient(xmlData, new TestReplyListener());

         // The connector listener passed to open only logs reconnect start and pause, both at
         // error level, together with the delay between failed attempts.
         client.open(new IConnectorListener()
         {

            @Override
            public void onReconnectingStarted(ITimeInterval failedAttemptDelay)
            {
               GlobalSystem.getLogFacility().error().write("!!!! RPTFastClient started reconnecting " + failedAttemptDelay);
            }

            @Override
            public void onReconnectingPaused(ITimeInterval failedAttemptDelay)
            {
               GlobalSystem.getLogFacility().error().write("!!!! RPTFastClient paused reconnecting " + failedAttemptDelay);
            }

         });

         // The leading newline makes the multi-line state dump start on its own log line.
         sb.append("\n");
         client.getFastClient().reportState(sb, "", true);
         GlobalSystem.getLogFacility().info().write(sb);

         // Probes a manager/report pair that is logged as "BogusMgr:BogusRpt"; the result only
         // changes the log text.
         String rptName = RPTFastUtils.createReportAdapterName("BogusMgr", "BogusRpt");
         boolean isRptPresent = client.isReportPresent("BogusMgr", "BogusRpt");
         GlobalSystem.getLogFacility().info().write("Rpt " + rptName + (isRptPresent ? " is present" : " is NOT present"));

         // Labels are numbered in call order: this full subscription is "1 FULL Single Order
         // System Report_OrdTrnId", the next two are 2 PARTIAL and 3 PARTIAL, the state request is
         // 4 FULL and the Market Targets subscription is "5 FULL Market Targets".
         subscribeSingleOrderSystemReport(client);
         // Same report again, limited to five fields; each call creates its own listener, so
         // records for the three subscriptions are logged under separate labels.
         subscribeSingleOrderSystemReport(client, new String[] { "OrdQty"
                                                               , "FillQty"
                                                               , "FillVal"
                                                               , "Leaves"
                                                               , "NetFillVal" });

         // A third subscription that keeps OrdQty, FillQty and FillVal from the previous one but
         // swaps in OpenOrdVal and NetLeaves.
         subscribeSingleOrderSystemReport(client, new String[] { "OrdQty"
               , "FillQty"
               , "FillVal"
               , "OpenOrdVal"
               , "NetLeaves" });

         // One-shot state request for the report already subscribed above, with no field filter.
         requestSingleOrderSystemReportState(client);

         /* This will subscribe to Market Targets report */
         subscribeMarketTargets(client);

         // Clears the first dump so the builder holds only the state taken after all requests were
         // issued.
         sb.setLength(0);
         sb.append("\n");
         client.getFastClient().reportState(sb, "", true);
         GlobalSystem.getLogFacility().info().write(sb);
      }
      catch (final Exception e)
      {
         // Logs the exception and returns, so requests after the one that failed are never issued.
         GlobalSystem.getLogFacility().error().write(e);
      }
   }

   /**
    * Shared label counter; incrementAndGet makes the first label 1. These numbers count helper
    * calls and are separate from the request ids the client returns, which are logged on their
    * own. Static initialisation runs before main, so the counter is ready on the first helper
    * call.
    */
   @SuppressWarnings("boxing")
   private static final AtomicLong requestCounter = new AtomicLong();

   /**
    * Passes a null filter, which the label reports as FULL and which is forwarded to the client
    * unchanged.
    */
   private static TestRecordListener subscribeOpenOrders(RPTFastClient client)
         throws FastException, IOException, RPTException
   {
      return subscribeOpenOrders(client, null);
   }

   /**
    * The label says PARTIAL only when filterFields is non-null and non-empty; an empty array is
    * labelled FULL but is still passed to the client as an empty array.
    */
   @SuppressWarnings("boxing")
   private static TestRecordListener subscribeOpenOrders(RPTFastClient client,
          String[] filterFields)
         throws FastException, IOException, RPTException
   {
      /* Subscribe to Open Orders report */
      TestRecordListener openOrdersListener =
         new TestRecordListener(
            requestCounter.incrementAndGet() + (null != filterFields && 0 < filterFields.length ? " PARTIAL " : " FULL ") +
               OPEN_ORDERS_REPORT + "_" + ORD_TRN_ID_FIELD);

      // The presence check is only logged; the subscription below is sent whether or not the
      // report is present.
      String rptName =
         RPTFastUtils.createReportAdapterName(PORTFOLIO_REPORT_MANAGER, OPEN_ORDERS_REPORT);
      boolean isRptPresent = client.isReportPresent(PORTFOLIO_REPORT_MANAGER, OPEN_ORDERS_REPORT);
      GlobalSystem.getLogFacility().info().write("Rpt " + rptName + (isRptPresent ? " is present" : " is NOT present"));

      // Tree subscription keyed by OrdTrnId with the shared tree field set. The return value is
      // the client's request id, which is logged next and is distinct from the label number.
      long rqstId =
         client.subscribeForTreeReportData(
             PORTFOLIO_REPORT_MANAGER, OPEN_ORDERS_REPORT,

             ORD_TRN_ID_FIELD,
             null,

             SINGLE_ORDER_TREE_FIELDS,
             filterFields,
             openOrdersListener,
             SYSTEM_USER, SYSTEM_PASSWORD);

      GlobalSystem.getLogFacility().info().write("Issued subscribe request " + rqstId);
      return openOrdersListener;
   }

   private static TestRecordListener requestOpenOrdersState(RPTFastClient client)
         throws FastException, IOException, RPTException
   {
      return requestOpenOrdersState(client, null);
   }

   /**
    * Same steps as subscribeOpenOrders, except that requestTreeReportState asks for the report's
    * current state instead of opening a subscription.
    */
   @SuppressWarnings("boxing")
   private static TestRecordListener requestOpenOrdersState(RPTFastClient client,
          String[] filterFields)
         throws FastException, IOException, RPTException
   {
      /* Request Open Orders report state */
      TestRecordListener openOrdersListener =
         new TestRecordListener(
            requestCounter.incrementAndGet() + (null != filterFields && 0 < filterFields.length ? " PARTIAL " : " FULL ") +
               OPEN_ORDERS_REPORT + "_" + ORD_TRN_ID_FIELD);

      String rptName =
         RPTFastUtils.createReportAdapterName(PORTFOLIO_REPORT_MANAGER, OPEN_ORDERS_REPORT);
      boolean isRptPresent = client.isReportPresent(PORTFOLIO_REPORT_MANAGER, OPEN_ORDERS_REPORT);
      GlobalSystem.getLogFacility().info().write("Rpt " + rptName + (isRptPresent ? " is present" : " is NOT present"));

      // The arguments match the Open Orders subscription, so a state request and a subscription
      // differ only in the client method called.
      long rqstId =
         client.requestTreeReportState(
             PORTFOLIO_REPORT_MANAGER, OPEN_ORDERS_REPORT,

             ORD_TRN_ID_FIELD,
             null,

             SINGLE_ORDER_TREE_FIELDS,
             filterFields,
             openOrdersListener,
             SYSTEM_USER, SYSTEM_PASSWORD);

      GlobalSystem.getLogFacility().info().write("Issued state request " + rqstId);
      return openOrdersListener;
   }

   /**
    * Null-filter form, which main uses for the first, full subscription.
    */
   private static TestRecordListener subscribeSingleOrderSystemReport(RPTFastClient client)
         throws FastException, IOException, RPTException
   {
      return subscribeSingleOrderSystemReport(client, null);
   }

   /**
    * Same shape as the Open Orders helpers, applied to the Single Order System report; main calls
    * it three times, each with a new listener and label.
    */
   @SuppressWarnings("boxing")
   private static TestRecordListener subscribeSingleOrderSystemReport(RPTFastClient client,
          String[] filterFields)
         throws FastException, IOException, RPTException
   {
      /* Subscribe to Single Order System report */
      TestRecordListener singleOrderListener =
         new TestRecordListener(
            requestCounter.incrementAndGet() +
               (null != filterFields && 0 < filterFields.length ? " PARTIAL " : " FULL ") +
               SINGLE_ORDER_SYSTEM_REPORT + "_" + ORD_TRN_ID_FIELD);

      String rptName =
         RPTFastUtils.createReportAdapterName(PORTFOLIO_REPORT_MANAGER, SINGLE_ORDER_SYSTEM_REPORT);
      boolean isRptPresent = client.isReportPresent(PORTFOLIO_REPORT_MANAGER, SINGLE_ORDER_SYSTEM_REPORT);
      GlobalSystem.getLogFacility().info().write("Rpt " + rptName + (isRptPresent ? " is present" : " is NOT present"));

      // Keyed by OrdTrnId and using SINGLE_ORDER_TREE_FIELDS, like every tree-report request here.
      long rqstId =
         client.subscribeForTreeReportData(
            PORTFOLIO_REPORT_MANAGER, SINGLE_ORDER_SYSTEM_REPORT,

            ORD_TRN_ID_FIELD,
            null,

            SINGLE_ORDER_TREE_FIELDS,
            filterFields,
            singleOrderListener,
            SYSTEM_USER, SYSTEM_PASSWORD);

      GlobalSystem.getLogFacility().info().write("Issued subscribe request " + rqstId);
      return singleOrderListener;
   }

   /**
    * Null-filter form that main calls once, after the three subscriptions.
    */
   private static TestRecordListener requestSingleOrderSystemReportState(RPTFastClient client)
         throws FastException, IOException, RPTException
   {
      return requestSingleOrderSystemReportState(client, null);
   }

   /**
    * State-request counterpart of subscribeSingleOrderSystemReport; with a null filter, the label
    * reads for example "4 FULL Single Order System Report_OrdTrnId".
    */
   @SuppressWarnings("boxing")
   private static TestRecordListener requestSingleOrderSystemReportState(RPTFastClient client,
          String[] filterFields)
         throws FastException, IOException, RPTException
   {
      /* Request Single Order System report state */
      TestRecordListener singleOrderListener =
         new TestRecordListener(
            requestCounter.incrementAndGet() +
               (null != filterFields && 0 < filterFields.length ? " PARTIAL " : " FULL ") +
               SINGLE_ORDER_SYSTEM_REPORT + "_" + ORD_TRN_ID_FIELD);

      String rptName =
         RPTFastUtils.createReportAdapterName(PORTFOLIO_REPORT_MANAGER, SINGLE_ORDER_SYSTEM_REPORT);
      boolean isRptPresent = client.isReportPresent(PORTFOLIO_REPORT_MANAGER, SINGLE_ORDER_SYSTEM_REPORT);
      GlobalSystem.getLogFacility().info().write("Rpt " + rptName + (isRptPresent ? " is present" : " is NOT present"));

      long rqstId =
         client.requestTreeReportState(
            PORTFOLIO_REPORT_MANAGER, SINGLE_ORDER_SYSTEM_REPORT,

            ORD_TRN_ID_FIELD,
            null,

            SINGLE_ORDER_TREE_FIELDS,
            filterFields,
            singleOrderListener,
            SYSTEM_USER, SYSTEM_PASSWORD);

      GlobalSystem.getLogFacility().info().write("Issued state request " + rqstId);
      return singleOrderListener;
   }

   /**
    * Null-filter form for the Portfolio Orders report.
    */
   private static TestRecordListener subscribePortfolioOrders(RPTFastClient client)
         throws FastException, IOException, RPTException
   {
      return subscribePortfolioOrders(client, null);
   }

   /**
    * Subscribes to Portfolio Orders through the same manager, key field and tree field set as the
    * other tree helpers.
    */
   @SuppressWarnings("boxing")
   private static TestRecordListener subscribePortfolioOrders(RPTFastClient client,
         String[] filterFields)
         throws FastException, IOException, RPTException
   {
      /* Subscribe to Portfolio Orders report */
      TestRecordListener portfolioOrdersListener =
         new TestRecordListener(
            requestCounter.incrementAndGet() +
               (null != filterFields && 0 < filterFields.length ? " PARTIAL " : " FULL ") +
               PORTFOLIO_ORDERS_REPORT + "_" + ORD_TRN_ID_FIELD);

      String rptName =
         RPTFastUtils.createReportAdapterName(PORTFOLIO_REPORT_MANAGER, PORTFOLIO_ORDERS_REPORT);
      boolean isRptPresent = client.isReportPresent(PORTFOLIO_REPORT_MANAGER, PORTFOLIO_ORDERS_REPORT);
      GlobalSystem.getLogFacility().info().write("Rpt " + rptName + (isRptPresent ? " is present" : " is NOT present"));

      long rqstId =
         client.subscribeForTreeReportData(
            PORTFOLIO_REPORT_MANAGER, PORTFOLIO_ORDERS_REPORT,
            ORD_TRN_ID_FIELD,

            null,

            SINGLE_ORDER_TREE_FIELDS,
            filterFields,
            portfolioOrdersListener,
            SYSTEM_USER, SYSTEM_PASSWORD);

      GlobalSystem.getLogFacility().info().write("Issued subscribe request " + rqstId);
      return portfolioOrdersListener;
   }

   /**
    * Null-filter form that main calls last.
    */
   private static TestRecordListener subscribeMarketTargets(RPTFastClient client)
         throws FastException, IOException, RPTException
   {
      return subscribeMarketTargets(client, null);
   }

   /**
    * Table-report subscription: unlike the tree helpers, it passes no key field, uses
    * PORTFOLIO_TABLE_FIELDS, and its label has no _OrdTrnId suffix.
    */
   @SuppressWarnings("boxing")
   private static TestRecordListener subscribeMarketTargets(RPTFastClient client,
         String[] filterFields)
         throws FastException, IOException, RPTException
   {
      /* Subscribe to Market Targets report */
      TestRecordListener marketTargetsListener =
         new TestRecordListener(
            requestCounter.incrementAndGet() +
               (null != filterFields && 0 < filterFields.length ? " PARTIAL " : " FULL ") +
               MARKET_TARGETS_REPORT);

      String rptName =
         RPTFastUtils.createReportAdapterName(PORTFOLIO_REPORT_MANAGER, MARKET_TARGETS_REPORT);
      boolean isRptPresent = client.isReportPresent(PORTFOLIO_REPORT_MANAGER, MARKET_TARGETS_REPORT);
      GlobalSystem.getLogFacility().info().write("Rpt " + rptName + (isRptPresent ? " is present" : " is NOT present"));

      // The table call takes no key-field argument, so it has one argument fewer than the tree
      // calls.
      long rqstId =
         client.subscribeForTableReportData(
            PORTFOLIO_REPORT_MANAGER, MARKET_TARGETS_REPORT,

            null,

            PORTFOLIO_TABLE_FIELDS,
            filterFields,
            marketTargetsListener,

            SYSTEM_USER, SYSTEM_PASSWORD);
      GlobalSystem.getLogFacility().info().write("Issued subscribe request " + rqstId);

      return marketTargetsListener;
   }

   /**
    * Logs every record callback prefixed with its label, so output from several subscriptions
    * sharing one log can be told apart. State records, records and updates go to info, and
    * filtered-out records and flushes go to debug.
    */
   private static class TestRecordListener implements IRPTFastRecordListener
   {

      final private String label;

      private TestRecordListener(String label)
      {
         this.label = label;
      }

      /**
       * Logs the request id delivered with each state record alongside the formatted record.
       */
      @Override
      public void processStateRecord(IRPTRecord record, long requestId)
      {
         GlobalSystem.getLogFacility().info().write(label + ", rqstId=" + requestId + ", --> "
               + RPTFastUtils.recordToString(record));
      }

      @Override
      public void processRecord(IRPTRecord record, int action)
      {
         GlobalSystem.getLogFacility().info().write(label + ", action=" + action + ", --> "
               + RPTFastUtils.recordToString(record));
      }

      /**
       * Formats only the changed fields, through RPTFastUtils.recordUpdateToString.
       */
      @Override
      public void processRecordUpdate(IRPTRecordUpdate recordUpdate)
      {
         GlobalSystem.getLogFacility().info().write(
               label + " --> "+ RPTFastUtils.recordUpdateToString(recordUpdate));
      }

      @Override
      public void onRecordFilteredOut(IRPTRecord record)
      {
         GlobalSystem.getLogFacility().debug().write(
               label + ", FILTERED OUT, --> "+ RPTFastUtils.recordToString(record));
      }

      @Override
      public void onReportFlushed(boolean clearDataFromAllSources)
      {
         GlobalSystem.getLogFacility().debug().write(
               label + ", flushed, "+ "clearDataFromAllSources=" + clearDataFromAllSources);
      }

   }

   /**
    * Overrides the adapter's request-lifecycle and connection callbacks, and also implements
    * IConnectorListener with the same reconnect logging as the anonymous listener in main.
    * Failures, disconnects and reconnects are logged at error level and connects at warning, so
    * they stand out among the info-level record lines.
    */
   @SuppressWarnings("unused")
   private static class TestReplyListener extends RPTFastSessionListenerAdapter
      implements IConnectorListener
   {

      @Override
      public void onRequestReceived(long requestId)
      {
         GlobalSystem.getLogFacility().info().write("Request " + requestId + " received.");
      }

      @Override
      public void onRequestFailed(long requestId, String message)
      {
         GlobalSystem.getLogFacility().error().write("Request " + requestId + " FAILED to complete: " + message);
      }

      @Override
      public void onRequestCompleted(long requestId)
      {
         GlobalSystem.getLogFacility().info().write("Request " + requestId + " completed successfully.");
      }

      @Override
      public void onClientConnected()
      {
         GlobalSystem.getLogFacility().warning().write("!!!! client is connected.");
      }

      @Override
      public void onClientDisconnected()
      {
         GlobalSystem.getLogFacility().error().write("!!!! client is disconnected.");
      }

      @Override
      public void onReconnectingStarted(ITimeInterval failedAttemptDelay)
      {
         GlobalSystem.getLogFacility().error().write("!!!! RPTFastClient started reconnecting " + failedAttemptDelay);
      }

      @Override
      public void onReconnectingPaused(ITimeInterval failedAttemptDelay)
      {
         GlobalSystem.getLogFacility().error().write("!!!! RPTFastClient paused reconnecting " + failedAttemptDelay);
      }

   }
}
