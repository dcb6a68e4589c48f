/*
 * Builds execution reports and sorts received ones into kinds such as confirmation, fill, cancel,
 * replace, reject, status or restatement. Most of the tests read the order status from ordStatus()
 * when the wire protocol version is "FIX.4.0" and from execType() otherwise. They then also
 * require the NEW transaction type, so a correction, cancel or status transaction is never taken
 * for a fill, confirmation or cancel report. The twelve-argument constructor fills in an outgoing
 * report in one call.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELT;

/**
 * ELTExecutionReport implements
 *
 * <a href=http://www.fixprotocol.org>FIX</a> ExecutionReport,
 * used to confirm the order creation, cancellation or
 * replacement, as well as to report trade executions.
 *
 */

public class ELTExecutionReport extends ELTTradeReportMessage implements IELTExecutionReport
{
	public ELTExecutionReport() {}

	/**
	 * This is a convenient constructor for sending an order execution report with required attributes in one shot
	 * @param clOrdID
	 * @param orderID
	 * @param execID
	 * @param execTransType
	 * @param ordStatus
	 * @param symbol
	 * @param side
	 * @param orderQty
	 * @param cumQty
	 * @param avgPx
	 * @param lastShares
	 * @param lastPx
	 */
	public ELTExecutionReport(
		   String clOrdID,
		   String orderID,
		   int execID,
		   char execTransType,
		   char ordStatus,
		   String symbol,
		   char side,
		   int orderQty,
		   int cumQty,
		   double avgPx,
		   int lastShares,
		   double lastPx)
	{
		this();
		// A fresh execution-report representation is installed before any of the setters below
		// run.
		setRep(ELTMessageFactory.createMessageRep(ELT.msgExecutionReport));
		setClOrdID(clOrdID);
		setOrderID(orderID);
		// The numeric execution id is stored as its decimal string, so 42 becomes "42".
		setExecID(String.valueOf(execID));
		setExecTransType(execTransType);
		setOrdStatus(ordStatus);
		setSymbol(symbol);
		setSide(side);
		setOrderQty(orderQty);
		setCumQty(cumQty);
		setAvgPx(avgPx);
		setLastShares(lastShares);
		setLastPx(lastPx);
	}

	@Override
	public final boolean isOrderConfirmation()
	{
		char ordStatus;
		if (this.wireProtocolVersion().equals("FIX.4.0"))
			ordStatus = this.ordStatus();
		else
			ordStatus = this.execType();
		double lastShares=this.lastShares();
		// A NEW status counts as a confirmation only while no shares have executed (lastShares is
		// zero or NaN). Pending replace and pending cancel count whatever lastShares holds. All
		// three also need a NEW transaction type.
		return ((ELT.ORDSTATUS_NEW == ordStatus && (Double.isNaN(lastShares) || 0 == lastShares))||
			   ELT.ORDSTATUS_PENDING_REPLACE==ordStatus ||
			   ELT.ORDSTATUS_PENDING_CANCEL==ordStatus) &&
				ELT.EXECTRANSTYPE_NEW == this.execTransType();
	}

	public final boolean isOrderAcknowledgement()
	{
		// Gives the same answer as isOrderConfirmation, under another name.
		return isOrderConfirmation();
	}

	@Override
	public final boolean isOrderFillReport()
	{
		char ordStatus;
		if (this.wireProtocolVersion().equals("FIX.4.0"))
			ordStatus = this.ordStatus();
		else
			ordStatus = this.execType();
		// Partial and complete fills both count, but only on a NEW transaction, so a corrected
		// fill shows up in isOrderFillCorrection instead.
		return (ELT.ORDSTATUS_FILLED == ordStatus || ELT.ORDSTATUS_PARTIALLY_FILLED == ordStatus)&&
		   ELT.EXECTRANSTYPE_NEW == this.execTransType();
	}

	@Override
	public final boolean isOrderFillCorrection()
	{
		// True for any correction transaction, whatever the order status.
		return (ELT.EXECTRANSTYPE_CORRECT == this.execTransType());
	}

	@Override
	public final boolean isExecutionReportCancel()
	{
		return ELT.EXECTRANSTYPE_CANCEL == this.execTransType();
	}

	@Override
	public final boolean isOrderCancelReport()
	{
		char ordStatus;
		if (this.wireProtocolVersion().equals("FIX.4.0"))
			ordStatus = this.ordStatus();
		else
			ordStatus = this.execType();
		return ELT.ORDSTATUS_CANCELED == ordStatus
		   && ELT.EXECTRANSTYPE_NEW == this.execTransType();
	}

	@Override
	public final boolean isOrderReplaceReport()
	{
		char ordStatus;
		if (this.wireProtocolVersion().equals("FIX.4.0"))
			ordStatus = this.ordStatus();
		else
			ordStatus = this.execType();
		return (ELT.ORDSTATUS_REPLACED == ordStatus
		   && ELT.EXECTRANSTYPE_NEW == this.execTransType());
	}

	public final boolean isOrderCancelOrReplaceReport()
	{
		char ordStatus;
		if (this.wireProtocolVersion().equals("FIX.4.0"))
			ordStatus = this.ordStatus();
		else
			ordStatus = this.execType();
		// The transaction type is read only when the status is cancelled or replaced, and the
		// result is the union of the cancel and replace report tests.
		boolean result = (ELT.ORDSTATUS_CANCELED == ordStatus
		   || ELT.ORDSTATUS_REPLACED == ordStatus);
		if (result) {
			char execTransType = this.execTransType();
			result = (ELT.EXECTRANSTYPE_NEW == execTransType);
		}
		return result;
	}

	@Override
	public final boolean isOrderRejectReport() {
		char ordStatus;
		if (this.wireProtocolVersion().equals("FIX.4.0"))
			ordStatus = this.ordStatus();
		else
			ordStatus = this.execType();
		return (ELT.ORDSTATUS_REJECTED == ordStatus
		   && ELT.EXECTRANSTYPE_NEW == this.execTransType());
	}

	public final boolean isOrderStatusReport() {
		// A STATUS transaction is a status report whatever its order status. A NEW one counts only
		// for the five statuses listed below.
		if (ELT.EXECTRANSTYPE_STATUS == this.execTransType()) {
			return (true);
		}
		if (ELT.EXECTRANSTYPE_NEW == this.execTransType()) {
			char ordStatus;
			if (this.wireProtocolVersion().equals("FIX.4.0"))
				ordStatus = this.ordStatus();
			else
				ordStatus = this.execType();

			return (ordStatus == ELT.ORDSTATUS_CALCULATED
			   || ordStatus == ELT.ORDSTATUS_STOPPED
			   || ordStatus == ELT.ORDSTATUS_SUSPENDED
			   || ordStatus == ELT.ORDSTATUS_EXPIRED
			   || ordStatus == ELT.ORDSTATUS_DONE_FOR_DAY);
		}
		return (false);
	}

	public final boolean isOrderCalculatedReport() {
		char ordStatus;
		if (this.wireProtocolVersion().equals("FIX.4.0"))
			ordStatus = this.ordStatus();
		else
			ordStatus = this.execType();
		// Narrower than isOrderStatusReport: it accepts only CALCULATED, and only on a NEW
		// transaction.
		return (ELT.ORDSTATUS_CALCULATED == ordStatus
		   && ELT.EXECTRANSTYPE_NEW == this.execTransType());
	}

	@Override
	public final boolean isRestatement()
	{
		// A FIX.4.0 report is never a restatement here, because the test depends on execType.
		if (!(this.wireProtocolVersion().equals("FIX.4.0")) &&
			ELT.EXECTRANSTYPE_NEW == this.execTransType()) {
			char execType = this.execType();
			if (execType == ELT.ORDSTATUS_RESTATED) {
				return true;
			} else if (execType == ELT.ORDSTATUS_REPLACED) {
				String clOrdIDValue = this.clOrdID();
				String origClOrdIDValue = this.origClOrdID();
				// A REPLACED report counts as a restatement when clOrdID is set and origClOrdID is
				// null, blank or equal to it. For example, clOrdID "A" with origClOrdID "A" gives
				// true, and with "B" gives false. A null clOrdID always gives false.
				if (clOrdIDValue != null && (origClOrdIDValue == null || origClOrdIDValue.trim().length() == 0 ||
					clOrdIDValue.equals(origClOrdIDValue))) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}
}
