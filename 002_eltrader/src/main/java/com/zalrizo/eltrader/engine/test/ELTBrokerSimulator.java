/*
 * Simulates a broker for order messages that arrive on engine connections. onEvent screens each
 * application message by the instruction in its Text field. It then hands orders, replaces,
 * cancels and status requests to an order processor, which answers with execution reports, cancel
 * rejects or reject messages on the connection the request came from. Each order becomes a Trade,
 * with one Leg per multileg component, and its fill plan is parsed from the instruction; the
 * processor keeps open trades by ClOrdID and fills them on timer ticks posted to its event queue.
 * Direct calls and queued ticks run under the same processor monitor, and initialize must run
 * before onEvent because it creates that processor.
 */
package com.zalrizo.eltrader.engine.test;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionMode;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.esevent.ELTAppMessageEvent;
import com.zalrizo.eltrader.engine.fix.FIX;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMiscMessage;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.EmptyIterator;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.map.ObjectToDoubleHashMap;
import com.zalrizo.util.map.ObjectToObjectHashMap;
import com.zalrizo.util.value.datetime.SubSecondPrecision;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ELTBrokerSimulator implements IELTBrokerSimulator {
	/**
	 * Largest price move made by randomizeFillPrice, as a share of the price: with 0.001 a price
	 * of 50 moves by less than 0.05.
	 */
	public static final double PRICE_OFFSET_PCT = 0.001;
	/**
	 * Turned on by setting the system property ELTBrokerSimulator.DEBUG to true;
	 * Boolean.getBoolean reads it once when the class loads, and every debug trace in this class
	 * checks it.
	 */
	public static final boolean DEBUG = Boolean.getBoolean(ELTBrokerSimulator.class.getSimpleName() + ".DEBUG");
	
	// marker event posted to the order processor queues on timer ticks
	private final static ELTAppMessage timerTickMessage = new ELTMiscMessage();

	/**
	 * Tags copied from the request into every report by fillFieldsFromGroup; a tag that is missing
	 * or null in the request is removed from the report instead, so a reused report never keeps a
	 * value from an earlier order.
	 */
	protected static final int[] FIELDS_TO_COPY_FROM_REQUEST = { 55, 54, 16501, 167, 541, 200, 205, 202, 201, 231, 206, 59, 63, 126, 432, 44, 211, 99, 38, 40, 15, 1, 76 };
	/**
	 * Tags restored from the original order in createOrderClose when the close answers a plain
	 * cancel request, because fillFieldsFromGroup has already removed them if the cancel request
	 * did not carry them.
	 */
	protected static final int[] FIELDS_TO_COPY_FROM_ORIGINAL_REQUEST = { 44, 211, 15 };
	
	/**
	 * Configuration attribute names read by initialize, each followed by its default where one is
	 * declared; the per-minute fill limit defaults to 0, which leaves pacing off.
	 */
	public static final String CFG_INSTRUCTION_FILL_INTERVAL = "instructionFillIntervalMillis";
	public static final long DFLT_INSTRUCTION_FILL_INTERVAL = 1000;
	public static final String CFG_REUSE_MESSAGES = "reuseMessages";
	public static final String CFG_INSTRUCTION_FILL_LIMIT_PER_MIN = "instructionFillLimitPerMin";
	public static final String CFG_RANDOMIZE_FILL_PRICE = "randomizeFillPrice";
	/**
	 * Read in seconds and multiplied by 1000 in initialize, so the default of 180 gives 180000 ms.
	 */
	public static final String CFG_WAIT_FOR_MODIFICATION_OF_FILLED_ORDER_TIME = "orderReopenTimeoutInSeconds";
	public static final int DFLT_WAIT_FOR_MODIFICATION_OF_FILLED_ORDER_TIME = 180;
	/**
	 * Must name one MultiLegReportingType constant exactly, because initialize passes it to
	 * Enum.valueOf, which throws for any other text.
	 */
	public static final String CFG_MULTILEG_REPORTING_TYPE = "multiLegReportingType";
	public static final String DFLT_MULTILEG_REPORTING_TYPE = MultiLegReportingType.DoubleFills.name();

	/**
	 * Sends a message on the given connection through the engine proxy. Any exception is logged
	 * and swallowed, so callers never learn that a send failed and go on to update their trade
	 * state.
	 */
	protected static void sendMessage(ELTConnectionName connectionName, ELTFieldGroup fields) {
		try {
			// for loopback use echo mode
			if (!fields.isFieldSet(16575)) {
				// The field is set only when the caller left it unset, so an explicit value
				// already in the message is never overwritten.
				if (ELTEngineUtil.getConnectionMode(connectionName) == ELTConnectionMode.LOOPBACK) {
					fields.setFieldValue(16575, true);
				}
			}
			ELTSystem.getEngineProxy().sendMessage(GlobalSystem.getUserTicket(), connectionName, fields);
		} catch (Exception e) {
			ELTSystem.getLogFacility().error().write(e);
		}
	}
	
	/**
	 * GMT timestamp format used only for the console output of TIMESTAMP runs.
	 */
	private SimpleDateFormat timeFormat;
	
	/**
	 * When true, the report builders refill the buffer they are given instead of allocating a new
	 * group; taken from the reuseMessages attribute.
	 */
	private boolean reuseMessages_ = true;
	
	/**
	 * Static, so shared by every simulator instance in the JVM: the number of TIMESTAMP runs
	 * currently open on any connection, used to tell when the last open run closes and the total
	 * can be printed.
	 */
	private static long activeTimestampRuns = 0;
	//write the total information if we get messages from more than one connection
	private static long totalReceivedMessages = 0;
	
	/**
	 * Start of the earliest run and end of the latest run while runs overlap; the span between
	 * them is used for the total speed.
	 */
	private static long firstTimestampRunTime = 0;
	private static long lastTimestampRunTime = 0;
	
	/**
	 * Per-instance run state: each TIMESTAMP message flips timestampRunActive, and the start, end
	 * and count belong to this instance's connection only.
	 */
	private boolean timestampRunActive = false;
	private long runStartTime = 0;
	private long runEndTime = 0;
	private long runMessageCount = 0;
	
	/**
	 * Target time between two fills of one trade, and the shortest gap calculateNextTradeFillTime
	 * allows.
	 */
	protected long instructionFillIntervalMillis_ = 1000;
	/**
	 * Fills per minute shared by all trades that still have fills to make; 0 turns pacing off.
	 * When it is positive, the processor stretches the per-trade interval as more trades wait.
	 */
	protected double instructionFillLimitPerMin_=0.0;
	protected boolean randomizeFillPrice_ = true;
	
	// how long a filled order is kept after its last fill so that it can still be modified
	private long orderReopenTimeoutMillis = DFLT_WAIT_FOR_MODIFICATION_OF_FILLED_ORDER_TIME * 1000;
	
	/**
	 * Created once by initialize through createOrderProcessor; subclasses override that factory to
	 * supply their own processor.
	 */
	private IOrderProcessor orderProcessor;

	/**
	 * Invented prices per instrument id, shared by every processor of this simulator and guarded
	 * by synchronizing on the map itself.
	 */
	private ObjectToDoubleHashMap<String> lastPrices;
	/**
	 * Daemon timer, so it does not keep the JVM alive; it runs the periodic tick task of each
	 * processor that has one.
	 */
	private Timer timer;

	//reporting type for multileg orders
	//DoubleFills means that both MultiLegReportingType.NoLegs and MultiLegReportingType.FillsPerLeg will be included in the output
	public enum MultiLegReportingType {
		/**
		 * NoLegs sends every report for the whole order only; FillsPerLeg sends fills per leg but
		 * confirms, closes and rejects the whole order; LegsOnly sends every kind of report per
		 * leg; DoubleFills sends each fill both for the whole order and per leg.
		 */
		NoLegs, FillsPerLeg, DoubleFills, LegsOnly;
	};
	
	/**
	 * Default for multileg trades, taken from configuration; single-leg trades ignore it and keep
	 * a null reporting type.
	 */
	private MultiLegReportingType multiLegReportingType;

	/**
	 * The format's time zone is fixed to GMT, so console timestamps do not depend on the host's
	 * default zone.
	 */
	public ELTBrokerSimulator() {
		timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		lastPrices = new ObjectToDoubleHashMap<String>();
		timer = new Timer("BrokerSimulator Timer", true);
	}
	
	/**
	 * Reads every setting before creating the order processor: the OrderProcessor constructor
	 * reads the fill interval and fill limit to decide whether to start its periodic timer task,
	 * so creating it earlier would start it with the field initializers (1000 ms and 0).
	 */
	public void initialize(String connectionName, XMLData configData) {
		this.instructionFillIntervalMillis_ = configData.getAttributeLongValue(CFG_INSTRUCTION_FILL_INTERVAL, DFLT_INSTRUCTION_FILL_INTERVAL);
		this.instructionFillLimitPerMin_ = configData.getAttributeDoubleValue(CFG_INSTRUCTION_FILL_LIMIT_PER_MIN, 0);
		this.randomizeFillPrice_ = configData.getAttributeBooleanValue(CFG_RANDOMIZE_FILL_PRICE, true);
		this.reuseMessages_ = configData.getAttributeBooleanValue(CFG_REUSE_MESSAGES, true);
		this.orderReopenTimeoutMillis = configData.getAttributeIntegerValue(CFG_WAIT_FOR_MODIFICATION_OF_FILLED_ORDER_TIME, DFLT_WAIT_FOR_MODIFICATION_OF_FILLED_ORDER_TIME) * 1000;
		this.multiLegReportingType = MultiLegReportingType.valueOf(configData.getAttributeStringValue(CFG_MULTILEG_REPORTING_TYPE, DFLT_MULTILEG_REPORTING_TYPE));
		// A single processor with a null group id serves every message this simulator receives.
		orderProcessor = createOrderProcessor(null);
	
		ELTSystem.getLogFacility().debug().write("Initilize broker simulator: " + getClass().getName() + ", order processor: " + orderProcessor.getClass().getName() + 
				", multiLegReportingType: " + multiLegReportingType + ", connName: " + connectionName + ", configData: " + configData);
	}

	public ICustomOrderProcessor[] getCustomOrderProcessors() {
		return null;
	}
	
	/**
	 * Entry point for the incoming events. The instruction in the Text field of an application message
	 * decides whether the message is ignored, rejected on session or business level, used for the
	 * receiving speed measurement (TIMESTAMP) or handed to the order processor.
	 * 
	 * @see #createOrderConfirmation(ELTFieldGroup, ELTFieldGroup, String)
	 * @see #createOrderClose(ELTFieldGroup, ELTFieldGroup, char, String, String, ELTAppMessage)
	 */
	public void onEvent(Object event) {
		ILogFacility logFacility = ELTSystem.getLogFacility();
		if (null == event) {
			logFacility.error().write("BrokerSimulator received null event");
			return;
		}

		// Only application message events are handled; any other non-null event is dropped without
		// a log entry.
		if (event instanceof ELTAppMessageEvent) {
			ELTAppMessage request = ((ELTAppMessageEvent)event).getMessage();
			
			// FIXML-formatted messages are skipped before any counting or instruction check.
			if (ELTUtilityFunctions.isMessageInFIXMLFormat(request)) {
				return;
			}
			
			// A message with tag 16584 set is only logged as a warning at level 2 and goes no
			// further.
			if (request.getFieldValueIfSet(16584) != null) {
				ELTSystem.getLogFacility().warning().write(2, "Ignoring message: " + request.toString());
				return;
			}
			// count the orders received during a TIMESTAMP measurement run
			if (ELTAppMessage.isOriginalOrder(request) || ELTAppMessage.isOriginalOrderMultileg(request)) {
				// Counting happens before the instruction is read, so the TIMESTAMP order that
				// closes a run is counted; the one that opens it is not, since the run is not yet
				// active, and handleTimestampMessage sets the count to 1 for it. Example:
				// TIMESTAMP, 98 plain orders, TIMESTAMP gives a run count of 100.
				if (timestampRunActive) {
					runMessageCount++;
				}
				// The shared total counts orders on this instance whenever at least one run is
				// open on any connection.
				if (activeTimestampRuns > 0) {
					totalReceivedMessages++;
				}
			}

			// Text is read without a presence check, so each application message reaching this
			// point is expected to carry it. The operation is the part before the first
			// underscore, or the whole text when there is none or it starts the text: FILL_3 gives
			// FILL, while _X stays _X.
			String instruction = request.getFieldValue(ELT.fieldText).stringValue().trim() ;
            int i = instruction.indexOf("_");
			String operation = i > 0 ? instruction.substring(0, i) : instruction;
					
			// Checks run in this order and the first match wins. The reject operations apply to
			// any message type, while TIMESTAMP is taken only from new single or multileg orders,
			// so a replace with that text goes on to processAppMessage.
			if (operation.equalsIgnoreCase("0")) {
				// instruction "0" means the message is ignored
				return;
			} else if (operation.equalsIgnoreCase("SESSION REJECT")) {
				// check on session reject first
				reject(request.getFields(), null, false);
				return;
			} else if (operation.equalsIgnoreCase("BUSINESS REJECT")) {
				// check on business reject second
				reject(request.getFields(), null, true);
				return;
			} else if ((ELTAppMessage.isOriginalOrder(request) || ELTAppMessage.isOriginalOrderMultileg(request)) && operation.equalsIgnoreCase("TIMESTAMP")){
				handleTimestampMessage(request);
				return;
			}
			
			// Everything not consumed above, including FILL, PARTIAL, RESOURCE, REJECT and CANCEL
			// instructions, is dispatched to the order processor.
			processAppMessage(request);
		}
	}

	public MultiLegReportingType getMultiLegReportingType() {
		return multiLegReportingType;
	}

	public boolean shouldReuseMessages() {
		return reuseMessages_;
	}

	/**
	 * Factory hook called once from initialize; the default processor owns its own queue, random
	 * generator and trade map.
	 */
	protected IOrderProcessor createOrderProcessor(String groupId) {
		return new ELTBrokerSimulator.OrderProcessor(groupId);
	}

	/**
	 * Holds the processor's monitor for the whole dispatch, the same lock that dispatchEvent and
	 * the timer task take, so a request and a timer tick never run at the same time. The tests are
	 * ordered and the first match wins: order lists before multileg orders, and multileg variants
	 * before the generic new and correction tests. Messages that match none are ignored.
	 */
	protected void processAppMessage(ELTAppMessage appMessage) {
		IOrderProcessor op = orderProcessor;
		synchronized (op) {
			if (ELTAppMessage.isOriginalOrderList(appMessage)) {
				processOrderList(appMessage);
			} else
				if (isOriginalOrderMultileg(appMessage)) {
					op.processOrderMultiLeg(appMessage);
			} else if (isCorrectionMultilegOrder(appMessage)) {
				op.processCorrectionMultilegOrder(appMessage);
			} else if (ELTAppMessage.isOriginalOrder(appMessage)) {
				op.processOrderSingle(appMessage);
			} else if (ELTAppMessage.isCorrectionOrder(appMessage)) {
				op.processCancelOrReplace(appMessage);
			} else if (ELTAppMessage.isCancelOrder(appMessage)) {
				op.processCancel(appMessage);
			} else if (ELTAppMessage.isOrderStatusRequest(appMessage)) {
				op.processStatusRequest(appMessage);
			} else if (ELTAppMessage.isExecutionReport(appMessage)) {
				op.processExecutionReport(appMessage);
			} else if (ELT.MSGTYPE_TRADE_CAPTURE_REPORT.equals(appMessage.msgType())) {
				op.processTradeCaptureReport(appMessage);
			}
		}
	}

	/**
	 * Runs with the processor's lock held by processAppMessage. Each NoOrders entry is cloned so
	 * the incoming list is left unchanged, then given the single-order message type plus the
	 * list's wire version and connection name, which order handling reads to build and route its
	 * reports.
	 */
	protected void processOrderList(final ELTAppMessage request) {
		// we receive a list of orders - we handle it as it it were a set of multiple orders
		ELTFieldGroup list = request.getFields();
		int groupCount = list.getFieldGroupCount(ELT.fieldNoOrders);
		for (int i = 0; i < groupCount; ++i) {
			ELTFieldGroup fg = list.getFieldGroup(ELT.fieldNoOrders, i).clone();
			fg.clearProtocolVersion();
			fg.setFieldValue(ELT.fieldMsgType, ELT.MSGTYPE_ORDER_SINGLE);
			fg.setFieldValue(ELT.fieldWireProtocolVersion, request.wireProtocolVersion());
			fg.setFieldValue(ELT.fieldConnectionName, request.connectionName());

			// each list entry is processed as a single order
			orderProcessor.processOrderSingle((ELTAppMessage)ELTMessage.valueOf(fg));
		}
	}

	/**
	 * Overridable checks used by processAppMessage and dispatchEvent, so a subclass can decide
	 * what counts as a new or corrected multileg order.
	 */
	protected boolean isOriginalOrderMultileg(ELTAppMessage request) {
		return ELTAppMessage.isOriginalOrderMultileg(request);
	}
	
	protected boolean isCorrectionMultilegOrder(ELTAppMessage request) {
		return ELTAppMessage.isCorrectionMultilegOrder(request);
	}
	

	/**
	 * Order id used in every report: the request's ClOrdID with a BR. prefix, so ClOrdID A1 gives
	 * BR.A1. Reports for a replace take the id from the replace request, so it follows the new
	 * ClOrdID.
	 */
	public static String createOrderID(ELTAppMessage appMessage) {
		return "BR." + appMessage.clOrdID();
	}

	/**
	 * Empty hook called by createOrderFill for foreign exchange requests after the request fields
	 * are copied; CumQty, AvgPx, LeavesQty and TransactTime are set after it returns, so any
	 * values it writes to those fields are overwritten.
	 */
	protected void processForexFill(ELTFieldGroup execFields, ELTFieldGroup request, double lastQty, double lastPx, Random random) {
	}

	/**
	 * A null request or an unset security type gives false.
	 */
	public static boolean isForexMessage(ELTFieldGroup request) {
		ELTValue securityType = request == null ? null : request.getFieldValueIfSet(ELT.fieldSecurityType);
		return securityType != null && ELT.SECURITYTYPE_FOREIGN_EXCHANGE_CONTRACT.equals(securityType.stringValue());

	}

	// factory methods
	protected static void reject(ELTFieldGroup request, String errMsg, boolean isBusinessReject) {
		// Business rejects go out as application messages through sendMessage, session rejects as
		// admin messages; both are routed back on the connection the request arrived on. Any
		// failure, including a missing connection name, is logged together with the request and
		// not rethrown.
		try {
			ELTFieldGroup reject = isBusinessReject ? createBusinessLevelReject(request, errMsg) : createSessionLevelReject(request, errMsg);
			String receivedFromConnectionName = request.getFieldValue(ELT.fieldConnectionName).stringValue();
			if (isBusinessReject) {
				sendMessage(new ELTConnectionName(receivedFromConnectionName), reject);
			} else {
				// we send Reject as admin message
				ELTSystem.getEngineProxy().sendAdminMessage(GlobalSystem.getUserTicket(), new ELTConnectionName(receivedFromConnectionName), reject);
			}
		} catch (Throwable th) {
			ELTSystem.getLogFacility().error().write(th);
			ELTSystem.getLogFacility().error().write("*** Error processing message " + request.toString());
		}
	}
	
	/**
	 * Convenience form that takes the totals before this fill from the trade; the caller adds the
	 * new fill to the trade afterwards.
	 */
	public final ELTFieldGroup createOrderFill(ELTFieldGroup reuse, ELTFieldGroup request, Trade trade, double lastQty, double lastPx, String orderId, String lastMkt, Random random) {
		return createOrderFill(reuse, request, lastQty, lastPx, orderId, lastMkt, trade.filledSize_, trade.filledValue_, random);
	}

	/**
	 * Builds a fill report from the totals before this fill. Example: OrderQty 100, 60 filled
	 * worth 600, lastQty 30 at 12 gives leavesQty 40, and since 30 < 40 the status is
	 * PARTIALLY_FILLED, with CumQty 90, AvgPx (600 + 360) / 90 ≈ 10.67 and LeavesQty 10. A lastQty
	 * of 40 gives FILLED. With nothing filled before and lastQty 0, the status is NEW and AvgPx is
	 * 0, which avoids a division by zero.
	 */
	public ELTFieldGroup createOrderFill(ELTFieldGroup reuse, ELTFieldGroup request, double lastQty, double lastPx, String orderId, String lastMkt, double filledSize, double filledValue, Random random) {
		double lastFilledSize = filledSize;
		double lastFilledValue = filledValue;
		double leavesQty = request.getFieldValue(ELT.fieldOrderQty).doubleValue() - filledSize;
		// The reuse buffer is refilled only when reuse is on; otherwise a new execution report in
		// the request's protocol version is created.
		ELTFieldGroup newReport = reuse == null || !shouldReuseMessages() ? new ELTFieldGroup(ELT.msgExecutionReport, request.getProtocolVersion()) : reuse;
		char ordStatus;
		if (lastFilledSize > 0 || lastQty > 0) {
			ordStatus = lastQty < leavesQty ? ELT.ORDSTATUS_PARTIALLY_FILLED : ELT.ORDSTATUS_FILLED;
		} else {
			ordStatus = ELT.ORDSTATUS_NEW;
		}

		// write fills
		double avgPrice = 0 == lastFilledSize + lastQty ? 0 : (lastFilledValue + lastQty * lastPx) / (lastFilledSize + lastQty);
		newReport.setFieldValue(ELT.fieldClOrdID, request.getFieldValue(ELT.fieldClOrdID));
		newReport.setFieldValue(ELT.fieldOrderID, orderId);
		newReport.setFieldValue(ELT.fieldExecID, ELTUtilityFunctions.getUniqueExecutionId());
		newReport.setFieldValue(ELT.fieldExecTransType, ELT.EXECTRANSTYPE_NEW);
		newReport.setFieldValue(ELT.fieldOrdStatus, ordStatus);
		// FIX.4.0 reports get neither ExecType nor LeavesQty; every other wire version gets both.
		if (!request.getWireProtocolVersion().equals("FIX.4.0")) {
			newReport.setFieldValue(ELT.fieldExecType, ordStatus);
		}
		newReport.setFieldValue(ELT.fieldLastShares, lastQty);
		newReport.setFieldValue(ELT.fieldLastPx, lastPx);
		// LastMkt is removed when absent, so a reused buffer does not carry the market of an
		// earlier fill.
		if (lastMkt != null) {
			newReport.setFieldValue(ELT.fieldLastMkt, lastMkt);
		} else {
			newReport.removeField(ELT.fieldLastMkt);
		}
		// Must run before the cumulative fields are written: it copies the request tags and resets
		// CumQty and AvgPx to 0 and LeavesQty to OrderQty, which the lines below then replace.
		fillFieldsFromGroup(newReport, request);

		if (isForexMessage(request)) {
			processForexFill(newReport, request, lastQty, lastPx, random);
		}
		
		newReport.setFieldValue(ELT.fieldCumQty, lastFilledSize + lastQty);
		newReport.setFieldValue(ELT.fieldAvgPx, avgPrice);
		if (!request.getWireProtocolVersion().equals("FIX.4.0")) {
			newReport.setFieldValue(ELT.fieldLeavesQty, leavesQty - lastQty);
		}
		newReport.setFieldValue(ELT.fieldTransactTime, System.currentTimeMillis());
		return newReport;
	}

	/**
	 * Static, and reuses any buffer it is given; createOrderRejectInternal adds the reuseMessages
	 * check. A null or empty message becomes a default reject text.
	 */
	public static ELTFieldGroup createOrderReject(ELTFieldGroup reuse, ELTFieldGroup request, String orderId, String errMsg) throws Exception {
		ELTFieldGroup newReport = reuse == null ? new ELTFieldGroup(ELT.msgExecutionReport, request.getProtocolVersion()) : reuse;
		newReport.setFieldValue(ELT.fieldClOrdID, request.getFieldValue(ELT.fieldClOrdID));
		newReport.setFieldValue(ELT.fieldOrderID, orderId);
		newReport.setFieldValue(ELT.fieldExecID, ELTUtilityFunctions.getUniqueExecutionId());
		newReport.setFieldValue(ELT.fieldExecTransType, ELT.EXECTRANSTYPE_NEW);
		newReport.setFieldValue(ELT.fieldOrdStatus, ELT.ORDSTATUS_REJECTED);
		if (!request.getWireProtocolVersion().equals("FIX.4.0")) {
			newReport.setFieldValue(ELT.fieldExecType, ELT.ORDSTATUS_REJECTED);
		}
		newReport.setFieldValue(ELT.fieldLastShares, 0);
		newReport.setFieldValue(ELT.fieldLastPx, 0);
		newReport.setFieldValue(ELT.fieldText, errMsg == null || errMsg.length() == 0 ? "Simulated Reject" : errMsg);
		fillFieldsFromGroup(newReport, request);
		newReport.setFieldValue(ELT.fieldTransactTime, System.currentTimeMillis());
		return newReport;
	}
	
	protected ELTFieldGroup createOrderRejectInternal(ELTFieldGroup reuse, ELTFieldGroup request, String orderId, String errMsg) throws Exception {
		return createOrderReject(shouldReuseMessages() ? reuse : null, request, orderId, errMsg);
	}

	/**
	 * Session reject that refers to the request's MsgSeqNum; reject sends it as an admin message.
	 */
	public static ELTFieldGroup createSessionLevelReject(ELTFieldGroup request, String errMsg) throws Exception {
		ELTFieldGroup reject = new ELTFieldGroup(FIX.msgReject, request.getProtocolVersion());
		reject.setFieldValue(FIX.fieldRefSeqNum, request.getFieldValue(FIX.fieldMsgSeqNum));
		reject.setFieldValue(ELT.fieldText, errMsg == null || errMsg.length() == 0 ? "Simulated Session Reject" : errMsg);
		return reject;
	}

	/**
	 * The business reject refers back to the request's sequence number and message type and always
	 * uses reason OTHER.
	 */
	public static ELTFieldGroup createBusinessLevelReject(ELTFieldGroup request, String errMsg) throws Exception {
		ELTFieldGroup reject = new ELTFieldGroup(ELT.msgBusinessMessageReject, request.getProtocolVersion());
		reject.setFieldValue(ELT.fieldRefSeqNum, request.getFieldValue(FIX.fieldMsgSeqNum));
		reject.setFieldValue(ELT.fieldRefMsgType, request.getFieldValue(ELT.fieldMsgType));
		reject.setFieldValue(ELT.fieldBusinessRejectReason, ELT.BUSINESSREJREASON_OTHER);
		reject.setFieldValue(ELT.fieldText, errMsg == null || errMsg.length() == 0 ? "Simulated Business Reject" : errMsg);
		return reject;
	}

	/**
	 * OrdStatus depends on the request type. New single and multileg orders get NEW, and
	 * OrigClOrdID is removed from a possibly reused buffer. Replace requests get
	 * PENDING_CANCEL_REPLACE on FIX.4.0 and FIX.4.1 and PENDING_REPLACE on later versions.
	 * Anything else, such as a cancel request, gets PENDING_CANCEL_REPLACE. Requests in the last
	 * two groups must carry OrigClOrdID.
	 */
	public ELTFieldGroup createOrderConfirmation(ELTFieldGroup reuse, ELTFieldGroup request, String orderId) {
		ELTFieldGroup newReport = reuse == null || !shouldReuseMessages() ? new ELTFieldGroup(ELT.msgExecutionReport, request.getProtocolVersion()) : reuse;

		newReport.setFieldValue(ELT.fieldClOrdID, request.getFieldValue(ELT.fieldClOrdID));
		newReport.setFieldValue(ELT.fieldOrderID, orderId);
		newReport.setFieldValue(ELT.fieldExecID, ELTUtilityFunctions.getUniqueExecutionId());
		newReport.setFieldValue(ELT.fieldExecTransType, ELT.EXECTRANSTYPE_NEW);
		newReport.setFieldValue(ELT.fieldLastShares, 0);
		newReport.setFieldValue(ELT.fieldLastPx, 0);
		String msgType = request.getFieldValue(ELT.fieldMsgType).stringValue();
		if (msgType.equals(ELT.msgOrderSingle) || msgType.equals(ELT.msgNewOrderMultileg)) {
			newReport.setFieldValue(ELT.fieldOrdStatus, ELT.ORDSTATUS_NEW);
			newReport.removeField(ELT.fieldOrigClOrdID);
		} else if (msgType.equals(ELT.msgOrderCancelReplaceRequest) || msgType.equals(ELT.msgMultilegOrderCancelReplaceRequest)) {
			if (request.getWireProtocolVersion().equals("FIX.4.0") || request.getWireProtocolVersion().equals("FIX.4.1")) {
				newReport.setFieldValue(ELT.fieldOrdStatus, ELT.ORDSTATUS_PENDING_CANCEL_REPLACE);
			} else {
				newReport.setFieldValue(ELT.fieldOrdStatus, ELT.ORDSTATUS_PENDING_REPLACE);
			}
			newReport.setFieldValue(ELT.fieldOrigClOrdID, request.getFieldValue(ELT.fieldOrigClOrdID).stringValue());
		} else {
			newReport.setFieldValue(ELT.fieldOrdStatus, ELT.ORDSTATUS_PENDING_CANCEL_REPLACE);
			newReport.setFieldValue(ELT.fieldOrigClOrdID, request.getFieldValue(ELT.fieldOrigClOrdID).stringValue());
		}
		if (!request.getWireProtocolVersion().equals("FIX.4.0")) {
			// ExecType mirrors whichever OrdStatus the branch above chose, so it must come after
			// that branch.
			newReport.setFieldValue(ELT.fieldExecType, newReport.getFieldValue(ELT.fieldOrdStatus));
		}
		fillFieldsFromGroup(newReport, request);
		newReport.setFieldValue(ELT.fieldTransactTime, System.currentTimeMillis());
		return newReport;
	}

	/**
	 * Always allocates a new report. fillFieldsFromGroup runs first, so the explicit fields set
	 * after it override values copied from the request.
	 */
	public ELTFieldGroup createOrderPendingCancelReplace(ELTFieldGroup request, String orderId) {
		ELTFieldGroup newReport = new ELTFieldGroup(ELT.msgExecutionReport, request.getProtocolVersion());
		fillFieldsFromGroup(newReport, request);
		newReport.setFieldValue(ELT.fieldExecID, ELTUtilityFunctions.getUniqueExecutionId());
		newReport.setFieldValue(ELT.fieldExecTransType, ELT.EXECTRANSTYPE_NEW);
		newReport.setFieldValue(ELT.fieldLastShares, 0);
		newReport.setFieldValue(ELT.fieldLastPx, 0);
		newReport.setFieldValue(ELT.fieldClOrdID, request.getFieldValue(ELT.fieldClOrdID).stringValue());
		newReport.setFieldValue(ELT.fieldOrigClOrdID, request.getFieldValue(ELT.fieldOrigClOrdID));
		newReport.setFieldValue(ELT.fieldOrdStatus, ELT.ORDSTATUS_PENDING_CANCEL_REPLACE);
		if (!request.getWireProtocolVersion().equals("FIX.4.0")) {
			newReport.setFieldValue(ELT.fieldExecType, ELT.ORDSTATUS_PENDING_REPLACE);
		}
		newReport.setFieldValue(ELT.fieldOrderID, orderId);
		// CxlRejResponseTo names the kind of request being answered: cancel for a cancel request,
		// cancel/replace for anything else.
		newReport.setFieldValue(ELT.fieldCxlRejResponseTo, request.getFieldValue(ELT.fieldMsgType).stringValue().equals(ELT.msgOrderCancelRequest) ? ELT.CXL_REJ_RESPONSE_TO_CANCEL_REQUEST : ELT.CXL_REJ_RESPONSE_TO_CANCEL_REPLACE_REQUEST);
		ELTUtilityFunctions.copyRelevantHeaderFields(newReport, request, true);
		return newReport;
		
	}
	
	/**
	 * Creates OrderCancelReject message
	 * @param reuse the message to be reused
	 * @param request the original ordercancelreplace message to be rejected
	 * @param orderId the order id
	 * @param reason the reason for Reject (see {@link ELT#CXLREJREASON_TOO_LATE_TO_CANCEL})
	 * @param errMsg the explicit Text field to explain the rejection reason
	 * @return the ELTFieldGroup representing OrderCancelReject message
	 */
	public ELTFieldGroup createOrderCancelReplaceReject(ELTFieldGroup reuse, ELTFieldGroup request, String orderId, int reason, String errMsg) {
		ELTFieldGroup newReport = reuse == null || !shouldReuseMessages() ? new ELTFieldGroup(ELT.msgOrderCancelReject, request.getProtocolVersion()) : reuse;
		newReport.setFieldValue(ELT.fieldClOrdID, request.getFieldValue(ELT.fieldClOrdID).stringValue());
		newReport.setFieldValue(ELT.fieldOrigClOrdID, request.getFieldValue(ELT.fieldOrigClOrdID));
		newReport.setFieldValue(ELT.fieldOrdStatus, ELT.ORDSTATUS_REJECTED);
		if (!request.getWireProtocolVersion().equals("FIX.4.0")) {
			newReport.setFieldValue(ELT.fieldExecType, ELT.ORDSTATUS_REJECTED);
		}
		newReport.setFieldValue(ELT.fieldOrderID, orderId);
		newReport.setFieldValue(ELT.fieldCxlRejResponseTo, request.getFieldValue(ELT.fieldMsgType).stringValue().equals(ELT.msgOrderCancelRequest) ? ELT.CXL_REJ_RESPONSE_TO_CANCEL_REQUEST : ELT.CXL_REJ_RESPONSE_TO_CANCEL_REPLACE_REQUEST);
		// A negative reason removes CxlRejReason and a null message removes Text, so a reused
		// buffer never keeps those fields from an earlier reject.
		if (reason >= 0)
			newReport.setFieldValue(ELT.fieldCxlRejReason, reason);
		else
			newReport.removeField(ELT.fieldCxlRejReason);
		if (errMsg != null)
			newReport.setFieldValue(ELT.fieldText, errMsg);
		else
			newReport.removeField(ELT.fieldText);
		ELTUtilityFunctions.copyRelevantHeaderFields(newReport, request, true);
		return newReport;
		
	}
	
	/**
	 * A null cancelRequest marks an unsolicited close: ClOrdID and OrigClOrdID both become the
	 * original order's ClOrdID, and the original order's fields are copied. Otherwise the ids and
	 * fields come from the cancel or replace request. A newly allocated report always takes its
	 * protocol version from the original order.
	 */
	public ELTFieldGroup createOrderClose(ELTFieldGroup reuse, ELTFieldGroup cancelRequest, char status, String orderId, String errMsg, ELTAppMessage originalRequest) {
		ELTFieldGroup newReport = reuse == null || !shouldReuseMessages() ? new ELTFieldGroup(ELT.msgExecutionReport, originalRequest.protocolVersion()) : reuse;

		newReport.setFieldValue(ELT.fieldClOrdID, cancelRequest != null ? cancelRequest.getFieldValue(ELT.fieldClOrdID).stringValue() : originalRequest.clOrdID());
		newReport.setFieldValue(ELT.fieldOrigClOrdID, cancelRequest != null ? cancelRequest.getFieldValue(ELT.fieldOrigClOrdID).stringValue() : originalRequest.clOrdID());
		newReport.setFieldValue(ELT.fieldOrderID, orderId);
		newReport.setFieldValue(ELT.fieldExecTransType, ELT.EXECTRANSTYPE_NEW);
		newReport.setFieldValue(ELT.fieldExecID, ELTUtilityFunctions.getUniqueExecutionId());
		newReport.setFieldValue(ELT.fieldOrdStatus, status);
		if (!originalRequest.wireProtocolVersion().equals("FIX.4.0")) {
			newReport.setFieldValue(ELT.fieldExecType, status);
		}
		newReport.setFieldValue(ELT.fieldLastShares, 0);
		newReport.setFieldValue(ELT.fieldLastPx, 0);
		if (errMsg != null) {
			newReport.setFieldValue(ELT.fieldText, errMsg);
		} else {
			newReport.removeField(ELT.fieldText);
		}
        // Copies from whatever triggered the close, which also resets CumQty, AvgPx and LeavesQty;
        // callers then set those from the trade through fillExecFieldsFromOriginalOrder.
        fillFieldsFromGroup(newReport, cancelRequest != null ? cancelRequest : originalRequest.getFields());
		// Only plain cancel requests take these tags from the original order; replace requests
		// keep their own values.
		if (cancelRequest != null && cancelRequest.getFieldValue(ELT.fieldMsgType).stringValue().equals(ELT.msgOrderCancelRequest)) {
			// some fields are inherited from Original request
			for (int i = 0; i < FIELDS_TO_COPY_FROM_ORIGINAL_REQUEST.length; ++i) {
				int tag = FIELDS_TO_COPY_FROM_ORIGINAL_REQUEST[i];
				ELTValue value;
				if ((value = originalRequest.getFieldValueIfSet(tag)) == null || value.isNull()) {
					newReport.removeField(tag);
				} else {
					newReport.setFieldValue(tag, value);
				}
			}
		}
		newReport.setFieldValue(ELT.fieldTransactTime, System.currentTimeMillis());
		return newReport;
	}
	
	/**
	 * Status reports use ExecTransType STATUS. Callers pass the stored order as statusRequest, so
	 * the ids and copied fields come from that order and not from the status request.
	 */
	public ELTFieldGroup createOrderStatus(ELTFieldGroup reuse, String orderId, char status, ELTAppMessage statusRequest) {
		ELTFieldGroup newReport = reuse == null || !shouldReuseMessages() ? new ELTFieldGroup(ELT.msgExecutionReport, statusRequest.protocolVersion()) : reuse;

		newReport.setFieldValue(ELT.fieldClOrdID, statusRequest.clOrdID());
		newReport.setFieldValue(ELT.fieldOrderID, orderId);
		newReport.setFieldValue(ELT.fieldExecTransType, ELT.EXECTRANSTYPE_STATUS);
		newReport.setFieldValue(ELT.fieldExecID, ELTUtilityFunctions.getUniqueExecutionId());
		newReport.setFieldValue(ELT.fieldOrdStatus, status);
		if (!statusRequest.wireProtocolVersion().equals("FIX.4.0")) {
			newReport.setFieldValue(ELT.fieldExecType, status);
		}
        fillFieldsFromGroup(newReport, statusRequest.getFields());
        newReport.setFieldValue(ELT.fieldTransactTime, System.currentTimeMillis());
		return newReport;
	}

	/**
	 * Shared by every report builder. After copying, CumQty and AvgPx are set to 0 and LeavesQty
	 * to the request's OrderQty, a starting state that fills and closes overwrite; header fields
	 * are then copied by copyRelevantHeaderFields.
	 */
	protected static void fillFieldsFromGroup(ELTFieldGroup newReport, ELTFieldGroup request) {
		for (int i = 0; i < FIELDS_TO_COPY_FROM_REQUEST.length; ++i) {
			int tag = FIELDS_TO_COPY_FROM_REQUEST[i];
			ELTValue value;
			if ((value = request.getFieldValueIfSet(tag)) == null || value.isNull()) {
				newReport.removeField(tag);
			} else {
				newReport.setFieldValue(tag, value);
			}
		}
		newReport.setFieldValue(ELT.fieldCumQty, 0);
		newReport.setFieldValue(ELT.fieldAvgPx, 0.0);
		if (!request.getWireProtocolVersion().equals("FIX.4.0")) {
			newReport.setFieldValue(ELT.fieldLeavesQty, request.getFieldValue(ELT.fieldOrderQty));
		}
		ELTUtilityFunctions.copyRelevantHeaderFields(newReport, request, true);
	}

	/**
	 * Sets the cumulative fields from the trade. Example: OrderQty 100 with 40 filled worth 400
	 * gives AvgPx 10, CumQty 40 and LeavesQty 60, or LeavesQty 0 when fullQtyLeavesZero is true,
	 * as for rejects, cancels and non-replace closes. A null trade or a NaN size counts as nothing
	 * filled. OrderQty is read from the report, so it must already be set there.
	 */
	protected static void fillExecFieldsFromOriginalOrder(ELTFieldGroup execFields, Trade trade, boolean fullQtyLeavesZero) {
		double qty = trade != null ? trade.filledSize_ : 0;
		if (Double.isNaN(qty)) qty = 0;
		double filledValue = trade != null ? trade.filledValue_ : 0;
		if (Double.isNaN(filledValue)) qty = 0;
		execFields.setFieldValue(ELT.fieldAvgPx, qty > 0 ? filledValue / qty : 0);
		execFields.setFieldValue(ELT.fieldCumQty, qty);
		if (!execFields.getWireProtocolVersion().equals("FIX.4.0")) {
			double fullQty = execFields.getFieldValue(ELT.fieldOrderQty).doubleValue();
			execFields.setFieldValue(ELT.fieldLeavesQty, fullQtyLeavesZero ? 0 : fullQty - qty);
		}
	}
		
	/**
	 * Scales the quantity fields of a leg report by the leg ratio: ratio 2 turns OrderQty 10,
	 * CumQty 4 and LeavesQty 6 into 20, 8 and 12. LeavesQty and LastShares are scaled only when
	 * present, AvgPx is left as it is, and a null or null-valued ratio leaves the report
	 * unchanged.
	 */
	protected static void adjustExecFieldsForLegRatio(ELTFieldGroup execFields, ELTValue legRatio) {
		if (legRatio != null && !legRatio.isNull()) {
			double ratio = legRatio.doubleValue();
			execFields.setFieldValue(ELT.fieldOrderQty, execFields.getFieldValue(ELT.fieldOrderQty).doubleValue() * ratio);
			execFields.setFieldValue(ELT.fieldCumQty, execFields.getFieldValue(ELT.fieldCumQty).doubleValue() * ratio);
			ELTValue leavesQty = execFields.getFieldValueIfSet(ELT.fieldLeavesQty);
			if (leavesQty != null) {
				execFields.setFieldValue(ELT.fieldLeavesQty, leavesQty.doubleValue() * ratio);
			}
			ELTValue lastShares = execFields.getFieldValueIfSet(ELT.fieldLastShares);
			if (lastShares != null) {
				execFields.setFieldValue(ELT.fieldLastShares, lastShares.doubleValue() * ratio);
			}
		}
	}
	
	/**
	 * Copies one tag only when the source has it; an absent tag leaves any value already in the
	 * destination in place.
	 */
	protected static void copyField(int tag, ELTFieldGroup src, ELTFieldGroup dest) {
		ELTValue value = src.getFieldValueIfSet(tag);
		if (value != null) {
			dest.setFieldValue(tag, value);
		}
	}

	protected static void copyFieldsFromLegFieldGroup(ELTFieldGroup legFG, ELTFieldGroup execFields) {
		ELTUtilityFunctions.copyFieldsFromLegFieldGroup(legFG, execFields);
	}
	
	/**
	 * Instrument key for price lookups: the symbol, plus a dot and the suffix when a non-empty
	 * suffix is set. Symbol XYZ with suffix B gives XYZ.B.
	 */
	protected static String composeInstrumentForMessage(ELTFieldGroup request) {
		ELTValue suffixValue = request.getFieldIfSet(ELT.fieldSymbolSfx);
		String suffix = suffixValue != null ? suffixValue.stringValue() : null;
		String symbol = request.getFieldValue(ELT.fieldSymbol).stringValue();
		return (suffix == null) || suffix.isEmpty() ? symbol : symbol + "." + suffix;
	}
	
	/**
	 * Decimal places used when rounding prices: 6 for foreign exchange, 2 otherwise.
	 */
	protected static int getPrecision(boolean isForex) {
		return 	isForex ? 6 : 2;
	}
	
	/**
	 * Moves a price by up to PRICE_OFFSET_PCT of itself. Market orders move either way and round
	 * half up. Buy orders only move down, rounded down and never below 0.01, and sell orders only
	 * move up, rounded up, so a limit price is never crossed. Example with price 50 and a random
	 * fraction of 0.5: delta is 0.025, so a buy gives 49.975 floored to 49.97 and a sell gives
	 * 50.025 ceiled to 50.03. NaN, zero or negative prices and other sides reach the rounding
	 * unchanged.
	 */
	protected static double randomizeFillPrice(final double price, final char side, final char ordType, Random rnd, boolean isForex) {
		RoundingMode roundingMode = RoundingMode.HALF_UP;
		double result = price;
		if (!Double.isNaN(price) && price > 0) {
			double delta = PRICE_OFFSET_PCT *price*rnd.nextDouble();
			if (ELTAppMessage.isMarketOrdType(ordType)) {
				result += rnd.nextBoolean() ? delta : -delta;
			} else if (ELTAppMessage.isBuySide(side)) {
				result = Math.max(0.01, price - delta);
				roundingMode = RoundingMode.FLOOR;
			} else if (ELTAppMessage.isSellSide(side)) {
				result += delta;
				roundingMode = RoundingMode.CEILING;
			}
		}
		return UtilityFunctions.roundToPrecision(result, getPrecision(isForex), roundingMode);
	}

	/**
	 * The first TIMESTAMP order on this instance opens a run and the next one closes it, printing
	 * the count and speed for the connection. The static counters combine runs across instances:
	 * the first run to open resets the total and records its start, and the last run to close
	 * prints the combined figures from that start to its own end.
	 */
	private void handleTimestampMessage(ELTAppMessage appMessage) {
		String connName = appMessage.getFieldValue(ELT.fieldConnectionName).stringValue();
		String sendingTime = appMessage.getFieldValue(ELT.fieldSendingTime).stringValue(null, SubSecondPrecision.NANOSECONDS.getPrecision(), true);
		if (!timestampRunActive) {
			runStartTime = System.currentTimeMillis();
			timestampRunActive = true;
			runMessageCount = 1L;
			System.out.println(connName + "- received first message with no simulator option at " + timeFormat.format(new Date(runStartTime)) + ". It was sent at " + sendingTime);
			if (activeTimestampRuns == 0) {
				totalReceivedMessages = 1L;
				firstTimestampRunTime = runStartTime;
			}
			activeTimestampRuns++;
		} else {
			runEndTime = System.currentTimeMillis();
			timestampRunActive = false;
			System.out.println(connName + "- received last message with no simulator option at " + timeFormat.format(new Date(runEndTime)) + ". It was sent at " + sendingTime);
			System.out.println(connName + "- Total received messages: " + runMessageCount);
			System.out.println(connName + "- average receiving speed was " +
				TestUtils.calculateSpeedPerSecond(runStartTime, runEndTime, runMessageCount) + " msgs/sec.");
			activeTimestampRuns--;
			if (activeTimestampRuns == 0) {
				lastTimestampRunTime = runEndTime;
				System.out.println("Total received messages: " + totalReceivedMessages);
				System.out.println("Total average receiving speed was " +
					TestUtils.calculateSpeedPerSecond(firstTimestampRunTime, lastTimestampRunTime, totalReceivedMessages) + " msgs/sec.");
			}
		}
	}

	/**
	 * Common view of a whole order (Trade) and one multileg component (Leg), so price lookup and
	 * randomization work on either.
	 */
	public static interface ITrade {
		String getInstrumentId();
		String getSymbol();
		String getSymbolSfx();
		String getSecurityType();
		String getCurrency();
		double getPrice();
		double getStopPx();
		char getSide();
		char getOrdType();
		boolean isForex();
		double getFilledSize();
		double getFilledValue();
		String getClOrdID();
		double getOrderQty();
		double getContractMultiplier();
	}
	
	/**
	 * State of one simulated order: the current order message, the fill plan parsed from its Text
	 * instruction, running fill totals and timing, and the legs of a multileg order. The processor
	 * changes the public fields directly.
	 */
	public static class Trade implements ITrade {
		/**
		 * A FILL value up to this number is read as a number of fills rather than a fill size.
		 */
		private static final int FILL_RATIO_THRESHOLD = 10;
		public ELTAppMessage order_ = null;
		public String instrument_ = null;
		public String command_ = null;
		public int numOfFills_ = 0;
		/**
		 * fillSize_ is the quantity per fill. numOfFills_ is how many fills remain and is counted
		 * down by fillOrder; Integer.MAX_VALUE means fill until the order is full.
		 */
		public double fillSize_ = 0;
		public double filledSize_ = 0;
		public double filledValue_ = 0;
		/**
		 * lastFillTime_ is when the latest fill was sent, and nextFillTime_ is the earliest time
		 * processTrade may fill again. Both start at 0, so the first fill is not delayed.
		 */
		public long lastFillTime_ = 0L;
		public long nextFillTime_ = 0L;
		public String resourceName_ = null;

		private MultiLegReportingType defaultMultiLegReportingType;
		// overriden multilegreportingtype
		private MultiLegReportingType multiLegReportingType = null;

		protected boolean hasFillInstruction_ = false;
		protected Map<String, ELTBrokerSimulator.Leg> legs_ = null;
		
		/**
		 * setOrder runs first because it parses command_ and builds the legs that the code below
		 * reads. The reporting type is set once and only for multileg orders; other trades keep
		 * null, which the processor treats as not multileg. A MULTILEG instruction can override
		 * the default: MULTILEG_LegsOnly selects LegsOnly, a bare MULTILEG selects NoLegs, and an
		 * unknown name is logged and the default kept.
		 */
		public void initialize(ELTAppMessage order, MultiLegReportingType defaultMultiLegReportingType) {
			setOrder(order);
			setDefaultMultiLegReportingType(defaultMultiLegReportingType);
			if (getInstrumentId() == null) {
				setInstrumentId(resolveInstrument(order.getFields()));
			}
			if (null == multiLegReportingType && isMultiLeg(order)) {
				multiLegReportingType = this.defaultMultiLegReportingType;
				// Matched case-sensitively, unlike the FILL and PARTIAL checks in setOrder.
				if (command_.equals("MULTILEG")) {
					// see if multilegreportingtype is overriden in instruction
					String instruction = order.getFieldValue(ELT.fieldText).stringValue().trim();
					int idx = instruction.indexOf("_");
					if (idx > 0) {
						try {
							multiLegReportingType = MultiLegReportingType.valueOf(instruction.substring(idx + 1));
						} catch (Exception exc) {
							ELTSystem.getLogFacility().error().write(exc.getMessage());
						}
					} else {
						// MULTILEG instruction without any args - skip the reporting of the legs
						multiLegReportingType = MultiLegReportingType.NoLegs;
					}
				}
			}
			if (ELTBrokerSimulator.DEBUG) {
				GlobalSystem.getLogFacility().debug().write(ELTBrokerSimulator.class.getSimpleName() + ": Trade.initialize " + toString());
			}
		}

		/**
		 * Called when the trade is created and again when a replace is accepted. order_ is
		 * assigned before initializeLegs because each Leg reads the parent order. FILL_n and
		 * PARTIAL_n or PARTIAL_n_m set a fill plan, RESOURCE_path names a fill file and clears the
		 * fill counts, and anything else clears the plan, leaving the trade to
		 * processNoInstructionsTrade.
		 */
		public void setOrder(ELTAppMessage order) {
			order_ = order;
			initializeLegs(order);
			String instruction = this.order_.getFieldValue(ELT.fieldText).stringValue().trim();
			int i = instruction.indexOf("_");
			command_ = i > 0 ? instruction.substring(0, i) : instruction;
			// FILL and PARTIAL are matched ignoring case. A missing or non-numeric suffix throws
			// inside the try and is logged, and hasFillInstruction_ is not set in that case.
			if (command_.equalsIgnoreCase("FILL") || command_.equalsIgnoreCase("PARTIAL")) {
				try {
					String instructionSfx = i > 0 ? instruction.substring(i + 1) : null;
					if (instructionSfx == null || instructionSfx.length() == 0) {
						throw new IllegalArgumentException("Wrong fill instruction");
					}
					
					// The order quantity is truncated to an integer before fill sizes are derived
					// from it.
					double qty = (int)order_.orderQty();
					boolean isFill = command_.equalsIgnoreCase("FILL");

					// FILL never takes a second number; PARTIAL looks for one after a further
					// underscore.
					int j = isFill ? -1 : instructionSfx.indexOf("_");
					if (j < 0) {
						fillSize_ = Integer.parseInt(instructionSfx);
						if (0 == fillSize_) fillSize_ = 1;
						// Examples with OrderQty 100: FILL_3 is a ratio, ceil(100 / 3) = 34 per
						// fill, giving 34, 34 and 32; FILL_50 is above the threshold and means 50
						// per fill; FILL_0 becomes 1 and so a single fill of 100. FILL has no
						// count limit, while a plain PARTIAL_n gives exactly one fill of n.
						if (isFill) {
							boolean isRatio = fillSize_ <= FILL_RATIO_THRESHOLD;
							if (isRatio) {
								fillSize_ = Math.ceil(qty / fillSize_);
							}
							numOfFills_ = Integer.MAX_VALUE;
						} else {
							numOfFills_ = 1;
						}
					} else { // PARTIAL_N_M expected, where N - fill size, M - number of fills
						fillSize_ = Integer.parseInt(instructionSfx.substring(0, j));
						if (0 == fillSize_) fillSize_ = 1;
						numOfFills_ = Integer.parseInt(instructionSfx.substring(j + 1));
						if (0 == numOfFills_) numOfFills_ = 1;
						// The larger of the two numbers is always taken as the fill size:
						// PARTIAL_5_20 and PARTIAL_20_5 both mean fills of 20, at most 5 of them.
						// A zero in either position becomes 1.
						if (numOfFills_ > fillSize_) {
							int t = numOfFills_;
							numOfFills_ = (int)fillSize_;
							fillSize_ = t;
						}
					}
		            // Set only after the whole suffix has parsed.
		            hasFillInstruction_ = true;
				} catch (Exception exc) {
					ELTSystem.getLogFacility().error().write(exc);
					ELTSystem.getLogFacility().error().write("*** Error processing message " + order.toString());
				}
			} else if (command_.equals("RESOURCE")) {
				numOfFills_ = 0;
				fillSize_ = 0;
				try {
					resourceName_ = instruction.substring(i + 1);
				} catch (Exception exc) {
					ELTSystem.getLogFacility().error().write(exc);
					ELTSystem.getLogFacility().error().write("*** Error processing message " + order.toString());
				}
			} else {
				numOfFills_ = 0;
				fillSize_ = 0;
				hasFillInstruction_ = false;
			}
		}
		
		/**
		 * Iterates the legs in map order, or returns an empty iterator for orders without legs.
		 */
		public Iterator<ELTBrokerSimulator.Leg> getLegIterator() {
			return legs_ != null ? legs_.values().iterator() : EmptyIterator.getInstance();
		}
		
		protected boolean isMultiLeg(ELTAppMessage request) {
			return ELTAppMessage.isOrderMultileg(request);
		}
		
		/**
		 * Rebuilds the leg map from the NoLegs groups, keyed by LegRefID. A leg whose id already
		 * existed keeps its Leg object, and so its filled size and value, across a replace. Legs
		 * without LegRefID are skipped, a repeated id ends up with the later group, and
		 * non-multileg requests leave the map as it was.
		 */
		protected void initializeLegs(ELTAppMessage request) {
			if (ELTAppMessage.isOrderMultileg(request)) {
				Map<String, ELTBrokerSimulator.Leg> legs = new HashMap<String, ELTBrokerSimulator.Leg>();
				for (Iterator<ELTFieldGroup> i = request.getFields().getFieldGroups(ELT.fieldNoLegs); i.hasNext();) {
					ELTFieldGroup legFields = i.next();
					ELTValue legRefId = legFields.getFieldValueIfSet(ELT.fieldLegRefID);
					if (legRefId != null) {
						String legRefIdStr = legRefId.stringValue();
						ELTBrokerSimulator.Leg leg = legs_ != null ? legs_.get(legRefIdStr) : null;
						if (leg == null) {
							leg = new ELTBrokerSimulator.Leg(legFields, this);
						} else {
							leg.setLegFieldGroup(legFields);
						}
						legs.put(legRefIdStr, leg);
					}
				}
				legs_ = legs;
			}
		}
		
		public MultiLegReportingType getMultiLegReportingType() {
			return multiLegReportingType;
		}
		
		public void setDefaultMultiLegReportingType(MultiLegReportingType multiLegReportingType) {
			this.defaultMultiLegReportingType = multiLegReportingType;
		}

		protected void setInstrumentId(String instrumentId) {
			this.instrument_ = instrumentId;
		}
		
		public boolean hasFillInstruction() {
			return hasFillInstruction_;
		}
		
		public String getInstrumentId() {
			return instrument_;
		}
		
		public String getSymbol() {
			ELTValue v = order_.getFieldValueIfSet(ELT.fieldSymbol);
			return v != null ? v.stringValue() : null;
		}
		
		public String getSymbolSfx() {
			ELTValue v = order_.getFieldValueIfSet(ELT.fieldSymbolSfx);
			return v != null ? v.stringValue() : null;
		}

		public String getCurrency() {
			ELTValue v = order_.getFieldValueIfSet(ELT.fieldCurrency);
			return v != null ? v.stringValue() : null;
		}

		public double getPrice() {
			ELTValue v = order_.getFieldValueIfSet(ELT.fieldPrice);
			return v != null ? v.doubleValue() : Double.NaN;
		}

		public double getStopPx() {
			ELTValue v = order_.getFieldValueIfSet(ELT.fieldStopPx);
			return v != null ? v.doubleValue() : Double.NaN;
		}
		
		public char getSide() {
			return order_.side();
		}

		public char getOrdType() {
			return order_.ordType();
		}

		public String getSecurityType() {
			ELTValue v = order_.getFieldValueIfSet(ELT.fieldSecurityType);
			return v != null ? v.stringValue() : null;
		}
		
		public boolean isForex() {
			String secType = getSecurityType();
			return secType != null && secType.equals(ELT.SECURITYTYPE_FOREIGN_EXCHANGE_CONTRACT);
		}
		
		/**
		 * Overridable; Leg calls it too, so a subclass changes the instrument key for whole orders
		 * and legs alike.
		 */
		public String resolveInstrument(ELTFieldGroup order) {
			return composeInstrumentForMessage(order);
		}
		
		public double getFilledSize() {
			return filledSize_;
		}
		
		public double getFilledValue() {
			return filledValue_;
		}

		public double getOrderQty() {
			return order_.orderQty();
		}
		
		public String getClOrdID() {
			return order_.clOrdID();
		}
		
		/**
		 * Defaults to 1 when the order has no contract multiplier.
		 */
		public double getContractMultiplier() {
			ELTValue v = order_.getFieldValueIfSet(ELT.fieldContractMultiplier);
			return v != null ? v.doubleValue() : 1.0;
		}
	}
	
	/**
	 * One multileg component, priced and filled through its quasi-order as if it were an order of
	 * its own. It keeps its own running fill totals, which sendFills and processTradeWithResource
	 * update.
	 */
	public static class Leg implements ITrade {
		private ELTFieldGroup legFieldGroup;
		private ELTFieldGroup quasiOrder;
		private ELTBrokerSimulator.Trade parentTrade;
		private String instrumentId;
		private double filledSize = 0.0;
		private double filledValue = 0.0;
		
		public Leg(ELTFieldGroup legFields, ELTBrokerSimulator.Trade parentTrade) {
			this.parentTrade = parentTrade;
			setLegFieldGroup(legFields);
		}

		/**
		 * Builds the quasi-order that createOrderFill uses as the request for leg fills. Its
		 * OrderQty is the parent quantity times LegRatioQty: a parent of 10 with ratio 2 gives 20,
		 * and a missing ratio counts as 1. parentTrade.order_ must already be set when this runs.
		 */
		public void setLegFieldGroup(ELTFieldGroup legFields) {
			// parent order
			ELTFieldGroup order = parentTrade.order_.getFields();
			ELTValue lr = legFields.getFieldValueIfSet(ELT.fieldLegRatioQty);
			//Ratio is used in case all Orders quantity are divided, but instead of 1 contract, 2 contracts are traded for example. 
			double ratio = lr != null ? lr.doubleValue() : 1.0;
			// resolve quasi-order
			ELTFieldGroup quasiOrder = new ELTFieldGroup();
			quasiOrder.setFieldValue(ELT.fieldOrderQty, order.getFieldValue(ELT.fieldOrderQty).doubleValue() * ratio);
			// copy values from order
			ELTBrokerSimulator.copyField(ELT.fieldSecurityType, order, quasiOrder);
			ELTBrokerSimulator.copyField(ELT.fieldClOrdID, order, quasiOrder);
			quasiOrder.setFieldValue(8, order.getProtocolVersion());
			ELTBrokerSimulator.copyField(ELT.fieldWireProtocolVersion, order, quasiOrder);
			ELTBrokerSimulator.copyFieldsFromLegFieldGroup(legFields, quasiOrder);
			// derive put/call of the quasi-order from the leg's CFI code (tag 608)
			ELTValue msgPutOrCallValue = legFields.getFieldValueIfSet(608);
			if ( msgPutOrCallValue != null ) {
				String msgPutOrCallString = msgPutOrCallValue.stringValue();
				// A value starting with OC marks a call and OP a put; any other value leaves
				// PutOrCall unset.
				if ( msgPutOrCallString.startsWith( "OC" ))
					quasiOrder.setFieldValue( ELT.fieldPutOrCall, ELT.PUTORCALL_CALL );
				else
				if ( msgPutOrCallString.startsWith( "OP" ))
					quasiOrder.setFieldValue( ELT.fieldPutOrCall, ELT.PUTORCALL_PUT );
			}
			this.legFieldGroup = legFields;
			this.quasiOrder = quasiOrder;
			// Computed last, after every field of the quasi-order has been set.
			this.instrumentId = parentTrade.resolveInstrument(quasiOrder);
		}
		
		public String getInstrumentId() {
			return instrumentId;
		}

		public String getSymbol() {
			ELTValue v = legFieldGroup.getFieldValueIfSet(ELT.fieldLegSymbol);
			return v != null ? v.stringValue() : null;
		}
		
		public String getSymbolSfx() {
			ELTValue v = legFieldGroup.getFieldValueIfSet(ELT.fieldLegSymbolSfx);
			return v != null ? v.stringValue() : null;
		}

		public String getSecurityType() {
			ELTValue v = legFieldGroup.getFieldValueIfSet(ELT.fieldLegSecurityType);
			return v != null ? v.stringValue() : null;
		}
		
		public String getCurrency() {
			ELTValue v = legFieldGroup.getFieldValueIfSet(ELT.fieldLegCurrency);
			// Falls back to the parent order's currency.
			return v != null ? v.stringValue() : parentTrade.getCurrency();
		}

		public char getSide() {
			ELTValue v = legFieldGroup.getFieldValueIfSet(ELT.fieldLegSide);
			// Returns the NUL character when the leg has no side.
			return v != null ? v.charValue() : '\0';
		}

		public double getPrice() {
			ELTValue v = legFieldGroup.getFieldValueIfSet(ELT.fieldLegPrice);
			return v != null ? v.doubleValue() : Double.NaN;
		}

		public double getStopPx() {
			// leg doesn't have stop prices
			return Double.NaN;
		}
		
		public char getOrdType() {
			// A leg with a price counts as a limit order and one without as a market order, which
			// decides how randomizeFillPrice moves its price.
			return Double.isNaN(getPrice()) ? ELT.ORDTYPE_MARKET : ELT.ORDTYPE_LIMIT; 
		}
		
		public boolean isForex() {
			String secType = getSecurityType();
			return secType != null && secType.equals(ELT.SECURITYTYPE_FOREIGN_EXCHANGE_CONTRACT);
		}
		
		public double getContractMultiplier() {
			ELTValue v = legFieldGroup.getFieldValueIfSet(ELT.fieldLegContractMultiplier);
			return v != null ? v.doubleValue() : 1.0;
		}

		public String getLegRefID() {
			ELTValue v = legFieldGroup.getFieldValueIfSet(ELT.fieldLegRefID);
			return v != null ? v.stringValue() : null;
		}
		
		public double getLegRatio() {
			ELTValue v = legFieldGroup.getFieldValueIfSet(ELT.fieldLegRatioQty);
			return v != null ? v.doubleValue() : 1.0;
		}
		
		public ELTFieldGroup getQuasiOrder() {
			return quasiOrder;
		}
		
		public ELTFieldGroup getLegFieldGroup() {
			return legFieldGroup;
		}
		
		public double getFilledSize() {
			return filledSize;
		}
		
		/**
		 * Quantity and value are added separately by callers after each leg fill.
		 */
		public void addFilledSize(double filledSize) {
			this.filledSize += filledSize;
		}
		
		public double getFilledValue() {
			return filledValue;
		}

		public void addFilledValue(double filledValue) {
			this.filledValue += filledValue;
		}

		public double getOrderQty() {
			// Computed on each call from the current parent order, so it follows a replaced
			// quantity.
			return parentTrade.getOrderQty() * getLegRatio();
		}

		public String getClOrdID() {
			return parentTrade.getClOrdID();
		}
	}
	
	/**
	 * Default processor, with one event queue, random generator and trade map per instance.
	 * processAppMessage and dispatchEvent both hold this object's monitor while calling into it,
	 * which also covers the shared report buffers below.
	 */
	public class OrderProcessor implements IOrderProcessor, IEventDispatcher<ELTAppMessage> {
		protected String name_;
		protected Random random_;
		protected EventQueue<ELTAppMessage> queue_;
		/**
		 * Report buffers passed back as the reuse argument of the builders; with reuseMessages on,
		 * each kind of report is rebuilt in the same group object on every call.
		 */
		protected ELTFieldGroup confirmFields_;
		protected ELTFieldGroup rejectFields_;
		protected ELTFieldGroup cancelRejectFields_;
		protected ELTFieldGroup closeFields_;
		protected ELTFieldGroup statusFields_;
		protected ELTFieldGroup fillFields_;
		
		/**
		 * processingOnTimerTick_ is true while processTimerEvent walks the trades.
		 * hasNextTimerTick_ is true while a tick is queued or running, so at most one tick waits
		 * in the queue.
		 */
		protected boolean processingOnTimerTick_ = false; 
		
		protected boolean hasNextTimerTick_ = false;
		protected TimerTask timerTask_ = null;
		/**
		 * Fill interval derived from the per-minute limit on the latest tick;
		 * calculateNextTradeFillTime compares it with the configured interval.
		 */
		protected long calculatedFillIntervalMillis_ = 0;

		//map from clOrdID to trade object
		private ObjectToObjectHashMap<String, Trade> tradesByClOrdId;

		public OrderProcessor(String groupId) {
			name_ = groupId;
			tradesByClOrdId = new ObjectToObjectHashMap<String, Trade>() ;
			// Seeded with the current time, so invented prices and random offsets differ from run
			// to run.
			random_ = new Random(System.currentTimeMillis());
			queue_ = new EventQueue<ELTAppMessage>(this, groupId);
			queue_.startDispatching();
			// A periodic task starts only when an interval or a per-minute limit is configured.
			// Its period is a third of the interval, kept between 25 and 250 ms: 1000 ms gives
			// 250, 300 gives 100 and 30 gives 25.
			if (instructionFillIntervalMillis_ > 0 || instructionFillLimitPerMin_> 0) {
				// create timer task to handle instruction fills and "resource"-based interactions
				final long delta = Math.min(250, Math.max(instructionFillIntervalMillis_/3, 25));
				timerTask_ = new TimerTask() {
					public void run() {
						synchronized (OrderProcessor.this) {
							// Takes the processor's monitor so the flag is not read while a tick
							// resets it; a tick already pending is not posted again.
							if (!hasNextTimerTick_) {
								hasNextTimerTick_ = true;
								queue_.postEvent(timerTickMessage);
							}
						}
					}
				};
				// The first run comes one period after scheduling.
				timer.schedule(timerTask_, delta, delta);
			}
		}
		
		/**
		 * Each request gets a new Trade built with the simulator's configured default reporting
		 * type.
		 */
		public Trade createTrade(ELTAppMessage order) {
			Trade trade = new Trade();
			trade.initialize(order, getMultiLegReportingType());
			return trade;
		}
		
		/**
		 * Runs on the queue's dispatching thread. The tick marker is recognised by identity, not
		 * by content. Other messages are dispatched in the same order as in processAppMessage,
		 * except that order lists, execution reports and trade capture reports are not handled
		 * here.
		 */
		public synchronized void dispatchEvent(ELTAppMessage message) {
			if (message == timerTickMessage) {
				processTimerEvent();
			} else if (isOriginalOrderMultileg(message)) {
				processOrderMultiLeg(message);
			} else if (isCorrectionMultilegOrder(message)) {
				processCorrectionMultilegOrder(message);
			} else if (ELTAppMessage.isOriginalOrder(message)) {
				processOrderSingle(message);
			} else if (ELTAppMessage.isCorrectionOrder(message)) {
				processCancelOrReplace(message);
			} else if (ELTAppMessage.isCancelOrder(message)) {
				processCancel(message);
			} else if (ELTAppMessage.isOrderStatusRequest(message)) {
				processStatusRequest(message);
			}
		}
		
		/**
		 * Gives each known trade a chance to fill, then recomputes the paced interval: with a
		 * limit of 120 fills per minute and 3 trades still waiting, each trade gets 120 / 3 = 40
		 * per minute, so 60000 / 40 = 1500 ms. With no waiting trades or no limit, the configured
		 * interval is used. An exception ends the current pass, but the finally block still clears
		 * the pending flag, so later ticks keep coming.
		 */
		protected synchronized void processTimerEvent() {
			try {
				// copy trades into separate array as tradesByClOrdId may be modified (trades added/removed) during trades processing
				Trade[] trades = new Trade[tradesByClOrdId.size()];
				tradesByClOrdId.values().toArray(trades);

				try {
					processingOnTimerTick_ = true;
					int tradesToExecute = 0;
					for (int idx = 0; idx < trades.length; idx++) {
						processTrade(trades[idx]);
						// if instructionFillLimitPerMin_ is specified, calculate how many trades we have to satisfy and use it to calculate next tick time
						if(instructionFillLimitPerMin_ > 0 && trades[idx].numOfFills_ > 0 && trades[idx].filledSize_ < trades[idx].order_.orderQty()) {
							tradesToExecute++;
						}
					}
					calculatedFillIntervalMillis_ = tradesToExecute > 0 ? Math.round(60 * 1000D / (instructionFillLimitPerMin_ / tradesToExecute)) : instructionFillIntervalMillis_;
				} finally {
					processingOnTimerTick_ = false;
					hasNextTimerTick_ = false;
					scheduleNextTimerTickIfNeeded();
				}
			} catch (Throwable th) {
				ELTSystem.getLogFacility().error().write(th);
			}
		}

		/**
		 * Acts only when no periodic timer task exists: the processor then drives itself by
		 * posting a tick whenever some trade still has planned fills and no tick is pending.
		 * Trades that use a resource file or have no fill plan never trigger ticks here.
		 */
		protected void scheduleNextTimerTickIfNeeded() {
			if (!hasNextTimerTick_ && timerTask_ == null) {
				boolean hasTradesToProcess = false;
				for(ObjectToObjectHashMap.Entry entry = (ObjectToObjectHashMap.Entry)(Object)tradesByClOrdId.getFirstEntry(); entry !=null; entry = (ObjectToObjectHashMap.Entry)(Object)tradesByClOrdId.getNextEntry() ) {
					Trade trade = (Trade)entry.getValue();
					if (trade.numOfFills_ > 0 && trade.filledSize_ < trade.order_.orderQty()) {
						// create timertick event to process next cycle
						hasTradesToProcess = true;
						break;
					}
				}
				if(hasTradesToProcess) {
					hasNextTimerTick_ = true;
					queue_.postEvent(timerTickMessage);
				}
			}
		}
			
		/**
		 * Empty hook called after a new trade is created and before its command is checked.
		 */
		protected void prepareTrade(Trade trade) {
		}
		
		/**
		 * The next fill time is the last fill plus the configured interval. When pacing asks for a
		 * longer interval, a random extra of up to twice the difference is added, which averages
		 * out to the paced interval: an interval of 1000 with a paced 1500 adds 0 to 1000 ms,
		 * about 500 on average.
		 */
		protected void calculateNextTradeFillTime(ELTBrokerSimulator.Trade trade) {
			trade.nextFillTime_ = trade.lastFillTime_ + instructionFillIntervalMillis_;
			if(calculatedFillIntervalMillis_ > instructionFillIntervalMillis_) {
				// if timer is slower than instructionFillIntervalMillis_ - add runtimeAdjustment here in a random fashion 
				long runtimeAdjustment = Math.round(Math.random()*2*(calculatedFillIntervalMillis_ - instructionFillIntervalMillis_));
				trade.nextFillTime_ += runtimeAdjustment;
			}
			if (ELTBrokerSimulator.DEBUG) {
				GlobalSystem.getLogFacility().debug().write(ELTBrokerSimulator.class.getSimpleName() + ": calculateNextTradeFillTime " + new Date(trade.nextFillTime_) + " (" + trade.toString() + ")");
			}
		}

		/**
		 * Posts the message to the queue, where dispatchEvent picks it up on the dispatching
		 * thread.
		 */
		public void processMessage(ELTAppMessage appMessage) {
			queue_.postEvent(appMessage);
		}

		/**
		 * Multileg orders take the same path as single orders; legs are handled inside Trade and
		 * sendFills.
		 */
		public void processOrderMultiLeg(ELTAppMessage request) {
			// default implementation doesn't care for a difference between joint order and multileg order
			processOrderSingle(request);
		}
		
		public void processCorrectionMultilegOrder(ELTAppMessage request) {
			// default implementation doesn't care for a difference between joint order and multileg order
			processCancelOrReplace(request);
		}
		
		/**
		 * Only connections that accept messages get reports; otherwise the order is logged and
		 * dropped without a trade. REJECT sends a reject and CANCEL sends an unsolicited cancel,
		 * and neither keeps a trade. Other orders are validated, confirmed unless the instruction
		 * is NOCONFIRM, and passed to processTrade, which fills them and stores them if they are
		 * still open.
		 */
		public void processOrderSingle(ELTAppMessage request) {
			try {
				if (DEBUG) {
					GlobalSystem.getLogFacility().debug().write(ELTBrokerSimulator.class.getSimpleName() + ": processOrderSingle " + request);
				}
				ELTEngineProxy engineProxy = ELTSystem.getEngineProxy();
				String receivedFromConnectionName = request.getFieldValue(ELT.fieldConnectionName).stringValue();
				if (engineProxy.isConnectionAcceptingMessages(new ELTConnectionName(receivedFromConnectionName))) {
					ELTBrokerSimulator.Trade trade = createTrade(request);
					prepareTrade(trade);
					if (trade.command_.equalsIgnoreCase("REJECT")) {
						rejectOrder(trade, null);
					} else if (trade.command_.equalsIgnoreCase("CANCEL")) {
						unsolicitedCancelOrder(trade, null);
					} else {
						String errMsg = validateOrder(trade);

						if (errMsg == null) {
							if (!trade.command_.equalsIgnoreCase("NOCONFIRM")) {
								confirmOrder(request, trade);
							}
							processTrade(trade);
						} else {
							rejectOrder(trade, errMsg);
						}
					}
				} else {
					ELTSystem.getLogFacility().error().write("*** Warning: Could not simulate report flow for message because not connected to " + receivedFromConnectionName + ": " + request.toString());
				}
			} catch (Exception exc) {
				ELTSystem.getLogFacility().error().write(exc);
				ELTSystem.getLogFacility().error().write("*** Error processing message " + request.toString());
			}
		}

		/**
		 * Looks up the trade by OrigClOrdID. Here the instruction is the whole Text, compared
		 * ignoring case but not split at underscores. The replace is refused as too late when the
		 * new quantity is below the filled amount, for example 60 filled and a new quantity of 50,
		 * or when the order is already full and the new quantity does not raise it; 100 of 100
		 * filled with a new quantity of 120 reopens the order.
		 */
		public void processCancelOrReplace(ELTAppMessage request) {
			try {
				ELTEngineProxy engineProxy = ELTSystem.getEngineProxy();
				String receivedFromConnectionName = request.getFieldValue(ELT.fieldConnectionName).stringValue();
				if (engineProxy.isConnectionAcceptingMessages(new ELTConnectionName(receivedFromConnectionName))) {
					String origOrderId = request.origClOrdID(); 

					Trade trade = tradesByClOrdId.get(origOrderId);

					if (trade == null) {
						rejectCancelReplace(request, ELT.CXLREJREASON_UNKNOWN_ORDER, "Cannot modify an unknown order");
						return;
					}
					String instruction = request.getFieldValue(ELT.fieldText).stringValue();
					boolean isReject = instruction.equalsIgnoreCase("REJECT");
					if (isReject || request.orderQty() < trade.filledSize_) {
						// if orderqty < filled size or reject directive in instruction - give error
						rejectCancelReplace(request, ELT.CXLREJREASON_TOO_LATE_TO_CANCEL, isReject ? "Simulated Reject" : "Greater qty was filled.");
						return;
					} else if (trade.filledSize_ >= trade.order_.orderQty() && request.orderQty() <= trade.order_.orderQty()) {
						// the order is already filled and the replace doesn't raise its qty - send error
						rejectCancelReplace(request, ELT.CXLREJREASON_TOO_LATE_TO_CANCEL, "Order is filled already.");
						return;
					}

					// CANCEL on a replace cancels the existing trade unsolicited and forgets it.
					if (instruction.equalsIgnoreCase("CANCEL")) {
						unsolicitedCancelOrder(trade, null);
						removeFromCollections(trade);
					} else {
						// The new request is validated as a throwaway Trade; by default only its
						// quantity is checked.
						String errMsg = validateOrder(createTrade(request));
						if (errMsg == null) {
							if (!instruction.equalsIgnoreCase("NOCONFIRM")) {
								confirmOrder(request, trade);
							}
							// The order of steps matters: the pending-replace confirmation and the
							// REPLACED close are built while trade.order_ is still the old order,
							// and only then does setOrder switch the trade to the request, keeping
							// its fill totals and the legs whose ids remain. processTrade then
							// stores it under the new ClOrdID and drops the entry under the old
							// one.
							closeOrder(request, trade, ELT.ORDSTATUS_REPLACED);
							trade.setOrder(request);
							processTrade(trade);
							// Needed when no periodic timer runs, so the replaced trade's further
							// fills get a tick.
							scheduleNextTimerTickIfNeeded();
						} else {
							rejectCancelReplace(request, ELT.CXLREJREASON_TOO_LATE_TO_CANCEL, errMsg);
						}
					}
				} else {
					ELTSystem.getLogFacility().error().write("*** Warning: Could not simulate report flow for message because not connected to " + receivedFromConnectionName + ": " + request.toString());
				}
			} catch (Exception exc) {
				ELTSystem.getLogFacility().error().write(exc);
				ELTSystem.getLogFacility().error().write("*** Error processing message " + request.toString());
			}
		}

		/**
		 * Refused as too late once the filled amount reaches the order quantity. Otherwise a
		 * pending-cancel confirmation (unless the Text is NOCONFIRM), a CANCELED report and
		 * removal of the trade follow, in that order.
		 */
		public void processCancel(ELTAppMessage request) {
			try {
				ELTEngineProxy engineProxy = ELTSystem.getEngineProxy();
				String receivedFromConnectionName = request.getFieldValue(ELT.fieldConnectionName).stringValue();
				if (engineProxy.isConnectionAcceptingMessages(new ELTConnectionName(receivedFromConnectionName))) {
					String origOrderId = request.origClOrdID(); 

					Trade trade = tradesByClOrdId.get(origOrderId);
					
					if (trade == null) {
						rejectCancelReplace(request, ELT.CXLREJREASON_UNKNOWN_ORDER, "Cannot cancel an unknown order");
						return;
					}
					String instruction = request.getFieldValue(ELT.fieldText).stringValue();
					boolean isReject = instruction.equalsIgnoreCase("REJECT");
					if (isReject || trade.order_.orderQty() <= trade.filledSize_) {
						rejectCancelReplace(request, ELT.CXLREJREASON_TOO_LATE_TO_CANCEL, isReject ? "Simulated Reject" : "Greater qty was filled.");
						return;
					}

					if (!instruction.equalsIgnoreCase("NOCONFIRM")) {
						confirmOrder(request, trade);
					}
					closeOrder(request, trade, ELT.ORDSTATUS_CANCELED);
					removeFromCollections(trade);
					
				} else {
					ELTSystem.getLogFacility().error().write("*** Warning: Could not simulate report flow for message because not connected to " + receivedFromConnectionName + ": " + request.toString());
				}
			} catch (Exception exc) {
				ELTSystem.getLogFacility().error().write(exc);
				ELTSystem.getLogFacility().error().write("*** Error processing message " + request.toString());
			}
		}

		/**
		 * Unlike cancels and replaces, the lookup uses the request's own ClOrdID. An unknown order
		 * or a REJECT text is answered with a don't-know-trade report.
		 */
		public void processStatusRequest(ELTAppMessage request) {
			try {
				ELTEngineProxy engineProxy = ELTSystem.getEngineProxy();
				String receivedFromConnectionName = request.getFieldValue(ELT.fieldConnectionName).stringValue();
				if (engineProxy.isConnectionAcceptingMessages(new ELTConnectionName(receivedFromConnectionName))) {
					String clOrdId = request.clOrdID();
					Trade trade = tradesByClOrdId.get(clOrdId);

					if (trade == null) {
						rejectStatusRequest(request, "Cannot report status for unknown order");
						return;
					}
					String instruction = request.getFieldValue(ELT.fieldText).stringValue();
					boolean isReject = instruction.equalsIgnoreCase("REJECT");
					if (isReject) {
						rejectStatusRequest(request, "Simulated Reject");
						return;
					}
					statusOrder(request, trade);
				} else {
					ELTSystem.getLogFacility().error().write("*** Warning: Could not simulate report flow for message because not connected to " + receivedFromConnectionName + ": " + request.toString());
				}
			} catch (Exception exc) {
				ELTSystem.getLogFacility().error().write(exc);
				ELTSystem.getLogFacility().error().write("*** Error processing message " + request.toString());
			}
		}

		/**
		 * Execution reports and trade capture reports reach these from processAppMessage and are
		 * ignored by default.
		 */
		public void processExecutionReport(ELTAppMessage message) {
		}
		
		public void processTradeCaptureReport(ELTAppMessage message) {
		}
		
		/**
		 * The NaN test is needed because NaN <= 0 is false.
		 */
		protected String validateOrder(ELTBrokerSimulator.Trade trade) {
			double qty = trade.order_.orderQty();
			return qty <= 0 || Double.isNaN(qty) ? "Incorrect OrderQty " + qty : null;
		}

		/**
		 * Fills only while the order is not full: a fill plan fills once its next fill time has
		 * come, a resource file is played in full and the trade dropped at once, and a trade
		 * without a plan goes to processNoInstructionsTrade. An order still not full is then
		 * cancelled if its time in force is fill-or-kill or immediate-or-cancel, and kept
		 * otherwise. A full order stays in the map until orderReopenTimeoutMillis has passed since
		 * its last fill, after which a later tick removes it.
		 */
		protected void processTrade(ELTBrokerSimulator.Trade trade) throws Exception {
			if (trade.filledSize_ < trade.order_.orderQty()) {
				if (trade.numOfFills_ > 0) {
					if (System.currentTimeMillis() >= trade.nextFillTime_) {
						fillOrder(trade, trade.fillSize_);
					}
				} else if (trade.resourceName_ != null) {
					processTradeWithResource(trade);
					removeFromCollections(trade);
					return;
				} else if (!trade.hasFillInstruction()) {
					// trades without a fill instruction are left to processNoInstructionsTrade
					processNoInstructionsTrade(trade);
				}
			}

			if (trade.filledSize_ < trade.order_.orderQty()) {
				if (isFOKorIOCorder(trade.order_)) {
					// immediately cancel the order for FoK, IoC 
					unsolicitedCancelOrder(trade, "Cannot fill (TIF=FoK/IoC)");
					removeFromCollections(trade);
				} else if (!tradesByClOrdId.containsKey(trade.order_.clOrdID())) {
					addToCollections(trade);
				}
			} else {
				// check here for timeout after Fill
				// once the reopen timeout has passed since the last fill the filled trade is dropped
				if (System.currentTimeMillis() - trade.lastFillTime_ >= orderReopenTimeoutMillis) {
					removeFromCollections(trade);
				} else if(!tradesByClOrdId.containsKey(trade.order_.clOrdID())) {
					addToCollections(trade);
				}
			}
		}
		
		
		/**
		 * Plays a tab-separated fill file in one call. The header row gives field ids, which are
		 * mapped to tags through the protocol metadata of the order's version; columns whose tag
		 * is negative are skipped. Each later row becomes one fill report with its non-empty cells
		 * set as fields, and rows without positive LastShares and LastPx are skipped with a
		 * warning.
		 */
		protected void processTradeWithResource(ELTBrokerSimulator.Trade trade) throws Exception {
			final String fieldDelimiter = "\t"; //the delimiter for the text file is tab (\t) by default
			final String path = trade.resourceName_;
			ELTSystem.getLogFacility().debug().write("Order: " + trade.order_.clOrdID() + ", importing fills from resource: " + path);
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(path));
				
				String text;
				
				String header;
				if ((header = br.readLine()) != null) {
					String[] headerLine = UtilityFunctions.getTokens(header, fieldDelimiter, true, false);
					
					ELTAppMessage order = trade.order_;
					FieldsMetaData fieldsMetaData = ELTSystem.protocol().getFieldsMetaData(order.protocolVersion());
					int fieldsCount = headerLine.length;
					int[] fieldTags = new int[fieldsCount];
					for (int i=0; i< fieldsCount; i++) {
						fieldTags[i] = headerLine[i] != null ? fieldsMetaData.getFieldTagById(headerLine[i]) : -1;
					}
					
					ELTConnectionName connectionName = new ELTConnectionName(order.getFieldValue(ELT.fieldConnectionName).stringValue());
					String orderId = createOrderID(order);
					
					// preallocate leg map for quick leg retrieving
					Map<String, ELTBrokerSimulator.Leg> legsMap = null;
					// Leg lookup by LegRefID, built only for multileg trades.
					if (trade.getMultiLegReportingType() != null) {
						legsMap = new HashMap<String, ELTBrokerSimulator.Leg>();
						for (Iterator<ELTBrokerSimulator.Leg> legIterator = trade.getLegIterator(); 
								legIterator.hasNext();) {
							ELTBrokerSimulator.Leg leg = legIterator.next();
							legsMap.put(leg.getLegRefID(), leg);
						}
					}
					while ((text = br.readLine()) != null) {
						String[] line = UtilityFunctions.getTokens(text, fieldDelimiter, false, false);
						ELTFieldGroup request = new ELTFieldGroup(ELT.msgExecutionReport, order.protocolVersion());

						for (int i=0; i< fieldsCount; i++) {
							if (fieldTags[i] >= 0 && line[i] != null && line[i].length() > 0) {
								request.setFieldValue(fieldTags[i], line[i]);
							}
						}
						
						ELTValue lastMktValue = request.getFieldValueIfSet(ELT.fieldLastMkt);
						String lastMkt = lastMktValue != null ? lastMktValue.stringValue() : null;
						double lastShares = request.getFieldValue(ELT.fieldLastShares).doubleValue();
						double lastPx = request.getFieldValue(ELT.fieldLastPx).doubleValue();
						if (lastShares > 0 && lastPx > 0) {
							if (trade.getMultiLegReportingType() != null) {
								ELTValue legRefIdValue = request.getFieldValueIfSet(ELT.fieldLegRefID);
								// Rows with a LegRefID fill that leg and update only its totals;
								// rows without one fill the whole order. Each report starts as a
								// clone of the row, and the row is added again last, so values
								// from the file replace the computed ones whether or not messages
								// are reused.
								if (legRefIdValue != null) {
									ELTBrokerSimulator.Leg leg = legsMap.get(legRefIdValue.stringValue());
									if (leg != null) { // filter only fills that relate to some leg, not to the whole multileg order
										fillFields_ = createOrderFill(request.clone(), leg.getQuasiOrder(), lastShares, lastPx, orderId, lastMkt, leg.getFilledSize(), leg.getFilledValue(), random_);
										copyFieldsFromLegFieldGroup(leg.getLegFieldGroup(), fillFields_);
										fillFields_.setFieldValue(ELT.fieldMultiLegReportingType, ELT.MLREPORTTYPE_INDIVIDUAL_LEG);
										fillFields_.setFieldValue(ELT.fieldLegRefID, legRefIdValue);
										// order of parameters - we clone request msg and explicitly setup msgLeg* fields
										// then override them by fields in request (if any of them are set there)
										fillFields_.addFieldsFromGroup(request);
										sendMessage(connectionName, fillFields_);
										leg.addFilledSize(lastShares);
										leg.addFilledValue(lastShares*lastPx);
									} else {
										ELTSystem.getLogFacility().error().write("Unknown legRefID: " + legRefIdValue + " in line " + text);
									}
								} else { // filter only reports for the whole Multileg order
									fillFields_ = createOrderFill(request.clone(), order.getFields(), trade, lastShares, lastPx, orderId, lastMkt, random_);
									fillFields_.setFieldValue(ELT.fieldMultiLegReportingType, ELT.MLREPORTTYPE_MULTILEG_SECURITY);
									fillFields_.removeField(ELT.fieldLegRefID);
									fillFields_.addFieldsFromGroup(request);
									sendMessage(connectionName, fillFields_);
									trade.filledSize_+=lastShares;
									trade.filledValue_+=lastShares*lastPx;
								}
							} else {
								fillFields_ = createOrderFill(request.clone(), order.getFields(), trade, lastShares, lastPx, orderId, lastMkt, random_);
								fillFields_.addFieldsFromGroup(request);
								sendMessage(connectionName, fillFields_);
								trade.filledSize_+=lastShares;
								trade.filledValue_+=lastShares*lastPx;
							}
							// The fill time is updated for each row, so the reopen timeout counts
							// from the last row.
							trade.lastFillTime_ = System.currentTimeMillis();
							calculateNextTradeFillTime(trade);
						} else {
							ELTSystem.getLogFacility().warning().write("No lastQty/lastPx, skipping line : " + text);
						}
					}
				} else {
					ELTSystem.getLogFacility().warning().write("Order: " + trade.order_.clOrdID() + ", could not import fills, resource is empty: " + path);
				}
			} finally {
				if (br != null) {
					try {br.close();}
					catch (Throwable th) {} //silently swallow failures on closing the reader 
				}
			}
		}

		/**
		 * Invoked for a trade that has no fill instruction. Does nothing by default.
		 * 
		 * @param trade instance of non-instruction order
		 * @throws Exception thrown by overriding implementations
		 */
		protected void processNoInstructionsTrade(ELTBrokerSimulator.Trade trade) throws Exception {
		}
		
		/**
		 * Only fill-or-kill and immediate-or-cancel count; any other time in force keeps an
		 * unfilled order open.
		 */
		protected boolean isFOKorIOCorder(ELTAppMessage order) {
			char tif = order.getFieldValue(ELT.fieldTimeInForce).charValue();
			return tif == ELT.TIMEINFORCE_FILL_OR_KILL || tif == ELT.TIMEINFORCE_IMMEDIATE_OR_CANCEL;
		}
		
		protected void addToCollections(Trade trade) {
			// we can reopen the order using the same origclordId (the same clordId is possible if the order has been closed before)
			// so we remove the trade stored under the origclordId and add the trade under its clordId
			removeFromCollections(trade, trade.order_.origClOrdID());
			tradesByClOrdId.put(trade.order_.clOrdID(), trade);
			// After storing, a tick is posted if the processor has no periodic timer and none is
			// pending.
			scheduleNextTimerTickIfNeeded();
			if (DEBUG) {
				GlobalSystem.getLogFacility().debug().write(ELTBrokerSimulator.class.getSimpleName() + ": addToCollections " + trade.order_.clOrdID() + " (" + trade.toString() + ")");
			}
		}
		
		protected final void removeFromCollections(ELTBrokerSimulator.Trade trade) {
			// remove by both clOrdId and orig clordId
			removeFromCollections(trade, trade.order_.clOrdID());
			removeFromCollections(trade, trade.order_.origClOrdID());
			// Called after both keys are removed, even when the trade was stored under neither.
			onTradeRemoved(trade);
		}
		
		/**
		 * Removes whatever is stored under the key, whether or not it is this trade; the trade is
		 * used only for the debug trace.
		 */
		protected void removeFromCollections(ELTBrokerSimulator.Trade trade, String sort) {
			tradesByClOrdId.remove(sort);
			if (DEBUG) {
				GlobalSystem.getLogFacility().debug().write(ELTBrokerSimulator.class.getSimpleName() + ": removeFromCollections " + sort + " (" + trade.toString() + ")");
			}
		}
		
		protected void onTradeRemoved(Trade trade) {
			if (DEBUG) {
				GlobalSystem.getLogFacility().debug().write(ELTBrokerSimulator.class.getSimpleName() + ": onTradeRemoved  (" + trade.toString() + ")");
			}
		}

		/**
		 * LegsOnly sends one confirmation per NoLegs group, each rebuilt in the same buffer from
		 * the request, then given the leg's fields, scaled by its ratio and tagged with its
		 * LegRefID. Every other type sends one report for the whole order, marked as a multileg
		 * security only for multileg trades. LegRefID is removed there because a reused buffer may
		 * still hold one from a leg report.
		 */
		protected void confirmOrder(ELTAppMessage request, Trade trade) throws Exception {
			ELTConnectionName connectionName = new ELTConnectionName(request.getFieldValue(ELT.fieldConnectionName).stringValue());
			String orderId = createOrderID(request);
			if (trade.getMultiLegReportingType() == MultiLegReportingType.LegsOnly) {
				for (Iterator<ELTFieldGroup> i = trade.order_.getFields().getFieldGroups(ELT.fieldNoLegs); i.hasNext();) {
					ELTFieldGroup multilegFieldGroup = i.next();
					confirmFields_ = createOrderConfirmation(confirmFields_, request.getFields(), orderId);
					fillExecFieldsFromOriginalOrder(confirmFields_, trade, false);
					copyFieldsFromLegFieldGroup(multilegFieldGroup, confirmFields_);
					adjustExecFieldsForLegRatio(confirmFields_, multilegFieldGroup.getFieldIfSet(ELT.fieldLegRatioQty));
					confirmFields_.setFieldValue(ELT.fieldMultiLegReportingType, ELT.MLREPORTTYPE_INDIVIDUAL_LEG);
					confirmFields_.setFieldValue(ELT.fieldLegRefID, multilegFieldGroup.getFieldValue(ELT.fieldLegRefID));
					sendMessage(connectionName, confirmFields_);
				}
			} else {
				confirmFields_ = createOrderConfirmation(confirmFields_, request.getFields(), orderId);
				fillExecFieldsFromOriginalOrder(confirmFields_, trade, false);
				if (trade.getMultiLegReportingType() != null) {
					confirmFields_.setFieldValue(ELT.fieldMultiLegReportingType, ELT.MLREPORTTYPE_MULTILEG_SECURITY);
				}
				confirmFields_.removeField(ELT.fieldLegRefID);
				sendMessage(connectionName, confirmFields_);
			}
		}

		/**
		 * Same per-leg or whole-order pattern as confirmOrder. LeavesQty is 0 for every status
		 * except REPLACED, where it is the reported OrderQty minus the filled amount because the
		 * order lives on.
		 */
		protected void closeOrder(ELTAppMessage request, Trade trade, char status) throws Exception {
			ELTConnectionName connectionName = new ELTConnectionName(request.getFieldValue(ELT.fieldConnectionName).stringValue());
			String orderId = createOrderID(request);
			ELTAppMessage order = trade.order_;
			if (trade.getMultiLegReportingType() == MultiLegReportingType.LegsOnly) {
				for (Iterator<ELTFieldGroup> i = order.getFields().getFieldGroups(ELT.fieldNoLegs); i.hasNext();) {
					ELTFieldGroup multilegFieldGroup = i.next();
					closeFields_ = createOrderClose(closeFields_, request.getFields(), status, orderId, null, order);
					fillExecFieldsFromOriginalOrder(closeFields_, trade, status != ELT.ORDSTATUS_REPLACED);
					copyFieldsFromLegFieldGroup(multilegFieldGroup, closeFields_);
					adjustExecFieldsForLegRatio(closeFields_, multilegFieldGroup.getFieldIfSet(ELT.fieldLegRatioQty));
					closeFields_.setFieldValue(ELT.fieldMultiLegReportingType, ELT.MLREPORTTYPE_INDIVIDUAL_LEG);
					closeFields_.setFieldValue(ELT.fieldLegRefID, multilegFieldGroup.getFieldValue(ELT.fieldLegRefID));
					sendMessage(connectionName, closeFields_);
				}
			} else {
				closeFields_ = createOrderClose(closeFields_, request.getFields(), status, orderId, null, order);
				fillExecFieldsFromOriginalOrder(closeFields_, trade, status != ELT.ORDSTATUS_REPLACED);
				if (trade.getMultiLegReportingType() != null) {
					closeFields_.setFieldValue(ELT.fieldMultiLegReportingType, ELT.MLREPORTTYPE_MULTILEG_SECURITY);
				}
				closeFields_.removeField(ELT.fieldLegRefID);
				sendMessage(connectionName, closeFields_);
			}
		}

		/**
		 * Status follows the filled amount: with OrderQty 100, nothing filled gives NEW, 40 gives
		 * PARTIALLY_FILLED and 100 gives FILLED. The report is built from the stored order; only
		 * the order id comes from the status request.
		 */
		protected void statusOrder(ELTAppMessage request, Trade trade) throws Exception {
			double qty = trade != null ? trade.filledSize_ : 0;
			if (Double.isNaN(qty)) qty = 0;
			double orderQty = trade.order_.getFieldValue(ELT.fieldOrderQty).doubleValue();
			char status = qty > 0 ? qty < orderQty ? ELT.ORDSTATUS_PARTIALLY_FILLED : ELT.ORDSTATUS_FILLED : ELT.ORDSTATUS_NEW;
			ELTConnectionName connectionName = new ELTConnectionName(request.getFieldValue(ELT.fieldConnectionName).stringValue());
			String orderId = createOrderID(request);
			ELTAppMessage order = trade.order_;
			if (trade.getMultiLegReportingType() == MultiLegReportingType.LegsOnly) {
				for (Iterator<ELTFieldGroup> i = order.getFields().getFieldGroups(ELT.fieldNoLegs); i.hasNext();) {
					ELTFieldGroup multilegFieldGroup = i.next();
					statusFields_ = createOrderStatus(statusFields_, orderId, status, order);
					fillExecFieldsFromOriginalOrder(statusFields_, trade, false);
					copyFieldsFromLegFieldGroup(multilegFieldGroup, statusFields_);
					adjustExecFieldsForLegRatio(statusFields_, multilegFieldGroup.getFieldIfSet(ELT.fieldLegRatioQty));
					statusFields_.setFieldValue(ELT.fieldMultiLegReportingType, ELT.MLREPORTTYPE_INDIVIDUAL_LEG);
					statusFields_.setFieldValue(ELT.fieldLegRefID, multilegFieldGroup.getFieldValue(ELT.fieldLegRefID));
					sendMessage(connectionName, statusFields_);
				}
			} else {
				statusFields_ = createOrderStatus(statusFields_, orderId, status, order);
				fillExecFieldsFromOriginalOrder(statusFields_, trade, false);
				if (trade.getMultiLegReportingType() != null) {
					statusFields_.setFieldValue(ELT.fieldMultiLegReportingType, ELT.MLREPORTTYPE_MULTILEG_SECURITY);
				}
				statusFields_.removeField(ELT.fieldLegRefID);
				sendMessage(connectionName, statusFields_);
			}
		}

		/**
		 * Rejects carry LeavesQty 0, and reuse of the reject buffer follows reuseMessages through
		 * createOrderRejectInternal.
		 */
		protected void rejectOrder(ELTBrokerSimulator.Trade trade, String errMsg) throws Exception {
			ELTAppMessage order = trade.order_;
			ELTConnectionName connectionName = new ELTConnectionName(order.getFieldValue(ELT.fieldConnectionName).stringValue());
			String orderId = createOrderID(order);
			if (trade.getMultiLegReportingType() == MultiLegReportingType.LegsOnly) {
				for (Iterator<ELTFieldGroup> i = order.getFields().getFieldGroups(ELT.fieldNoLegs); i.hasNext();) {
					ELTFieldGroup multilegFieldGroup = i.next();
					rejectFields_ = createOrderRejectInternal(rejectFields_, order.getFields(), orderId, errMsg);
					fillExecFieldsFromOriginalOrder(rejectFields_, trade, true);
					copyFieldsFromLegFieldGroup(multilegFieldGroup, rejectFields_);
					adjustExecFieldsForLegRatio(rejectFields_, multilegFieldGroup.getFieldIfSet(ELT.fieldLegRatioQty));
					rejectFields_.setFieldValue(ELT.fieldMultiLegReportingType, ELT.MLREPORTTYPE_INDIVIDUAL_LEG);
					rejectFields_.setFieldValue(ELT.fieldLegRefID, multilegFieldGroup.getFieldValue(ELT.fieldLegRefID));
					sendMessage(connectionName, rejectFields_);
				}
			} else {
				rejectFields_ = createOrderRejectInternal(rejectFields_, order.getFields(), orderId, errMsg);
				fillExecFieldsFromOriginalOrder(rejectFields_, trade, true);
				if (trade.getMultiLegReportingType() != null) {
					rejectFields_.setFieldValue(ELT.fieldMultiLegReportingType, ELT.MLREPORTTYPE_MULTILEG_SECURITY);
				}
				rejectFields_.removeField(ELT.fieldLegRefID);
				sendMessage(connectionName, rejectFields_);
			}
		}
		
		/**
		 * The order id is derived from the cancel or replace request's own ClOrdID.
		 */
		protected void rejectCancelReplace(ELTAppMessage request, int reasonCode, String errMsg) throws Exception {
			cancelRejectFields_ = createOrderCancelReplaceReject(cancelRejectFields_, request.getFields(), createOrderID(request), reasonCode, errMsg);
			String receivedFromConnectionName = request.getFieldValue(ELT.fieldConnectionName).stringValue();
			sendMessage(new ELTConnectionName(receivedFromConnectionName), cancelRejectFields_);
		}
		
		/**
		 * Sets OrderID on the incoming request when it is missing, so the don't-know-trade report
		 * built from it carries one.
		 */
		protected void rejectStatusRequest(ELTAppMessage request, String errMsg) throws Exception {
			if (!request.isFieldSet(ELT.fieldOrderID)) {
				request.setFieldValue(ELT.fieldOrderID, createOrderID(request));
			}
			ELTFieldGroup reject = ELTUtilityFunctions.createDontKnowTradeReport(request.getFields(), ELT.DKREASON_OTHER, errMsg);
			String receivedFromConnectionName = request.getFieldValue(ELT.fieldConnectionName).stringValue();
			sendMessage(new ELTConnectionName(receivedFromConnectionName), reject);
		}
		
		/**
		 * Sends CANCELED with the text Simulated Cancel and LeavesQty 0 without any request:
		 * createOrderClose takes both ids from the order itself. Removing the trade is left to the
		 * caller.
		 */
		protected void unsolicitedCancelOrder(ELTBrokerSimulator.Trade trade, String errMsg) throws Exception {
			ELTAppMessage order = trade.order_;
			ELTConnectionName connectionName = new ELTConnectionName(order.getFieldValue(ELT.fieldConnectionName).stringValue());
			String orderId = createOrderID(order);
			if (trade.getMultiLegReportingType() == MultiLegReportingType.LegsOnly) {
				for (Iterator<ELTFieldGroup> i = order.getFields().getFieldGroups(ELT.fieldNoLegs); i.hasNext();) {
					ELTFieldGroup multilegFieldGroup = i.next();
					closeFields_ = createOrderClose(closeFields_, null, ELT.ORDSTATUS_CANCELED, orderId, "Simulated Cancel", order);
					fillExecFieldsFromOriginalOrder(closeFields_, trade, true);
					copyFieldsFromLegFieldGroup(multilegFieldGroup, closeFields_);
					adjustExecFieldsForLegRatio(closeFields_, multilegFieldGroup.getFieldIfSet(ELT.fieldLegRatioQty));
					closeFields_.setFieldValue(ELT.fieldMultiLegReportingType, ELT.MLREPORTTYPE_INDIVIDUAL_LEG);
					closeFields_.setFieldValue(ELT.fieldLegRefID, multilegFieldGroup.getFieldValue(ELT.fieldLegRefID));
					sendMessage(connectionName, closeFields_);
				}
			} else {
				closeFields_ = createOrderClose(closeFields_, null, ELT.ORDSTATUS_CANCELED, orderId, "Simulated Cancel", order);
				fillExecFieldsFromOriginalOrder(closeFields_, trade, true);
				if (trade.getMultiLegReportingType() != null) {
					closeFields_.setFieldValue(ELT.fieldMultiLegReportingType, ELT.MLREPORTTYPE_MULTILEG_SECURITY);
				}
				closeFields_.removeField(ELT.fieldLegRefID);
				sendMessage(connectionName, closeFields_);
			}
			// mark the trade as completely done so that no more fills are produced
			trade.filledValue_ = Double.MAX_VALUE;
			// A filled size of Double.MAX_VALUE exceeds any order quantity, so processTrade,
			// fillOrder and the tick scheduler all treat the trade as done.
			trade.filledSize_ = Double.MAX_VALUE;
		}
		
		/**
		 * Keeps filling in one call until the order is full, the remaining fill count reaches zero
		 * or no price is found; the next fill time is checked only by processTrade before the
		 * call. Each fill is clipped to what remains: an order of 100 in fills of 34 gives 34, 34
		 * and then 32. The order quantity is truncated to an integer here, as in setOrder.
		 */
		protected void fillOrder(Trade trade, double qty) throws Exception {
			ELTAppMessage order = trade.order_;
			ELTConnectionName connectionName = new ELTConnectionName(order.getFieldValue(ELT.fieldConnectionName).stringValue());
			String orderId = createOrderID(order);
			double fullQty = (int)order.orderQty();
			while (qty > 0 && trade.filledSize_ < fullQty && 0 < trade.numOfFills_) {
				qty = fullQty - trade.filledSize_ > qty ? qty : fullQty - trade.filledSize_;
				double lastPx = sendFills(trade, qty, connectionName, orderId);
				// A NaN price means nothing was sent, so the totals and fill count stay unchanged
				// and the loop ends; a later tick tries again.
				if (Double.isNaN(lastPx)) {
					// just skip it
					break;
				}
				--trade.numOfFills_;
				trade.filledSize_+=qty;
				trade.filledValue_+=qty*lastPx;
				trade.lastFillTime_ = System.currentTimeMillis();
				calculateNextTradeFillTime(trade);
			}
		}

		/**
		 * Sends the fill executions for the Trade. For "No legs" and "Double Fills" multilegreporting types a fill for
		 * the whole order is sent; for all types other than "No legs" a fill is sent for each leg.
		 *  
		 * @param trade - trade for which fills are sent
		 * @param lastQty - size of last qty
		 * @param connectionName - broker simulator connection name
		 * @param orderId - order id to be mentioned in ExecutionReport as OrderID field value
		 * @return - the last filled price of trade or {@link Double#NaN} if invalid (all components of multileg security had no valid price or all the legs were not filled with a correct price)
		 * 
		 * @throws Exception
		 */
		protected double sendFills(Trade trade, double lastQty, ELTConnectionName connectionName, String orderId) throws Exception {
			double lastPx = Double.NaN;
			ELTAppMessage order = trade.order_;
			String lastMkt = getLastMkt(trade, random_);
			MultiLegReportingType multiLegReportingType = trade.getMultiLegReportingType();
			if (multiLegReportingType != null) {
				// for multileg the trade price is the sum of leg prices ( using signs according to side), so make sure all component have a valid price
				// like in stock space, price=0 is hardly possible in reality
				boolean allLegsPriced = true;

				// this map contains leg prices for the subsequent LegFilled events
				ObjectToDoubleHashMap legFillPricesMap = null;

				Iterator<ELTBrokerSimulator.Leg> legIterator = trade.getLegIterator();
				if (legIterator.hasNext()) {
					legFillPricesMap = new ObjectToDoubleHashMap();
					double multileggPrice = 0;
					boolean isForex = false;
					while (legIterator.hasNext()) {
						ELTBrokerSimulator.Leg leg = legIterator.next();
						double lastPxForTrade = getFillPriceForTrade(leg);
						if (Double.isNaN(lastPxForTrade)) {
							allLegsPriced = false;
							legFillPricesMap = null;
							break;
						}
						isForex |= leg.isForex();
						legFillPricesMap.put(leg.getLegRefID(), lastPxForTrade);
						// Each leg contributes multiplier × price × ratio, added for buy legs and
						// subtracted otherwise: a buy leg at 10 with ratio 1 and a sell leg at 4
						// with ratio 2, both with multiplier 1, net 10 - 8 = 2.
						double legQty = leg.getContractMultiplier()*lastPxForTrade*leg.getLegRatio();
						// for multileg quantity is not really a factor determining price, as
						// 1x1 legs is a arbitrage and cost 0, while 10x10 legs will cost 10
						if (ELTAppMessage.isBuySide(leg.getSide())) {
							multileggPrice += legQty;
						} else {
							multileggPrice -= legQty;
						}
					}
					// The net is divided by the order's contract multiplier and rounded to one
					// more decimal than the instrument uses, 3 or 7 places. A limit order is
					// filled only if that price is at most its limit and a stop order only if it
					// is at least its stop price; otherwise NaN is returned and nothing is sent.
					if (allLegsPriced) {
						// the price for a multileg is the sum of all of its legs (convention)
						lastPx = UtilityFunctions.roundToPrecision(multileggPrice/trade.getContractMultiplier(), getPrecision(isForex)+1, RoundingMode.HALF_UP);
						// for synthetic multileg - compare netted price with FillPrice. In case of limit order fill price should be <= limit price
						if (ELTAppMessage.isLimitOrdType(trade.getOrdType())) {
							allLegsPriced = lastPx <= trade.getPrice();
							if (!allLegsPriced) {
								ELTSystem.getLogFacility().debug().write("Fills are not sent because price " + lastPx + " is greater than limit price " + trade.getPrice() + ". Multileg ClOrdID: " + trade.getClOrdID());
							}
						}
						// And, in case of stop (limit) order, caclculated fill price should be greater or equalstopPx
						if (allLegsPriced &&  ELTAppMessage.isStopOrdType(trade.getOrdType())) {
							allLegsPriced = lastPx >= trade.getStopPx();
							if (!allLegsPriced) {
								ELTSystem.getLogFacility().debug().write("Fills are not sent because price " + lastPx + " is less than stop price " + trade.getPrice() + ". Multileg ClOrdID: " + trade.getClOrdID());
							}
						}
					}
				} else {
					// Multileg has no leges - handle like simple order
					lastPx = getFillPriceForTrade(trade);
				}
				if (allLegsPriced && !Double.isNaN(lastPx)) {
					// NoLegs and DoubleFills send the whole-order fill, which reads the trade's
					// totals from before this fill; fillOrder adds the fill to the trade
					// afterwards.
					if (multiLegReportingType == MultiLegReportingType.NoLegs
							|| multiLegReportingType == MultiLegReportingType.DoubleFills) {
						fillFields_ = createOrderFill(fillFields_, order.getFields(), trade, lastQty, lastPx, orderId, lastMkt, random_);
						fillFields_.setFieldValue(ELT.fieldMultiLegReportingType, ELT.MLREPORTTYPE_MULTILEG_SECURITY);
						fillFields_.removeField(ELT.fieldLegRefID);
						sendMessage(connectionName, fillFields_);
					}

					Iterator<ELTBrokerSimulator.Leg> i = trade.getLegIterator();
					if (i.hasNext()) {
						while (i.hasNext()) {
							ELTBrokerSimulator.Leg leg = i.next();
							double lastPxForLeg = legFillPricesMap.get(leg.getLegRefID());
							double fillQtyForLeg = lastQty * leg.getLegRatio();
							// Leg totals grow for every reporting type, even NoLegs, where no leg
							// report is sent. Each leg fills lastQty times its ratio, at the price
							// recorded for it in the first pass.
							if (multiLegReportingType != MultiLegReportingType.NoLegs) {
								// for leg-oriented reports send Exec Reports for each leg
								fillFields_ = createOrderFill(fillFields_, leg.getQuasiOrder(), fillQtyForLeg, lastPxForLeg, orderId, lastMkt, leg.getFilledSize(), leg.getFilledValue(), random_);
								copyFieldsFromLegFieldGroup(leg.getLegFieldGroup(), fillFields_);
								fillFields_.setFieldValue(ELT.fieldMultiLegReportingType, ELT.MLREPORTTYPE_INDIVIDUAL_LEG);
								fillFields_.setFieldValue(ELT.fieldLegRefID, leg.getLegRefID());
								sendMessage(connectionName, fillFields_);
							}
							leg.addFilledSize(fillQtyForLeg);
							leg.addFilledValue(lastPxForLeg*fillQtyForLeg);
						}
					}
				} else {
					// in case some legs were not priced - treat as execution has no trades
					lastPx = Double.NaN;
				}
			} else {
				// Trades without a reporting type are not multileg and send a single fill when a
				// price is found.
				lastPx = getFillPriceForTrade(trade);
				if (DEBUG) {
					GlobalSystem.getLogFacility().debug().write(ELTBrokerSimulator.class.getSimpleName() + ": getFillPriceForTrade " + lastPx + " (" + trade.toString() + ")");
				}
				if (!Double.isNaN(lastPx)) {
					fillFields_ = createOrderFill(fillFields_, order.getFields(), trade, lastQty, lastPx, orderId, lastMkt, random_);
					sendMessage(connectionName, fillFields_);
				}
			}
			return lastPx;
		}

		/**
		 * Method returns price for either whole multileg trade (if trade is instance of ELTBrokerSimulator.Trade) or
		 * for an individual leg. 
		 * @param trade - a trade object
		 * 
		 * @return price extracted from trade object, or calculated, simulated price, whatever.
		 */
		protected double getFillPriceForTrade(ITrade trade) {
			return getFillPriceForTradeFromOrderOnly(trade);
		}
		
		/**
		 * Price sources in order: the order or leg price, then the stop price, then an invented
		 * price for the instrument id. An invented price lies between 20 and 100 and is cached per
		 * instrument, so later fills of the same instrument start from the same base.
		 * Randomization, when on, is applied after every lookup.
		 */
		protected double getFillPriceForTradeFromOrderOnly(ITrade trade) {
			double fillPrice = trade.getPrice();
			if (Double.isNaN(fillPrice)) {
				fillPrice = trade.getStopPx();
			}
			if (Double.isNaN(fillPrice)) {
				// The map is shared by every processor of the simulator, hence the lock on the map
				// itself.
				synchronized (lastPrices) {
					// an instrument without a known price yields Double.MIN_VALUE - make up a price around 60 for it
					fillPrice = lastPrices.get(trade.getInstrumentId());
					if (fillPrice == Double.MIN_VALUE) {
						double d = 40.0 * random_.nextDouble();
						double startPrice = 60;
						fillPrice = UtilityFunctions.roundToPrecision(startPrice + (random_.nextBoolean() ? d : -d), getPrecision(trade.isForex()));
						lastPrices.put(trade.getInstrumentId(), fillPrice);
					}
				}
			}
			fillPrice = randomizeFillPrice_ ? randomizeFillPrice(fillPrice, trade.getSide(),trade.getOrdType(), random_, trade.isForex()) : fillPrice;
			return fillPrice;
		}
		
		/**
		 * Returns no market by default, so createOrderFill removes LastMkt from fills.
		 */
		protected String getLastMkt(Trade trade, Random rnd) {
			return null;
		}
	}
}
