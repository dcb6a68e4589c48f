package com.zalrizo.eltrader.util;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.IELTConnectionConfig;
import com.zalrizo.eltrader.message.ELTAllMessagesMetaData;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.eltrader.message.ELTReportMessage;
import com.zalrizo.eltrader.message.ELTRequestMessage;
import com.zalrizo.eltrader.message.IELTMessage;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.UtilityFunctions;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

public class ELTUtilityFunctions {
	private final static String allowNegativePriceProperty = "allowNegativePrice";
	
	/**
	 * Returns protocol field meta data of the default version
	 * @param fieldTag field tag.
	 * @return protocol field meta data or null if no meta data for the field.
	 */
	public final static AbstractFieldMetaData getMetaDataForField(int fieldTag) {
		return ELTSystem.protocol().getFieldsMetaData().getFieldMetaData(fieldTag);
	}

	/**
	 * Returns protocol field meta data of the default version
	 * @param fieldName name of the field.
	 * @return protocol field meta data or null if no meta data for the field.
	 */
	public final static AbstractFieldMetaData getMetaDataForField(String fieldName) {
		return ELTSystem.protocol().getFieldsMetaData().getFieldMetaData(fieldName);
	}

	/**
	 * Returns field meta data of a certain version.
	 * @param fieldTag field tag.
	 * @param protocolVersion protocol version.
	 * @return protocol field meta data or null if no meta data for the field.
	 */
	public final static AbstractFieldMetaData getMetaDataForField(int fieldTag, String protocolVersion) {
		return ELTSystem.protocol().getFieldsMetaData(protocolVersion).getFieldMetaData(fieldTag);
	}

	/**
	 * Returns field meta data of a certain version.
	 * @param fieldName name of the field.
	 * @param protocolVersion protocol version.
	 * @return protocol field meta data or null if no meta data for the field.
	 */
	public final static AbstractFieldMetaData getMetaDataForField(String fieldName, String protocolVersion) {
		return ELTSystem.protocol().getFieldsMetaData(protocolVersion).getFieldMetaData(fieldName);
	}

	/**
	 * Returns int array of fields tags of the default version.
	 * 
	 * @param fields array of String field names
	 * @return int array of field tags
	 */	
	public static int[] getFieldsByNames(String[] fields) {
		FieldsMetaData fieldData = ELTSystem.protocol().getFieldsMetaData();
		int[] result = new int[fields.length];
		for (int i=0;i<fields.length;i++) result[i] = fieldData.getFieldTag(fields[i]);
		return result;
	}
	
	/**
	 * @param field field tag
	 * @param protocol protocol vesrion
	 * @return field name associated with the field tag
	 */
	public static String getFieldByTag(int field, String protocol) {
		return ELTSystem.protocol().getFieldsMetaData(protocol).getFieldName(field);
	}

	/**
	 * @param field field tag
	 * @return field name associated with the field tag
	 */
	public static String getFieldByTag(int field) {
		return ELTSystem.protocol().getFieldsMetaData().getFieldName(field);
	}

	/**
	 * @param field field name.
	 * @return field tag associated with the field name.
	 */
	public static int getFieldTag(String field) {
		return ELTSystem.protocol().getFieldsMetaData().getFieldTag(field);
	}

	/**
	 * @param field field name.
	 * @param protocol protocol version.
	 * @return field tag associated with the field name.
	 */
	public static int getFieldTag(String field, String protocol) {
		return ELTSystem.protocol().getFieldsMetaData(protocol).getFieldTag(field);
	}

	/**
	 * Returns String array of fields names of the default version.
	 * 
	 * @param fields array of Integer field tags
	 * @return String array of field names
	 */	
	public static String[] getFieldsByTags(int[] fields) {
		FieldsMetaData fieldData = ELTSystem.protocol().getFieldsMetaData();
		String[] result = new String[fields.length];
		for (int i=0;i<fields.length;i++) result[i] = fieldData.getFieldName(fields[i]);
		return result;
	}

	/**
	 * Returns array of fields meta data of the default version.
	 * @param fields contains fields tags.
	 * @return array of fields meta data.
	 */
	public static AbstractFieldMetaData[] getFieldsMetaData(int[] fields){
		return getFieldsMetaData(fields, null);
	}
	
	/**
	 * Returns array of fields meta data.
	 * @param fields contains fields tags.
	 * @param protocol protocol version, or null for the default version.
	 * @return array of fields meta data.
	 */
	public static AbstractFieldMetaData[] getFieldsMetaData(int[] fields, String protocol){
		FieldsMetaData metaData = null;
		if ( protocol == null)
			metaData = ELTSystem.protocol().getFieldsMetaData();
		else
			metaData = ELTSystem.protocol().getFieldsMetaData(protocol);
		
		int size = fields.length;
		AbstractFieldMetaData[] allFieldsMetaData = new AbstractFieldMetaData[size];
		for (int i=0; i<size; i++)
			allFieldsMetaData[i] = metaData.getFieldMetaData(fields[i]);
		
		return allFieldsMetaData;		
	}
	
	public static String generateOrderId(String origID) {
		return "B." + origID;
	}

	/**
	 * @return thread safe unique ID that can be used as a FIX execution ID. 
	 */
	public static String getUniqueExecutionId() {	
		// Lock-free loop: the ID is the current time in milliseconds, or the last ID plus one when
		// the clock has not moved past it. A lost compareAndSet race retries, so every returned ID
		// is strictly greater than every earlier one in this JVM. Example: two calls in the same
		// millisecond 1000 give "1000" and "1001".
		for (;;) {
			long time = System.currentTimeMillis();

			long oldExecutionId = executionIdCounter.get(); 
			long newExecutionId;
			// A clock that steps backwards lands here too, so IDs keep rising from the stored
			// counter and never repeat.
			if (time > oldExecutionId)  {
				newExecutionId = time;
				if (!executionIdCounter.compareAndSet(oldExecutionId, newExecutionId)) {
					continue;
				}
			} else {
				newExecutionId = oldExecutionId + 1;
				if (!executionIdCounter.compareAndSet(oldExecutionId, newExecutionId)) {
					continue;
				}
			}

			return String.valueOf(newExecutionId);
		}
	}
	
	/**
	 * Load FIX messages from a file.
	 * @param from input file
	 * @return List of ELTMessage
	 * @throws Exception If failed to read messages from a file
	 */
	public final static List<ELTMessage> loadMessagesFromFile(File from) throws Exception {
		return ELTEngineUtil.loadMessagesFromFile(from);
	}

	/**
	 * Read FIX messages from a file.
	 * @param from input file
	 * @return Iterable<ELTMessage>
	 * @throws Exception If failed to read messages from a file
	 */
	public final static Iterable<ELTMessage> readMessagesFromFile(File from) throws Exception {
		return ELTEngineUtil.readMessagesFromFile(from);
	}
	
	/**
	 * Returns true if given message has field 16575 (MessageFromCounterParty) set to true.
	 * @param msg message to be checked.
	 * @return true if given message has field 16575 (MessageFromCounterParty) set to true.
	 */
	public final static boolean isMessageFromCounterParty(ELTMessage msg) {
		return isMessageFromCounterParty(msg.getFields());
	}

	/**
	 * Returns true if given message has field 16575 (MessageFromCounterParty) set to true.
	 * @param msg message to be checked.
	 * @return true if given message has field 16575 (MessageFromCounterParty) set to true.
	 */
	public final static boolean isMessageFromCounterParty(ELTFieldGroup msg) {
		ELTValue val = msg.getFieldValueIfSet(16575);
		return (null != val && val.booleanValue());
	}

	/**
	 * Returns true if given message has field 213 set.
	 * @param msg message to be checked.
	 * @return true if given message has field 213 set.
	 */
	public final static boolean isMessageInFIXMLFormat(ELTMessage msg) {
		return isMessageInFIXMLFormat(msg.getFields());
	}
	
	/**
	 * Returns true if given message has field 213 set.
	 * @param msg message to be checked.
	 * @return true if given message has field 213 set.
	 */
	public final static boolean isMessageInFIXMLFormat(ELTFieldGroup msg) {
		ELTValue val = msg.getFieldValueIfSet(213);
		return (val != null) && (!val.isNull());
	}

	
	/**
	 * Tells whether the message type is one of standard FIX request types.
	 * @param msgType input message type.
	 * @return true if the message type is one of standard FIX request types.
	 */
	public final static boolean isRequestMessageType(String msgType) {
		return ELTMessageFactory.isRequestMessageType(msgType);
	}

	/**
	 * Tells whether the message type is one of standard FIX report types.
	 * @param msgType input message type.
	 * @return true if the message type is one of standard FIX report types.
	 */
	public final static boolean isReportMessageType(String msgType) {
		return ELTMessageFactory.isReportMessageType(msgType);
	}

	/**
	 * Tells whether the message is one of standard FIX request messages.
	 * @param msg input message.
	 * @return true if the message is one of standard FIX request messages.
	 */
	public final static boolean isRequestMessage(ELTMessage msg) {
		return (msg instanceof ELTRequestMessage);
	}
	
	/**
	 * Tells whether the message is one of standard FIX report messages.
	 * @param msg input message.
	 * @return true if the message is one of standard FIX report messages.
	 */
	public final static boolean isReportMessage(ELTMessage msg) {
		return (msg instanceof ELTReportMessage);
	}

	/**
	 * Checks whether the message field group represents a FIX ExecutionReport message.
	 * 
	 * @param msg Message to check.
	 * @return <code>true</code> iff the message is an execution report message.
	 */
	public static final boolean isExecutionReport(ELTFieldGroup msg) {
		return msg.getFieldValue(ELT.fieldMsgType).equals(ELT.msgExecutionReport);
	}

	/**
	 * Checks whether the message field group represents a FIX OrderCancelReject message.
	 * 
	 * @param msg Message to check.
	 * @return <code>true</code> iff the message is an order cancel reject message.
	 */
	public static final boolean isOrderCancelReject(ELTFieldGroup msg) {
		return msg.getFieldValue(ELT.fieldMsgType).equals(ELT.msgOrderCancelReject);
	}

	/**
	 * Checks whether the message field group represents a FIX OrderCancelRequest message.
	 * 
	 * @param msg Message to check.
	 * @return <code>true</code> iff the message is an order cancel request message.
	 */
	public static final boolean isOrderCancelRequest(ELTFieldGroup msg) {
		return msg.getFieldValue(ELT.fieldMsgType).equals(ELT.msgOrderCancelRequest);
	}
	
	/**
	 * Checks whether an ELTFieldGroup message field group is a service-generated execution report signaling a new order status.
	 * 
	 * @param msg The message to check.
	 * @return <code>true</code> iff the message is an execution report message signaling a new order status.
	 */
	public static final boolean isOrderConfirmation(ELTFieldGroup msg) {
		final char status;
		// FIX.4.0 carries the order state in OrdStatus; later versions carry it in ExecType. The
		// same split is used by the checks below.
		if (msg.getWireProtocolVersion().equals("FIX.4.0")) {
			status = msg.getFieldValue(ELT.fieldOrdStatus).charValue();
		} else {
			status = msg.getFieldValue(ELT.fieldExecType).charValue();			
		}
		final char execType = msg.getFieldValue(ELT.fieldExecTransType).charValue();
		// intValue truncates, so a fractional LastQty such as 0.5 reads as 0 here.
		final int lastQty = msg.getFieldValue(ELT.fieldLastQty).intValue();
		// A NEW status counts as a confirmation only with LastQty 0, while either pending-replace
		// status always counts. Every case also needs ExecTransType NEW.
		return isExecutionReport(msg) && (ELT.ORDSTATUS_NEW == status && 0 == lastQty || ELT.ORDSTATUS_PENDING_CANCEL_REPLACE == status || ELT.ORDSTATUS_PENDING_REPLACE == status) && ELT.EXECTRANSTYPE_NEW == execType;
	}
	
	/**
	 * Checks whether an ELTFieldGroup message field group represents a restatement of an order.
	 * @param msg message to check.
	 * @return <code>true</code> if message is a restatement of an order, otherwise <code>false</code>.
	 */
	public static final boolean isRestatement(ELTFieldGroup msg) {
		char transType = msg.getFieldValue(ELT.fieldExecTransType).charValue();
		// FIX.4.0 has no ExecType, so a restatement is never reported for it, and only
		// ExecTransType NEW qualifies.
		if (msg.getWireProtocolVersion().equals("FIX.4.0") || ELT.EXECTRANSTYPE_NEW != transType) {
			return false;
		}
		final char status = msg.getFieldValue(ELT.fieldExecType).charValue();
		if (status == ELT.ORDSTATUS_RESTATED) {
			return true;
		}
		if (status == ELT.ORDSTATUS_REPLACED) {
			/* a replace without a distinct OrigClOrdID is treated as a restatement */
			String clOrdID = msg.getFieldValue(ELT.fieldClOrdID).stringValue();
			String orgClOrdID = msg.getFieldValue(ELT.fieldOrigClOrdID).stringValue();
			// Returns false when ClOrdID is null, and true when OrigClOrdID is null, blank or
			// equal to ClOrdID.
			return (clOrdID != null && (orgClOrdID == null || orgClOrdID.trim().length() == 0 || clOrdID.equals(orgClOrdID)));
		}
		return false;
	}
	
	/**
	 * Checks whether an ELTFieldGroup message field group represents an execution report for a replaced order.
	 * 
	 * @param msg The message to check.
	 * @return <code>true</code> iff the message is an order replace report message.
	 */
	public static final boolean isOrderReplaceReport(ELTFieldGroup msg) {
		final char status;
		if (msg.getWireProtocolVersion().equals("FIX.4.0")) {
			status = msg.getFieldValue(ELT.fieldOrdStatus).charValue();
		} else {
			status = msg.getFieldValue(ELT.fieldExecType).charValue();			
		}
		final char execType = msg.getFieldValue(ELT.fieldExecTransType).charValue();
		return isExecutionReport(msg) && ELT.ORDSTATUS_REPLACED == status && ELT.EXECTRANSTYPE_NEW == execType;
	}

	/**
	 * Checks whether an ELTFieldGroup message field group represents a fill or partial fill execution report.
	 * 
	 * @param msg The message to check.
	 * @return <code>true</code> iff the message is an order fill report message.
	 */
	public static final boolean isOrderFillReport(ELTFieldGroup msg) {
		final char status;
		if (msg.getWireProtocolVersion().equals("FIX.4.0")) {
			status = msg.getFieldValue(ELT.fieldOrdStatus).charValue();
		} else {
			status = msg.getFieldValue(ELT.fieldExecType).charValue();			
		}
		final char execType = msg.getFieldValue(ELT.fieldExecTransType).charValue();
		return isExecutionReport(msg) && 
				(ELT.ORDSTATUS_FILLED == status || ELT.ORDSTATUS_PARTIALLY_FILLED == status) && 
				ELT.EXECTRANSTYPE_NEW == execType;
	}

	/**
	 * Checks whether an ELTFieldGroup message field group is an execution report signaling a calculated order status.
	 * 
	 * @param msg The message to check.
	 * @return <code>true</code> iff the message is an execution report signaling a calculated order status.
	 */
	public static final boolean isOrderCalculatedReport(ELTFieldGroup msg) {
		final char status;
		if (msg.getWireProtocolVersion().equals("FIX.4.0")) {
			status = msg.getFieldValue(ELT.fieldOrdStatus).charValue();
		} else {
			status = msg.getFieldValue(ELT.fieldExecType).charValue();			
		}
		final char execType = msg.getFieldValue(ELT.fieldExecTransType).charValue();
		// Unlike its neighbours this check does not require the message type to be
		// ExecutionReport.
		return  ELT.ORDSTATUS_CALCULATED == status && ELT.EXECTRANSTYPE_NEW == execType;
	}

	/**
	 * Checks whether an ELTFieldGroup message field group a service-generated execution report signaling a canceled or replaced order status.
	 * 
	 * @param msg The message to check.
	 * @return <code>true</code> iff the message is an execution report message signaling a canceled or replaced order status.
	 */
	public static final boolean isOrderCancelOrReplaceReport(ELTFieldGroup msg) {
		final char status;
		if (msg.getWireProtocolVersion().equals("FIX.4.0")) {
			status = msg.getFieldValue(ELT.fieldOrdStatus).charValue();
		} else {
			status = msg.getFieldValue(ELT.fieldExecType).charValue();			
		}
		// ExecTransType is read only when the status already matches. The message type is not
		// checked.
		boolean result = ELT.ORDSTATUS_CANCELED == status || ELT.ORDSTATUS_REPLACED == status;
		if (result) {
			final char execType = msg.getFieldValue(ELT.fieldExecTransType).charValue();
			result = ELT.EXECTRANSTYPE_NEW == execType;
		}
		return result;
	}

	/**
	 * Checks whether an ELTFieldGroup message field group a service-generated execution report signaling a canceled order status.
	 * 
	 * @param msg The message to check.
	 * @return <code>true</code> iff the message is an execution report message signaling a canceled order status.
	 */
	public static final boolean isOrderCancelReport(ELTFieldGroup msg) {
		final char status;
		if (msg.getWireProtocolVersion().equals("FIX.4.0")) {
			status = msg.getFieldValue(ELT.fieldOrdStatus).charValue();
		} else {
			status = msg.getFieldValue(ELT.fieldExecType).charValue();			
		}
		final char execType = msg.getFieldValue(ELT.fieldExecTransType).charValue();
		return isExecutionReport(msg) && ELT.ORDSTATUS_CANCELED == status && ELT.EXECTRANSTYPE_NEW == execType;
	}

	/**
	 * Checks whether an ELTFieldGroup message field group a fill correction execution report.
	 * 
	 * @param msg The message to check.
	 * @return <code>true</code> iff the message is a fill correction execution report message.
	 */
	public static final boolean isOrderFillCorrection(ELTFieldGroup msg) {
		final char execType = msg.getFieldValue(ELT.fieldExecTransType).charValue();
		return isExecutionReport(msg) && ELT.EXECTRANSTYPE_CORRECT == execType;
	}
	
	/**
	 * Checks whether an ELTFieldGroup message field group a fill cancel execution report.
	 * 
	 * @param msg The message to check.
	 * @return <code>true</code> iff the message is a fill cancel execution report message.
	 */
	public static final boolean isOrderFillCancel(ELTFieldGroup msg) {
		final char execType = msg.getFieldValue(ELT.fieldExecTransType).charValue();
		return isExecutionReport(msg) && ELT.EXECTRANSTYPE_CANCEL == execType;
	}
	
	/**
	 * Checks whether an ELTFieldGroup message field group an order status execution report.
	 * 
	 * @param msg The message to check.
	 * @return <code>true</code> iff the message is an order status execution report message.
	 */
	public static final boolean isOrderStatusReport(ELTFieldGroup msg) {
		final char execType = msg.getFieldValue(ELT.fieldExecTransType).charValue();
		return isExecutionReport(msg) && ELT.EXECTRANSTYPE_STATUS == execType;
	}

	/**
	 * Checks whether an ELTFieldGroup message field group represents a rejection of an order.
	 * 
	 * @param msg The message to check.
	 * @return <code>true</code> iff the message is an order rejection  message.
	 */
	public static final boolean isOrderRejectReport(ELTFieldGroup msg) {
		final char status;
		if (msg.getWireProtocolVersion().equals("FIX.4.0")) {
			status = msg.getFieldValue(ELT.fieldOrdStatus).charValue();
		} else {
			status = msg.getFieldValue(ELT.fieldExecType).charValue();			
		}
		final char execType = msg.getFieldValue(ELT.fieldExecTransType).charValue();
		return isExecutionReport(msg) && ELT.ORDSTATUS_REJECTED == status && ELT.EXECTRANSTYPE_NEW == execType;
	}
	
	/**
	 * @param msg The execution report to check
	 * @return <code>true</code> iff the execution report is a cancel order report.
	 */
	public static final boolean isExecutionReportCancel(ELTFieldGroup msg) {
		final char execTransType = msg.getFieldValue(ELT.fieldExecTransType).charValue();
		return isExecutionReport(msg) && ELT.EXECTRANSTYPE_CANCEL == execTransType;
	}

	public static final double getPrice(ELTFieldGroup message) {
		ELTValue val = message.getFieldValueIfSet(ELT.fieldPrice);
		// A market order, or one with no price set, reports 0.0. It throws through getOrderType
		// when OrdType is missing.
		if (getOrderType(message) != ELT.ORDTYPE_MARKET && (val != null) && (!val.isNull())) {
			return val.doubleValue();
		}
		return 0.0d;
	}

	public static final char getOrderType(ELTFieldGroup message) {
		ELTValue val = message.getFieldValueIfSet(ELT.fieldOrdType);
		if (val != null && (!val.isNull())) {
			return val.charValue();
		} else {
			throw new IllegalArgumentException("Missing ELT.fieldOrdType");
		}
	}

	/**
	 * The lookups that fall back to a default treat a missing value the same as a null value.
	 * Those that throw require the field.
	 */
	public static final char getTimeInForce(ELTFieldGroup message) {
		ELTValue val = message.getFieldValueIfSet(ELT.fieldTimeInForce);
		if ((val != null) && (!val.isNull())) {
				return val.charValue();
		} else {
			return ELT.TIMEINFORCE_DAY;
		}		
	}

	public static final char getSettlmntTyp(ELTFieldGroup message) {
		ELTValue val = message.getFieldValueIfSet(ELT.fieldSettlmntTyp);
		if ((val != null) && (!val.isNull())) {
				return val.charValue();
		} else {
			return ELT.SETTLMNTTYP_REGULAR;
		}		
	}

	public static final char getHandlInst(ELTFieldGroup message) {
		ELTValue val = message.getFieldValueIfSet(ELT.fieldHandlInst);
		if ((val != null) && (!val.isNull())) {
				return val.charValue();
		} else {
			return ELT.HANDLINST_AUTOMATED_EXECUTION_ORDER_PUBLIC_BROKER_INTERVENTION_OK;
		}		
	}
	
	public static final String getTargetCompID(ELTFieldGroup message) {
		ELTValue val = message.getFieldValueIfSet(ELT.fieldTargetCompID);
		if ((val != null) && (!val.isNull())) {
				return val.stringValue();
		} else {
			throw new IllegalArgumentException("Missing ELT.fieldTargetCompID");
		}
	}

	public static final String getOrderSender(ELTFieldGroup message) {
		ELTValue val = message.getFieldValueIfSet(16500);
		if ((val != null) && (!val.isNull())) {
				return val.stringValue();
		} else {
			return "";
		}
	}

	public static final String getOrderDestination(ELTFieldGroup message) {
		ELTValue val = message.getFieldValueIfSet(16501);
		if ((val != null) && (!val.isNull())) {
				return val.stringValue();
		} else {
			throw new IllegalArgumentException("Missing ELT.fieldOrderDestination");
		}
	}
	
	public static final String getProcessCode(ELTFieldGroup message) {
		ELTValue val = message.getFieldValueIfSet(ELT.fieldProcessCode);
		if ((val != null) && (!val.isNull())) {
				return val.stringValue();
		} else {
			 return "0";
		}
	}
	
	public static final double getOrderQuantity(ELTFieldGroup message) {
		ELTValue val = message.getFieldValueIfSet(ELT.fieldOrderQty);
		if ((val != null) && (!val.isNull())) {
				return val.doubleValue();
		} else {
			 return 0.0d;
		}
	}
	
	public static final String getSymbol(ELTFieldGroup message) {
		ELTValue val = message.getFieldValueIfSet(ELT.fieldSymbol);
		if ((val != null) && (!val.isNull())) {
				return val.stringValue();
		}
		throw new IllegalArgumentException("Missing ELT.fieldSymbol");
	}

	/**
	 * Field 16505 is preferred, with Symbol as the fallback. Without either an
	 * IllegalArgumentException is thrown.
	 */
	public static final String getInstrument(ELTFieldGroup message) {
		ELTValue val = message.getFieldValueIfSet(16505);
		if ((val != null) && (!val.isNull())) {
			return val.stringValue();
		} else {
			return getSymbol(message);
		}
	}

	public static final String getSymbolIfPresent(ELTFieldGroup message) {
		ELTValue val = message.getFieldValueIfSet(ELT.fieldSymbol);
		if ((val != null) && (!val.isNull())) {
				return val.stringValue();
		} else {
			return null;
		}
	}

	/**
	 * Same order as getInstrument, but returns null instead of throwing.
	 */
	public static final String getInstrumentIfPresent(ELTFieldGroup message) {
		ELTValue val = message.getFieldValueIfSet(16505);
		if ((val != null) && (!val.isNull())) {
			return val.stringValue();
		} else {
			return getSymbolIfPresent(message);
		}
	}

	public static final char getSide(ELTFieldGroup message) {
		ELTValue val = message.getFieldValueIfSet(ELT.fieldSide);
		if ((val != null) && (!val.isNull())) {
				return val.charValue();
		}
		throw new IllegalArgumentException("Missing ELT.fieldSide");
	}
	
	public static final char getOppositeSide(char side) {
		// Any side that is not a buy maps to '1', so non-buy, non-sell sides also become '1'.
		return ELTAppMessage.isBuySide(side) ? '2' : '1';
	}

	public static final boolean isTradeReport(ELTFieldGroup message){
		return (message.getFieldValue(ELT.fieldMsgType).stringValue().equals(ELT.msgDontKnowTrade)) || 
			(message.getFieldValue(ELT.fieldMsgType).stringValue().equals(ELT.msgOrderCancelReject)) ||
			(message.getFieldValue(ELT.fieldMsgType).stringValue().equals(ELT.msgQuote)) ||
			isExecutionReport(message);
	}

	public static final boolean isTradeRequest(ELTFieldGroup message){
		return (message.getFieldValue(ELT.fieldMsgType).stringValue().equals(ELT.msgOrderSingle)) ||
			(message.getFieldValue(ELT.fieldMsgType).stringValue().equals(ELT.msgOrderCancelRequest)) ||
			(message.getFieldValue(ELT.fieldMsgType).stringValue().equals(ELT.msgOrderCancelReplaceRequest)) ||
			(message.getFieldValue(ELT.fieldMsgType).stringValue().equals(ELT.msgOrderStatusRequest)) ||
			(message.getFieldValue(ELT.fieldMsgType).stringValue().equals(ELT.msgQuoteRequest)) ||
			(message.getFieldValue(ELT.fieldMsgType).stringValue().equals(ELT.msgNewOrderList)) ||
			(message.getFieldValue(ELT.fieldMsgType).stringValue().equals(ELT.msgNewOrderMultileg)) ||
			(message.getFieldValue(ELT.fieldMsgType).stringValue().equals(ELT.msgMultilegOrderCancelReplaceRequest));
	}
	
	private static AtomicLong executionIdCounter = new AtomicLong(0);
	
	private static Map<Boolean, Map<String, Map<String, String> > > messageTypesCache;
	
	/**
	 * Per-thread scratch objects. Calendar, SimpleDateFormat and the mutable Dates are not safe to
	 * share across threads, so each thread keeps its own set through the ThreadLocal below.
	 */
	private static final class ReusableInfo {
		private Date connectionDate = new Date();
		private Date tradingDayDate = new Date();
		private Calendar calendar;
		private DateFormat dateFormat;
		private ReusableInfo() {
			// The calendar and format are fixed to the trading-day zone when the object is built,
			// so a later change to that zone is not seen by threads that already have an instance.
			TimeZone tradingDayStartTimeZone = ELTSystem.getTradingDayStartTimeZone();
			calendar = Calendar.getInstance(tradingDayStartTimeZone);
			dateFormat = new SimpleDateFormat(ELTSystem.getTradingDateFormat());
			dateFormat.setTimeZone(tradingDayStartTimeZone);
		}
	}
	
	private static ThreadLocal<ReusableInfo> reusableInfo = new ThreadLocal<ReusableInfo>() {
		@Override
		protected ReusableInfo initialValue() {
			return new ReusableInfo(); 
		}
	};

	/**
	 * Returns an execution report representing order confirmation.
	 * @param orderSingle original order request.
	 * @param orderID generated order ID.
	 * @return an execution report representing order confirmation.
	 */
	public static ELTFieldGroup createOrderConfirmation(ELTFieldGroup orderSingle, String orderID) {
		ELTFieldGroup executionReport = new ELTFieldGroup();
		executionReport.setMsgType(ELT.msgExecutionReport);
		ELTUtilityFunctions.fillOrderConfirmation(executionReport, orderSingle, orderID);
		return executionReport;
	}

	/**
	 * @param executionReport group where the order confirmation should go to
	 * @param orderSingle original order request.
	 * @param orderID generated order ID.
	 */
	public static void fillOrderConfirmation(ELTFieldGroup executionReport, ELTFieldGroup orderSingle, String orderID) {
		String origClOrdID = orderSingle.getFieldValue(ELT.fieldClOrdID).stringValue();
		ELTValue destination = orderSingle.getFieldValueIfSet(16501);
		if (destination != null && !destination.isNull()) {
			executionReport.setFieldValue(16501, destination);					
		}
		executionReport.setFieldValue(ELT.fieldClOrdID, origClOrdID);
		executionReport.setFieldValue(ELT.fieldOrderID, orderID);
		executionReport.setFieldValue(ELT.fieldExecID, getUniqueExecutionId());
		executionReport.setFieldValue(ELT.fieldExecTransType, ELT.EXECTRANSTYPE_NEW);
		String origMsgType = orderSingle.getFieldValue(ELT.fieldMsgType).stringValue(); 
		// New orders are reported as NEW; replace requests after FIX.4.1 as PENDING_REPLACE; any
		// other request as PENDING_CANCEL_REPLACE together with its OrigClOrdID.
		if (origMsgType.equals(ELT.msgOrderSingle) || origMsgType.equals(ELT.msgNewOrderList) || origMsgType.equals(ELT.msgNewOrderMultileg)) {
			executionReport.setFieldValue(ELT.fieldOrdStatus, ELT.ORDSTATUS_NEW);
		} else {
			if (origMsgType.equals(ELT.msgOrderCancelReplaceRequest) && 
					!orderSingle.getWireProtocolVersion().equals("FIX.4.0") && 
					!orderSingle.getWireProtocolVersion().equals("FIX.4.1")) {
				executionReport.setFieldValue(ELT.fieldOrdStatus, ELT.ORDSTATUS_PENDING_REPLACE);					
			} else {
				executionReport.setFieldValue(ELT.fieldOrdStatus, ELT.ORDSTATUS_PENDING_CANCEL_REPLACE);					
			}
			executionReport.setFieldValue(ELT.fieldOrigClOrdID, orderSingle.getFieldValue(ELT.fieldOrigClOrdID).stringValue());
		}
						
		// Copying from the request sets CumQty, AvgPx and LeavesQty, and then LastQty and LastPx
		// are zeroed on top of them.
		fillFieldsFromGroup(executionReport, orderSingle);
		executionReport.setFieldValue(ELT.fieldLastQty, 0);
		executionReport.setFieldValue(ELT.fieldLastPx, 0);
		
		// This must run after OrdStatus is set, because ExecType is copied from it.
		if (!orderSingle.getProtocolVersion().equals("FIX.4.0")) {
			// ExecType mirrors the OrdStatus set above
			executionReport.setFieldValue(ELT.fieldExecType, executionReport.getFieldValue(ELT.fieldOrdStatus));
		}
		
		// field 84 is filled only when the protocol's execution report requires it
		if (ELTSystem.protocol().getMessagesMetaData(orderSingle.getProtocolVersion())
				.getMessageMetaData(ELT.msgExecutionReport).getFieldRequiredFlag(84) == 1) {
			executionReport.setFieldValue(84, 0);
		}
		
		// Field 167 is always copied, even when the request does not set it.
		executionReport.setFieldValue(167, orderSingle.getFieldValue(167));
	}
	
	/**
	 * Creates a DontKnowTrade report for the given message.
	 * @param orderSingle the message that is not known
	 * @param result_param the DK reason
	 * @param errDescription optional text, may be null
	 * @return the DontKnowTrade report
	 */
	public static ELTFieldGroup createDontKnowTradeReport(ELTFieldGroup orderSingle, char result_param, String errDescription) {
		ELTFieldGroup reject = new ELTFieldGroup(ELT.msgDontKnowTrade, orderSingle.getProtocolVersion());
		
		reject.setFieldValue(ELT.fieldDKReason, result_param);
		
		if (errDescription != null) {
			reject.setFieldValue(ELT.fieldText, errDescription);
		}
		
		reject.setFieldValue(ELT.fieldSymbol, orderSingle.getFieldValue(ELT.fieldSymbol));
		
		reject.setFieldValue(ELT.fieldSide, orderSingle.getFieldValue(ELT.fieldSide));

		ELTValue quantity = orderSingle.getFieldValueIfSet(ELT.fieldOrderQty);
		// Quantity falls back from OrderQty to LastQty, and to 0 when neither is set.
		if(quantity == null || quantity.isNull()){
			quantity =  orderSingle.getFieldValueIfSet(ELT.fieldLastQty);
		}
		reject.setFieldValue(ELT.fieldOrderQty, (quantity != null && (!quantity.isNull()) ? quantity.doubleValue() : 0d));

		ELTValue price;
		
 		// LastPx and LastQty are filled only for FIX.4.0, each falling back to 0.
 		if (orderSingle.getWireProtocolVersion().equals("FIX.4.0")) {
			price = orderSingle.getFieldValueIfSet(ELT.fieldLastPx);
			reject.setFieldValue(ELT.fieldLastPx, (price != null && (!price.isNull()) ? price.doubleValue() : 0d));
			
			ELTValue lastQty = orderSingle.getFieldValueIfSet(ELT.fieldLastQty);
			reject.setFieldValue(ELT.fieldLastQty, (lastQty != null && (!lastQty.isNull()) ? lastQty.doubleValue() : 0d));
		} 

		// ExecID prefers the request's ExecID, then its ClOrdID, then a newly generated ID.
		reject.setFieldValue(ELT.fieldExecID, orderSingle.isFieldSet(ELT.fieldExecID) ? orderSingle.getFieldValue(ELT.fieldExecID) : (orderSingle.isFieldSet(ELT.fieldClOrdID) ? orderSingle.getFieldValue(ELT.fieldClOrdID) : ELTValue.valueOf(getUniqueExecutionId())));
		// OrderID prefers the request's OrderID, then "B." plus ClOrdID, and finally the ExecID
		// chosen above.
		reject.setFieldValue(ELT.fieldOrderID, orderSingle.isFieldSet(ELT.fieldOrderID) ? orderSingle.getFieldValue(ELT.fieldOrderID).stringValue() : (orderSingle.isFieldSet(ELT.fieldClOrdID) ? generateOrderId(orderSingle.getFieldValue(ELT.fieldClOrdID).stringValue()) : reject.getFieldValue(ELT.fieldExecID).stringValue() ));

		if (orderSingle.isFieldSet(ELT.fieldClOrdID)) {
			reject.setFieldValue(ELT.fieldClOrdID, orderSingle.getFieldValue(ELT.fieldClOrdID));
		}
		
		return reject;
	}

	public static void fillOrderRejectReport(ELTFieldGroup executionReport, ELTFieldGroup orderSingle, String errDescription, String orderID, int result_param) {
		String origClOrdID = orderSingle.getFieldValue(ELT.fieldClOrdID).stringValue();
		ELTValue destination = orderSingle.getFieldValueIfSet(16501);
		if (destination != null && !destination.isNull()) {
			executionReport.setFieldValue(16501, destination);					
		}
		executionReport.setFieldValue(ELT.fieldClOrdID, origClOrdID);
		executionReport.setFieldValue(ELT.fieldOrderID, orderID);
		executionReport.setFieldValue(ELT.fieldExecID, getUniqueExecutionId());
		executionReport.setFieldValue(ELT.fieldExecTransType, ELT.EXECTRANSTYPE_NEW);
		executionReport.setFieldValue(ELT.fieldOrdStatus, ELT.ORDSTATUS_REJECTED);
						
		fillFieldsFromGroup(executionReport, orderSingle);
		executionReport.setFieldValue(ELT.fieldCumQty, 0);
		executionReport.setFieldValue(6, 0);
		executionReport.setFieldValue(ELT.fieldLastQty, 0);
		executionReport.setFieldValue(ELT.fieldLastPx, 0);
		
		// A negative result_param means no reject reason, so the field is left unset.
		if (result_param>=0)
			executionReport.setFieldValue(ELT.fieldOrdRejReason, result_param); 
		
		String orderRequest = orderSingle.getFieldValue(ELT.fieldMsgType).stringValue();
		
		if (orderRequest.equals(ELT.msgOrderCancelRequest)) {
			executionReport.setFieldValue(ELT.fieldCxlRejResponseTo, ELT.CXL_REJ_RESPONSE_TO_CANCEL_REQUEST);
		} else 
		if (orderRequest.equals(ELT.msgOrderCancelReplaceRequest)) {
			executionReport.setFieldValue(ELT.fieldCxlRejResponseTo, ELT.CXL_REJ_RESPONSE_TO_CANCEL_REPLACE_REQUEST);
		}
		
		// FIX.4.0 has no ExecType, and LeavesQty is zeroed only here for later versions.
		if (!orderSingle.getWireProtocolVersion().equals("FIX.4.0")) {
			executionReport.setFieldValue(ELT.fieldLeavesQty, 0);
			
			executionReport.setFieldValue(ELT.fieldExecType, ELT.ORDSTATUS_REJECTED);
		}
						
		if (errDescription != null) {
			executionReport.setFieldValue(ELT.fieldText, errDescription);
		}
	}


	public static ELTFieldGroup createOrderRejectReport(ELTFieldGroup orderSingle, String errDescription, String orderID, int result_param) {
		ELTFieldGroup executionReport = new ELTFieldGroup();
		executionReport.setMsgType(ELT.msgExecutionReport);
		fillOrderRejectReport(executionReport, orderSingle, errDescription, orderID, result_param);
		return executionReport;
	}

	public static void fillOrderCancelReject(ELTFieldGroup orderCancelReject, ELTFieldGroup orderCancel, int result_param, String errDescription, String orderID) {
		ELTValue destination = orderCancel.getFieldValueIfSet(16501);
		if (destination != null && !destination.isNull()) {
			orderCancelReject.setFieldValue(16501, destination);					
		}
		orderCancelReject.setFieldValue(ELT.fieldClOrdID,orderCancel.getFieldValue(ELT.fieldClOrdID).stringValue());
		orderCancelReject.setFieldValue(ELT.fieldOrigClOrdID, orderCancel.getFieldValue(ELT.fieldOrigClOrdID));
		orderCancelReject.setFieldValue(ELT.fieldOrdStatus, ELT.ORDSTATUS_REJECTED);						
		orderCancelReject.setFieldValue(ELT.fieldOrderID, orderID);
		
		ELTUtilityFunctions.fillFieldsFromGroup(orderCancelReject, orderCancel);

		// A negative result_param leaves CxlRejReason unset.
		if (result_param>=0)
			orderCancelReject.setFieldValue(ELT.fieldCxlRejReason,result_param); 

		if (errDescription != null) {
			orderCancelReject.setFieldValue(ELT.fieldText, errDescription);
		}
		
		orderCancelReject.setFieldValue(ELT.fieldExecID, ELTUtilityFunctions.getUniqueExecutionId());
		// Any request type other than a cancel request is reported as a response to a
		// cancel/replace request.
		orderCancelReject.setFieldValue(ELT.fieldCxlRejResponseTo, orderCancel.getFieldValue(ELT.fieldMsgType).stringValue().equals(ELT.msgOrderCancelRequest) ? ELT.CXL_REJ_RESPONSE_TO_CANCEL_REQUEST : ELT.CXL_REJ_RESPONSE_TO_CANCEL_REPLACE_REQUEST);
	}

	public static ELTFieldGroup createOrderCancelReject(ELTFieldGroup orderCancel, String errDescription, String orderID, int result_param) {
		ELTFieldGroup orderCancelReject = new ELTFieldGroup();
		orderCancelReject.setMsgType(ELT.msgOrderCancelReject);
		fillOrderCancelReject(orderCancelReject, orderCancel, result_param, errDescription, orderID);
		return orderCancelReject;
	}

	public static ELTFieldGroup createOrderCancelOrReplaceReport(ELTFieldGroup orderCancelOrReplace, char status, String orderID) {
		ELTFieldGroup executionReport = new ELTFieldGroup();
		
		executionReport.setMsgType(ELT.msgExecutionReport);

		String origClOrdID = orderCancelOrReplace.getFieldValue(ELT.fieldClOrdID).stringValue();
		String orderID_execReport = orderCancelOrReplace.getFieldValue(ELT.fieldOrigClOrdID).stringValue();

		ELTValue destination = orderCancelOrReplace.getFieldValueIfSet(16501);
		if (destination != null && !destination.isNull()) {
			executionReport.setFieldValue(16501, destination);					
		}

		// An empty or missing OrigClOrdID falls back to the request's ClOrdID for both ID fields.
		if (orderID_execReport == null || orderID_execReport.length() == 0) {			
			orderID_execReport = origClOrdID;				
		} else {
			// FIX 4.0 - extension for How new ClOrdID passed by client should be set to ExecutionReport.
			
			if (orderCancelOrReplace.getWireProtocolVersion().equals("FIX.4.0")) {
				// The connection is looked up by session qualifier, else by destination
				ELTValue sessionQualifier = orderCancelOrReplace.getFieldValueIfSet(16576);
				
				if (sessionQualifier == null || sessionQualifier.isNull()) {
					sessionQualifier = destination;
				}
				
				IELTConnectionConfig connectionConfig = null;
				
				if (sessionQualifier != null && !sessionQualifier.isNull()) {
					connectionConfig = ELTEngineUtil.getConnectionConfig(new ELTConnectionName(sessionQualifier.stringValue()));
				}
				
				// Unless the connection keeps the latest ClOrdID, the OrigClOrdID is reported as ClOrdID
				if ( connectionConfig == null || !connectionConfig.isFIX40CancelReplaceLatestClOrdID()) {					
					// For FIX.4.0 the old ID is reported as ClOrdID, unless the connection config
					// explicitly asks for the latest one. A missing config counts as not asking.
					origClOrdID = orderID_execReport;					
				}
			}
		}
		
		executionReport.setFieldValue(ELT.fieldClOrdID, origClOrdID);
		executionReport.setFieldValue(ELT.fieldOrigClOrdID, orderID_execReport);
		executionReport.setFieldValue(ELT.fieldOrderID, orderID);
		executionReport.setFieldValue(ELT.fieldExecID, getUniqueExecutionId());
		executionReport.setFieldValue(ELT.fieldExecTransType, ELT.EXECTRANSTYPE_NEW);
		executionReport.setFieldValue(ELT.fieldOrdStatus, status);
						
		fillFieldsFromGroup(executionReport, orderCancelOrReplace);
		executionReport.setFieldValue(ELT.fieldLastQty, 0);
		executionReport.setFieldValue(ELT.fieldLastPx, 0);
		
		if (!orderCancelOrReplace.getWireProtocolVersion().equals("FIX.4.0")) {
			// ExecType mirrors the OrdStatus
			executionReport.setFieldValue(ELT.fieldExecType, status);
		}
		
		return executionReport;
	}

	/**
	 * Copy TargetCompID, SenderCompID, TargetSubID, SenderSubID, OnBehalfOf and DeliverTo
	 * fields from one message to another. 
	 * Fields are copied from sender to target, i.e. they will be copied to "To" equivalent
	 * (i.e. the first of pair if swapped).  
	 * If field not set in sender do not set it in target
	 * 
	 * @see copyRelevantHeaderFields( ELTFieldGroup target, IELTMessage sender, boolean copy )
	 * @param target A group to copy header fields to (these fields will get overwritten)
	 * @param sender A group to copy header fields from (these fields will be left intact)
	 */
	public static void copyRelevantHeaderFields(ELTFieldGroup target, IELTMessage sender) {
		copyRelevantHeaderFields(target, sender, false);
	}

	/**
	 * Same as copyRelevantHeaderFields(ELTFieldGroup target, IELTMessage sender) except it can take another 
	 * optional boolean property in case when not set field in sender must be unset in target
	 * @see copyRelevantHeaderFields( ELTFieldGroup target, IELTMessage sender )
	 * @param target A group to copy header fields to (these fields will get overwritten)
	 * @param sender A group to copy header fields from (these fields will be left intact)
	 * @param copy when true, fields not set in sender are removed from target
	 */
	public static void copyRelevantHeaderFields(ELTFieldGroup target, IELTMessage sender, boolean copy) {
		// Each pair is swapped so a reply is addressed back to the sender: the sender's
		// SenderCompID becomes the target's TargetCompID, and so on. Tags 129 and 116 are swapped
		// the same way.
		copyHeaderField(target, ELT.fieldTargetCompID, sender, ELT.fieldSenderCompID, copy);
		copyHeaderField(target, ELT.fieldSenderCompID, sender, ELT.fieldTargetCompID, copy);
		copyHeaderField(target, ELT.fieldTargetSubID, sender, ELT.fieldSenderSubID, copy);
		copyHeaderField(target, ELT.fieldSenderSubID, sender, ELT.fieldTargetSubID, copy);
		copyHeaderField(target, ELT.fieldOnBehalfOfCompID, sender, ELT.fieldDeliverToCompID, copy);
		copyHeaderField(target, ELT.fieldDeliverToCompID, sender, ELT.fieldOnBehalfOfCompID, copy);
		copyHeaderField(target, 129, sender, 116, copy);
		copyHeaderField(target, 116, sender, 129, copy);
	}

	/*
	 * Copies a single header field from source to target.
	 * 
	 * @param copy indicates whether it will unset from target when not set in source field
	 */
	private static void copyHeaderField( ELTFieldGroup target, int targetTag, IELTMessage source, int sourceTag, boolean copy) {
		if (source.isFieldSet(sourceTag)) {
			target.setFieldValue(targetTag, source.getStringFieldValue(sourceTag));
		} else if (copy) {
			// means can unset
			target.removeField(targetTag);
		}
	}
	
	/**
	 * Copies the order related fields of {@code src} into {@code dst} and resets its quantities.
	 * @param dst the group to fill
	 * @param src the request to copy the fields from
	 */
	public static void fillFieldsFromGroup( ELTFieldGroup dst, ELTFieldGroup src) {
		dst.setFieldValue(ELT.fieldSymbol, src.getFieldValue(ELT.fieldSymbol));
		
		ELTValue symbolSfx = src.getFieldValueIfSet(65);
		if (symbolSfx != null && !symbolSfx.isNull()) {
			dst.setFieldValue(65, symbolSfx);
		}
			
		dst.setFieldValue(ELT.fieldSide, src.getFieldValue(ELT.fieldSide));
		
		ELTValue orderQty = src.getFieldValueIfSet(ELT.fieldOrderQty);
		
		if (orderQty != null && !orderQty.isNull()) {
			dst.setFieldValue(ELT.fieldOrderQty, orderQty);
		}
		
		// OrdType
		ELTValue ordType = src.getFieldValueIfSet(ELT.fieldOrdType);
		
		if (ordType != null && !ordType.isNull()) {
			dst.setFieldValue(ELT.fieldOrdType, ordType);
		}
		
		// TimeInForce
		ELTValue timeInForce = src.getFieldValueIfSet(ELT.fieldTimeInForce);
		
		if (timeInForce != null && !timeInForce.isNull()) {
			dst.setFieldValue(ELT.fieldTimeInForce, timeInForce);
		}
		
		ELTValue expireTime = src.getFieldValueIfSet(126);
		
		if (expireTime != null && !expireTime.isNull()) {
			dst.setFieldValue(126, expireTime);
		}
		
	    // ExpireDate
		ELTValue expireDate = src.getFieldValueIfSet(ELT.fieldExpireDate);

		if(expireDate != null && !expireDate.isNull()){
			dst.setFieldValue(ELT.fieldExpireDate, expireDate);
		}
		
		ELTValue price = src.getFieldValueIfSet(ELT.fieldPrice);
		
		if (price != null && !price.isNull()) {
			dst.setFieldValue(ELT.fieldPrice, price);
		}
				
		ELTValue stopPx = src.getFieldValueIfSet(ELT.fieldStopPx);
		
		if (stopPx != null && !stopPx.isNull()) {
			dst.setFieldValue(ELT.fieldStopPx, stopPx);
		}
		
		ELTValue pegOffset = src.getFieldValueIfSet(211);
		
		if (pegOffset != null && !pegOffset.isNull()) {
			dst.setFieldValue(211, pegOffset);
		}
		
		// These reads use getFieldValue rather than the IfSet variant, so null and isNull are both
		// checked before copying.
		ELTValue account = src.getFieldValue(ELT.fieldAccount);
		
		if (account != null && !account.isNull()) {
			dst.setFieldValue(ELT.fieldAccount, account);
		}
		
		ELTValue currency = src.getFieldValue(ELT.fieldCurrency);
		
		if (currency != null && !currency.isNull()) {
			dst.setFieldValue(ELT.fieldCurrency, currency);
		}
		
		ELTValue clientID = src.getFieldValue(109);
		
		if (clientID != null && !clientID.isNull()) {
			dst.setFieldValue(109, clientID);
		}

		if (src.getProtocolVersion() != null && src.getProtocolVersion().length() != 0) {
			dst.setFieldValue(ELT.fieldBeginString, src.getProtocolVersion()); 
		}
		
		// future and seller's option settlements are copied only together with their settlement date
		ELTValue val = src.getFieldValueIfSet(ELT.fieldSettlmntTyp);
		if (val != null && !val.isNull()) {
			char type = val.charValue();
			// Future and seller's-option settlement types are copied only together with a
			// SettlDate; without one, neither field is copied.
			if ((type != ELT.SETTLMNTTYP_FUTURE) && (type != ELT.SETTLMNTTYP_SELLERS_OPTION)) {
				dst.setFieldValue(ELT.fieldSettlmntTyp, val);
			} else {
				ELTValue settlDate = src.getFieldValueIfSet(ELT.fieldSettlDate);
				if (settlDate != null && !settlDate.isNull()) {
					dst.setFieldValue(ELT.fieldSettlmntTyp, val);
					dst.setFieldValue(ELT.fieldSettlDate, settlDate);
				}
			}
		}
		
		// CumQty and AvgPx start at zero. After FIX.4.0 LeavesQty equals the full OrderQty, read
		// whether or not OrderQty is set.
		dst.setFieldValue(ELT.fieldCumQty, 0);
		dst.setFieldValue(6, 0.0d);
		
		if (!src.getWireProtocolVersion().equals("FIX.4.0")) {
			dst.setFieldValue(ELT.fieldLeavesQty, src.getFieldValue(ELT.fieldOrderQty));
		}
		
		// Header fields are copied without removal, so target header fields missing from the
		// source are kept.
		copyRelevantHeaderFields( dst, src);
	}

	
	/**
	 * Lazily built cache keyed by admin flag and then by version; a null version means the default
	 * version. The maps are plain HashMaps with no locking, so concurrent first calls can race
	 * while filling them.
	 */
	public static Map<String, String> getMessageTypesAndNames(String version, boolean adminApp){
		
		if ( version == null)
			version = ELTSystem.protocol().getDefaultVersion();
			
		// Whether the cache is created is checked without synchronization, so two threads can each
		// build their own map.
		if (messageTypesCache == null) 
			messageTypesCache = new HashMap<Boolean, Map<String, Map<String, String> > >();
		
		if (messageTypesCache.get(adminApp) == null)
			messageTypesCache.put(adminApp, new HashMap<String, Map<String, String> >());
		
		if (messageTypesCache.get(adminApp).get(version) == null) {
		
			// An empty map is put in first and filled afterwards, so a concurrent reader may see
			// it half filled before the read-only wrapper replaces it.
			messageTypesCache.get(adminApp).put(version, new HashMap<String, String>());
			ELTAllMessagesMetaData m = ELTSystem.protocol().getMessagesMetaData( version);
			
			Iterator<String> iter = ELTSystem.protocol().getMessagesInfo().getMessageTypeIterator();
			
			while( iter.hasNext()){
				String msgType = iter.next();
				
				// Message types that this version's metadata does not define are skipped, because
				// createMessage is only called for types the version knows.
				if ( m.getMessageMetaData(msgType) == null)
					continue;
				
				ELTMessage curM = ELTMessageFactory.createMessage(msgType,version);  
				if (curM.isAdminType() == adminApp){
					messageTypesCache.get(adminApp).get(version).put( msgType, curM.getMetaData().getMessageName());
				}
			}
			// make ro Map
			messageTypesCache.get(adminApp).put(version, Collections.unmodifiableMap( messageTypesCache.get(adminApp).get(version)));
		}
		
		// The cached map is unmodifiable; callers that need to change it must copy it, as the
		// version-only overload does.
		return messageTypesCache.get(adminApp).get(version);
		
	}
	
    public static Map<String, String> getMessageTypesAndNames(boolean adminApp){
    	return getMessageTypesAndNames(null, adminApp);	
    }

    public static Map<String, String> getMessageTypesAndNames(String version){

    	// The admin and application maps are merged into a new mutable map, and application names
    	// win when both contain a type.
    	Map<String, String> res = new HashMap<String, String>();
    	
    	res.putAll(getMessageTypesAndNames(version, true));
    	res.putAll(getMessageTypesAndNames(version, false));
    	
    	return res;
    	

    }
    
    
    /**
     * This method is designed to deliver trading day date based on the given trading day start time: daytimeframe. 
	 * Since trading day finishes later than 00:00:00 on trading date, and starts before 00:00:00 on the next day.
	 * We therefore need to convert the specified date to the trading date it belongs to, based on daytimeframe variable. ;)
     * 
     * @param dateToConvert
     * @param daytimeframeMs
     * @param timeZone
     * @param reusableConnectionDate
     * @param reusableCalendar
     * @param dateFormat
     * @return the trading date formatted with dateFormat
     */
    public static String getDateBasedOnTradingDayStartTime(Date dateToConvert, 
    		long daytimeframeMs,
    		TimeZone timeZone, 
    		Date reusableConnectionDate, 
    		Calendar reusableCalendar, 
    		DateFormat dateFormat) {
		
		long dateToConvertMs = dateToConvert.getTime();
		
		
		long daytimeframeTodayMs = 
			UtilityFunctions.convertTimeOnlyToCurrentDate(daytimeframeMs,
					dateToConvert,
					reusableCalendar,
					timeZone);
		
		// The calendar was just used by convertTimeOnlyToCurrentDate, so its zone and time are set
		// again before reading the hour.
		reusableCalendar.setTimeZone(timeZone);
		reusableCalendar.setTimeInMillis(daytimeframeTodayMs);
		
		// An hour of 11 or earlier counts as a start in the early morning, so times before it
		// belong to the previous trading date. A later hour means the day began the evening
		// before, so times at or after it belong to the next date.
		boolean isMidnightTimeFrame = reusableCalendar.get(Calendar.HOUR_OF_DAY) <= 11;
		
		// Example with a 02:00 start: 01:30 on the 10th is reported as the 9th. With a 22:00
		// start, 22:30 on the 9th is reported as the 10th.
		if (dateToConvertMs < daytimeframeTodayMs && isMidnightTimeFrame) {
			// if time on the date to convert is earlier than daytimeframe, then substract date
			reusableCalendar.setTimeZone(timeZone);
			reusableCalendar.setTimeInMillis(dateToConvertMs);
			reusableCalendar.add(Calendar.DAY_OF_YEAR, -1);
			
			dateToConvertMs = reusableCalendar.getTimeInMillis();
		} else if (dateToConvertMs >= daytimeframeTodayMs && !isMidnightTimeFrame) {
			
			reusableCalendar.setTimeZone(timeZone);
			reusableCalendar.setTimeInMillis(dateToConvertMs);
			reusableCalendar.add(Calendar.DAY_OF_YEAR, 1);
			
			dateToConvertMs = reusableCalendar.getTimeInMillis();
		}
			
    	// The result is written into the caller's reusable Date, so that Date is overwritten on
    	// every call.
    	reusableConnectionDate.setTime(dateToConvertMs);
    	
    	String dateAsString = dateFormat.format(reusableConnectionDate);    	
    	
    	return dateAsString;
    }

    
    /**
     * Returns the transaction time of the message as extracted by IELTTransactTimeExtractor.
     * 
     * @param m IELTMessage the message to get transaction time of.
     * @return long transaction time.
     */ 
	public static long getTransactTime(IELTMessage m) {
		return IELTTransactTimeExtractor.INSTANCE.getTransactTime(m);		
	}
	
    public static String getDateBasedOnConnectionTimeZone(long rnt, DateFormat format, ELTConnectionName connection) {    	
    	IELTConnectionConfig cfg = ELTEngineUtil.getConnectionConfig(connection);
    	
    	// This changes the zone of the caller's format for good, and it throws if no config exists
    	// for the connection.
    	format.setTimeZone(UtilityFunctions.getTimeZone(cfg.getTimeZoneID()));
    	
    	// The thread's connectionDate is reused here and in the trading-day conversion, so the
    	// formatted string must be produced before the next call on this thread.
    	ReusableInfo reusable = reusableInfo.get();
    	Date d = reusable.connectionDate;
    	d.setTime(rnt);
    	
    	String dateAsString = format.format(d);
    	
    	return dateAsString;    	    	
    }

    
    public static String getCurrentDateBasedOnTradingDayStartTime() {
    	return getDateBasedOnTradingDayStartTime(System.currentTimeMillis());
    }

    public static String getDateBasedOnTradingDayStartTime(long dateToConvertMs) {
    	ReusableInfo reusable = reusableInfo.get();
    	return getDateBasedOnTradingDayStartTime(dateToConvertMs, reusable.dateFormat);
    }
    
    
    public static String getDateBasedOnTradingDayStartTime(long dateToConvertMs, DateFormat dateFormat) {
    	ReusableInfo reusable = reusableInfo.get();
    	
    	reusable.tradingDayDate.setTime(dateToConvertMs);
    	return getDateBasedOnTradingDayStartTime(reusable.tradingDayDate,
    												ELTSystem.getStartOfTradingDayTimeOnly(),
    												ELTSystem.getTradingDayStartTimeZone(),
    												reusable.connectionDate,
    												reusable.calendar,
    												dateFormat);    	
    }
    
    
    /**
     * 
     * @param date
     * @return long
     * @throws ParseException
     */
    public static long getNearestTradingDayStartTimePoint(String date) throws ParseException {
    	ReusableInfo reusable = reusableInfo.get();
    	return getNearestTradingDayStartTimePoint(date, reusable.dateFormat); 	
    }
    
    /**
     * Extracts date component from the given string, then converts it to the trading day time frame.
     *  
     * The problem here is this.
     * Let's imagine trading day starts at 2200 EDT time. Then, trading day for YYYYMMDD will start
     * at 0200 UTC time at date YYYYMMDD-1 and will finish 0159 UTC at date YYYYMMDD.
     * 
     * When we want to ask query trade orders for certain dates, we need to convert the
     * trading day start time to the specified dates.
     * 
     * @param date
     * @param dateFormat
     * @return long
     * @throws ParseException
     */
    public static long getNearestTradingDayStartTimePoint(String date, DateFormat dateFormat) throws ParseException {
    	ReusableInfo reusable = reusableInfo.get();
    	
		long convertedQueryDay = 
			UtilityFunctions.convertTimeOnlyToCurrentDate(ELTSystem.getStartOfTradingDayTimeOnly(),
					dateFormat.parse(date),
					reusable.calendar,
					ELTSystem.getTradingDayStartTimeZone());
		
		// if trading day time frame runs into "midnight", i.e. starts in the day before query day
		if (reusable.calendar.get(Calendar.HOUR_OF_DAY) > 11) {
			// substract day and update convertedQueryDay
			reusable.calendar.add(Calendar.DAY_OF_YEAR, -1);
			convertedQueryDay = reusable.calendar.getTimeInMillis();
		}
		
		return convertedQueryDay;    	
    }
    
    /**
	 * @return true if the system property allowNegativePrice is set to true
	 */
	public static boolean isNegativePriceAllowed( ) {
    	// Boolean.getBoolean is true only when the system property equals "true", ignoring case;
    	// an unset property gives false.
    	return Boolean.getBoolean(allowNegativePriceProperty);
    }
    
    /**
     * Maps a source tag to a target tag. With nested translators the tags name repeating groups,
     * and each source group entry becomes a new target entry translated field by field.
     */
    public static class Translator {
        private int srcTag;
        private int tgtTag;
        private Translator[] translators;
        
        public Translator(int srcTag, int tgtTag, Translator[] translators) {
            this.srcTag = srcTag;
            this.tgtTag = tgtTag;
            this.translators = translators;
        }
        
        public Translator(int srcTag, int tgtTag) {
            this(srcTag, tgtTag, null);
        }
        
        protected int getSrcTag() {
            return srcTag;
        }
        
        protected int getTgtTag() {
            return tgtTag;
        }
        
        protected Translator[] getTranslators() {
            return translators;
        }
        
        public void translate(ELTFieldGroup src, ELTFieldGroup tgt) {
            Translator[] translators = getTranslators();
            if (translators != null) {
                // One new target group is added for each source group entry, so a source with no
                // entries adds nothing.
                for (Iterator<ELTFieldGroup> it = src.getFieldGroups(getSrcTag()); it.hasNext(); ) {
                    ELTFieldGroup srcGroup = it.next();
                    ELTFieldGroup tgtGroup = new ELTFieldGroup();
                    for (Translator t: translators) {
                        t.translate(srcGroup, tgtGroup);
                    }
                    tgt.addFieldGroupAs(getTgtTag(), tgtGroup);
                }
            } else {
                ELTValue value = src.getFieldValueIfSet(getSrcTag());
                // Only set fields are copied; missing source fields leave the target untouched.
                if (value != null) {
                    tgt.setFieldValue(getTgtTag(), value);
                }
            }            
        }
        
        /**
         * Builds a new translator with the source and target tags swapped, recursing into nested
         * ones, so translating a group and then its inverse maps the tags back.
         */
        public Translator invert() {
            Translator[] translators = getTranslators();
            if (translators != null) {
                int len = translators.length;
                Translator[] itxTranslators = new Translator[len];
                for (int i = 0; i < len; i++) {
                    itxTranslators[i] = translators[i].invert();
                }
                return new Translator(getTgtTag(), getSrcTag(), itxTranslators);
            } else {
                return new Translator(getTgtTag(), getSrcTag());
            }
        }
        
    }
    
    // leg field tag -> instrument field tag; the last two map repeating groups
    private static final Translator[] legTranslators = {
        new Translator(600, 55),  
        new Translator(601, 65),  
        new Translator(602, 48),  
        new Translator(603, 22),  
        new Translator(607, 460),  
        new Translator(608, 461),  
        new Translator(609, 167),  
        new Translator(764, 762),  
        new Translator(610, 200),  
        new Translator(611, 541),  
        new Translator(248, 224),  
        new Translator(249, 225),  
        new Translator(250, 239), 
        new Translator(251, 226),  
        new Translator(252, 227),  
        new Translator(253, 228),  
        new Translator(257, 255),  
        new Translator(599, 543),  
        new Translator(596, 470),  
        new Translator(597, 471),  
        new Translator(598, 472),  
        new Translator(254, 240),  
        new Translator(612, 202),
        new Translator(613, 206),
        new Translator(614, 231),
        new Translator(615, 223),
        new Translator(616, 207),
        new Translator(617, 106),
        new Translator(618, 348),
        new Translator(619, 349),
        new Translator(620, 107),
        new Translator(621, 350),
        new Translator(622, 351),
        new Translator(623, 319),
        new Translator(624, 54),
        
        new Translator(556, 15),
        new Translator(740, 691),
        new Translator(739, 873),
        new Translator(955, 667),
        new Translator(956, 874),
        new Translator(564, 77),
        new Translator(566, 44),
        new Translator(587, 63),
        new Translator(588, 64),        
        
        new Translator(683, 232, 
                new Translator[] {
                    new Translator(688, 233),
                    new Translator(689, 234)                    
                }), 
        new Translator(604, 454, 
                new Translator[] {
                    new Translator(605, 455),
                    new Translator(606, 456)                    
                }),        
    };    
    
    /**
     * Copies the leg fields of a multileg group into the corresponding instrument fields.
     * 
     * @param leg the source for the data of multileg group
     * @param target the group to be updated
     */
    public static void copyFieldsFromLegFieldGroup( ELTFieldGroup leg, ELTFieldGroup target) {
        // Order matters only where two translators write the same target tag; the last one written
        // wins.
        for (Translator t: legTranslators) {
        	t.translate(leg, target);
        }
        
    }
    
    
    
    public static void copyFieldsFromFieldGroupToLeg(ELTFieldGroup base, ELTFieldGroup leg) {
        for (Translator t: legTranslators) {
        	// A new inverted translator is built on every call for every entry, so the table
        	// itself is never changed.
        	t.invert().translate(base, leg);
        }        
    }
    
    
    
}
