/*
 * Simulates the broker side of an order flow for tests by answering each new order, cancel request
 * or cancel/replace request with execution-report field groups, which go to the injected
 * ITestMessageSender. A confirmation comes first unless confirmOrders_ is off. A cancel or replace
 * report follows where it applies, then fillsPerOrder_ fill reports that split the order quantity.
 * Every execution-report builder copies fields 76, 128 and 129 from the request when present and
 * stamps the next value of the shared execID_ counter. Each report is sent through
 * createAndSendMessage, which addresses it by the request's sender ID.
 */
package com.zalrizo.eltrader.engine.test;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTAppMessageObserverAdapter;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTOrderCancelReplaceRequest;
import com.zalrizo.eltrader.message.ELTOrderCancelRequest;
import com.zalrizo.eltrader.message.ELTOrderSingle;
import com.zalrizo.eltrader.message.ELTTradeRequestMessage;
import com.zalrizo.eltrader.message.value.ELTValue;

/**
 * <code>TestServerAppMessageObserver</code> is a message observer for incoming order messages.
 * <p>For each incoming order <code>ELTMessage</code> this class generates
 * <code>ELTMessage</code>s which depending upon its type confirm the
 * creation, cancellation or replacement of the order, and sends them through
 * its <code>ITestMessageSender</code>.
*/
public class TestServerAppMessageObserver extends ELTAppMessageObserverAdapter {
    
    /** Number of fills generated per order */
    protected int fillsPerOrder_;
    
    /** Flag used to tell whether orders should be confirmed (acknowledged) or not */
    protected boolean confirmOrders_ = true;
    
    /**
     * Receives every report built here, together with the ID of the client that sent the request;
     * it is set once, by the constructor.
     */
    protected ITestMessageSender messageSender_;
    
    /**
     * Shared by all report builders, which pre-increment it, so the first report gets field 17
     * value "1" and later ones keep counting up across every report kind and every order.
     */
    protected int execID_;
    
    /**
     * Constructor.<p> 
     */
    public TestServerAppMessageObserver( ITestMessageSender messageSender ) {
        messageSender_ = messageSender;
        execID_ = 0;
    }

    /**
     * Gets number of fills to be generated per order <code>ELTMessage</code>
     * @return number of fills to be generated per order <code>ELTMessage</code>
     */
    public int getFillsPerOrder() {
        return fillsPerOrder_;
    }
    
    /**
     * Sets number of fills to be generated per order <code>ELTMessage</code>
     * @param fillsPerOrder number of fills to be generated per order <code>ELTMessage</code>
     */
    public void setFillsPerOrder (int fillsPerOrder ) {
        // Negative counts are ignored and the old value is kept. Zero is accepted and makes
        // generateOrderFillReports send no fills. Because the field starts at 0, no fills are sent
        // until this is called with a positive value.
        if (fillsPerOrder >= 0) {
            this.fillsPerOrder_ = fillsPerOrder;
        }
    }
    
    /**
     * When false, only generateOrderConfirmation is skipped; cancel, replace and fill reports are
     * still sent.
     */
    public boolean getConfirmOrders() {
        return confirmOrders_;
    }
    
    public void setConfirmOrders( boolean confirmOrders ) {
        confirmOrders_ = confirmOrders;
    }
    
    /**
     * Generates Order Confirmations and Order Fill Reports for incoming
     * <code>ELTOrderSingle</code> messages.
     * @param message ELTMessage
     */
    @Override
    public void process(ELTOrderSingle message) {
        // The confirmation is sent before the fills, so it carries the lower field 17 value.
        generateOrderConfirmation(message);
        generateOrderFillReports(message);
    }

    /**
     * A cancel request gets a confirmation with pending cancel/replace status, since it is not an
     * order single, then a canceled report under the original client order ID. Field 125 is read
     * up front, and fills are sent only when it holds ELT.CXLTYPE_PARTIAL. Those fills are keyed
     * by origClOrdID, so they match the order being canceled. A missing field 125 skips the fills.
     */
    @Override
    public void process(ELTOrderCancelRequest message) {
        ELTValue cancelType = message.getFieldValueIfSet(125);
        generateOrderConfirmation(message);
        generateCancelReport(message);
        if (cancelType != null && cancelType.charValue() == ELT.CXLTYPE_PARTIAL) {
            generateOrderFillReports(message, true);
        }
    }
    
    /**
     * A replace gets a pending confirmation, then a replaced report for the original ID, then
     * fills keyed by the new clOrdID at the replace request's quantity and price.
     */
    @Override
    public void process(ELTOrderCancelReplaceRequest message) {
        generateOrderConfirmation(message);
        generateReplaceReport(message);
        generateOrderFillReports(message);
    }
    
    void generateOrderCancelReject(ELTAppMessage appMessage) {
        // Builds a cancel-reject group with the request's clOrdID and the derived "B."-prefixed
        // order ID. Unlike the execution reports, it copies no routing fields and leaves execID_
        // unchanged.
        ELTFieldGroup msgBlock = new ELTFieldGroup(ELT.msgOrderCancelReject, appMessage.protocolVersion());
        msgBlock.setFieldValue(37, "B." + appMessage.clOrdID());
        msgBlock.setFieldValue(11,appMessage.clOrdID());
        createAndSendMessage(appMessage, msgBlock);
    }
    
    void generateOrderConfirmation(ELTTradeRequestMessage appMessage) {
        // With confirmations off, nothing is built and execID_ does not advance.
        if (!confirmOrders_) {
           return; 
        }
        ELTFieldGroup msgBlock = new ELTFieldGroup(ELT.msgExecutionReport,appMessage.protocolVersion());

        // Field 76 is copied only when it is set and non-null. Fields 128 and 129 are checked the
        // same way but written out as 115 and 116. Every execution-report builder below repeats
        // this block.
        ELTValue fldExecBroker = appMessage.getFieldValueIfSet(76);
        if (fldExecBroker != null && !fldExecBroker.isNull()) {
            msgBlock.setFieldValue(76, fldExecBroker.stringValue());
        }
        
        ELTValue fldOnBehalfOfCompId = appMessage.getFieldValueIfSet(128);
        if (fldOnBehalfOfCompId != null && !fldOnBehalfOfCompId.isNull()) {
            msgBlock.setFieldValue(115, fldOnBehalfOfCompId.stringValue());
        }
        
        ELTValue fldOnBehalfOfSubId = appMessage.getFieldValueIfSet(129);
        if (fldOnBehalfOfSubId != null && !fldOnBehalfOfSubId.isNull()) {
            msgBlock.setFieldValue(116, fldOnBehalfOfSubId.stringValue());
        }

        msgBlock.setFieldValue(11,appMessage.clOrdID());
        // The order ID is "B." plus the client order ID, so "A7" becomes "B.A7". Cancel and
        // replace reports derive it from origClOrdID, which gives them the same order ID this
        // confirmation gave the original order.
        msgBlock.setFieldValue(37, "B." + appMessage.clOrdID());
        msgBlock.setFieldValue(17,String.valueOf(++execID_));
        msgBlock.setFieldValue(20,ELT.EXECTRANSTYPE_NEW);
        // Only an order single is reported as new. Cancel and cancel/replace requests get the
        // pending cancel/replace status.
        if (appMessage.msgType().equals(ELT.msgOrderSingle)) {
            msgBlock.setFieldValue(39,ELT.ORDSTATUS_NEW);
        } else {
            msgBlock.setFieldValue(39,ELT.ORDSTATUS_PENDING_CANCEL_REPLACE);
        }
        msgBlock.setFieldValue(55,appMessage.symbol());
        msgBlock.setFieldValue(54,appMessage.side());
        msgBlock.setFieldValue(38,appMessage.orderQty());
        // Nothing has executed at confirmation time, so fields 14, 6, 32 and 31 are zero.
        msgBlock.setFieldValue(14,0);
        msgBlock.setFieldValue(6,0);
        msgBlock.setFieldValue(32,0);
        msgBlock.setFieldValue(31,0);
        // Fields 151 and 150 are added only for wire versions other than "FIX.4.0". Leaves equal
        // the full order quantity. Field 150 makes the same new-versus-pending choice as field 39,
        // but through isCancelOrCorrectionOrder instead of the message type.
        if (!appMessage.wireProtocolVersion().equals("FIX.4.0")) {
            msgBlock.setFieldValue(151, appMessage.orderQty());
            if (ELTAppMessage.isCancelOrCorrectionOrder(appMessage)) {
                msgBlock.setFieldValue(150, ELT.ORDSTATUS_PENDING_CANCEL_REPLACE);
                msgBlock.setFieldValue(41, appMessage.origClOrdID());
            } else {
                msgBlock.setFieldValue(150, ELT.ORDSTATUS_NEW);
            }
        }

        createAndSendMessage(appMessage, msgBlock);
    }
    
    void generateCancelReport(ELTTradeRequestMessage appMessage) {
        // Reports the cancellation under the original order's IDs: fields 11 and 41 both hold
        // origClOrdID, and field 37 is derived from it.
        ELTFieldGroup msgBlock = new ELTFieldGroup(ELT.msgExecutionReport,appMessage.protocolVersion());

        ELTValue fldExecBroker = appMessage.getFieldValueIfSet(76);
        if (fldExecBroker != null && !fldExecBroker.isNull()) {
            msgBlock.setFieldValue(76, fldExecBroker.stringValue());
        }
        
        ELTValue fldOnBehalfOfCompId = appMessage.getFieldValueIfSet(128);
        if (fldOnBehalfOfCompId != null && !fldOnBehalfOfCompId.isNull()) {
            msgBlock.setFieldValue(115, fldOnBehalfOfCompId.stringValue());
        }
        
        ELTValue fldOnBehalfOfSubId = appMessage.getFieldValueIfSet(129);
        if (fldOnBehalfOfSubId != null && !fldOnBehalfOfSubId.isNull()) {
            msgBlock.setFieldValue(116, fldOnBehalfOfSubId.stringValue());
        }

        msgBlock.setFieldValue(11,appMessage.origClOrdID());
        msgBlock.setFieldValue(37, "B." + appMessage.origClOrdID());
        msgBlock.setFieldValue(17,String.valueOf(++execID_));
        msgBlock.setFieldValue(20,ELT.EXECTRANSTYPE_NEW);
        msgBlock.setFieldValue(39,ELT.ORDSTATUS_CANCELED);
        msgBlock.setFieldValue(55,appMessage.symbol());
        msgBlock.setFieldValue(54,appMessage.side());
        msgBlock.setFieldValue(38,appMessage.orderQty());
        msgBlock.setFieldValue(44,appMessage.price());
        msgBlock.setFieldValue(14,0);
        msgBlock.setFieldValue(6,0);
        msgBlock.setFieldValue(32,0);
        msgBlock.setFieldValue(31,0);
        msgBlock.setFieldValue(41,appMessage.origClOrdID());
        if (!appMessage.wireProtocolVersion().equals("FIX.4.0")) {
            msgBlock.setFieldValue(151, appMessage.orderQty());
            msgBlock.setFieldValue(150, ELT.ORDSTATUS_CANCELED);
        }

        createAndSendMessage(appMessage, msgBlock);
    }

    void generateReplaceReport(ELTTradeRequestMessage appMessage) {
        // Same layout as the cancel report, but with replaced status in fields 39 and 150. The IDs
        // come from origClOrdID, while quantity and price come from the replace request.
        ELTFieldGroup msgBlock = new ELTFieldGroup(ELT.msgExecutionReport,appMessage.protocolVersion());

        ELTValue fldExecBroker = appMessage.getFieldValueIfSet(76);
        if (fldExecBroker != null && !fldExecBroker.isNull()) {
            msgBlock.setFieldValue(76, fldExecBroker.stringValue());
        }
        
        ELTValue fldOnBehalfOfCompId = appMessage.getFieldValueIfSet(128);
        if (fldOnBehalfOfCompId != null && !fldOnBehalfOfCompId.isNull()) {
            msgBlock.setFieldValue(115, fldOnBehalfOfCompId.stringValue());
        }
        
        ELTValue fldOnBehalfOfSubId = appMessage.getFieldValueIfSet(129);
        if (fldOnBehalfOfSubId != null && !fldOnBehalfOfSubId.isNull()) {
            msgBlock.setFieldValue(116, fldOnBehalfOfSubId.stringValue());
        }

        msgBlock.setFieldValue(11,appMessage.origClOrdID());
        msgBlock.setFieldValue(37, "B." + appMessage.origClOrdID());
        msgBlock.setFieldValue(17,String.valueOf(++execID_));
        msgBlock.setFieldValue(20,ELT.EXECTRANSTYPE_NEW);
        msgBlock.setFieldValue(39,ELT.ORDSTATUS_REPLACED);
        msgBlock.setFieldValue(55,appMessage.symbol());
        msgBlock.setFieldValue(54,appMessage.side());
        msgBlock.setFieldValue(38,appMessage.orderQty());
        msgBlock.setFieldValue(44,appMessage.price());
        msgBlock.setFieldValue(14,0);
        msgBlock.setFieldValue(6,0);
        msgBlock.setFieldValue(32,0);
        msgBlock.setFieldValue(31,0);
        msgBlock.setFieldValue(41,appMessage.origClOrdID());
        if (!appMessage.wireProtocolVersion().equals("FIX.4.0")) {
            msgBlock.setFieldValue(151, appMessage.orderQty());
            msgBlock.setFieldValue(150, ELT.ORDSTATUS_REPLACED);
        }

        createAndSendMessage(appMessage, msgBlock);
    }
    
    void generateOrderFillReports(ELTTradeRequestMessage appMessage) {
        generateOrderFillReports(appMessage, false);
    }
    
    void generateOrderFillReports(ELTTradeRequestMessage appMessage, boolean useOrigClOrdID) {
        // Quantity and price are read with getFieldValue, unlike the routing fields, which go
        // through getFieldValueIfSet.
        double quantity = appMessage.getFieldValue(38).doubleValue();
        double leaves = quantity;
        double total = 0;
        double price = appMessage.getFieldValue(44).doubleValue();
        double lastShares;
        double positionTotal = 0;
        double avgPx;
        char ordStatus;
        // Every fill but the last gets floor(quantity / fillsPerOrder_) shares; for example,
        // quantity 100 with 3 fills gives 33 per fill. The zero check only guards the division,
        // because with zero fills the loop below never runs.
        int sharesPerExec = this.fillsPerOrder_ == 0 ? 0 : (int)Math.floor(quantity/this.fillsPerOrder_);
        ELTFieldGroup msgBlock;
        
        String clOrdId = useOrigClOrdID ? appMessage.origClOrdID() : appMessage.clOrdID();

        // Tracing quantity 100 over 3 fills: totals run 33, 66, 100 and leaves run 67, 34, 0. The
        // last fill takes 34, so rounding loses no shares. Statuses are partially filled,
        // partially filled, then filled. With a single fill, it takes all 100 and is reported
        // filled at once.
        for (int i = 0; i < fillsPerOrder_; i++) {
            // the last fill takes whatever quantity is left
            if (i < fillsPerOrder_ - 1) {
                lastShares = sharesPerExec;
                total += lastShares;
                leaves -= sharesPerExec;
                ordStatus = ELT.ORDSTATUS_PARTIALLY_FILLED;
            } else {
                lastShares = leaves;
                total += lastShares;
                leaves = 0;
                ordStatus = ELT.ORDSTATUS_FILLED;
            }
            // Every fill uses the field 44 price, so positionTotal/total always equals that price.
            // The zero check matters when quantity is below the fill count: quantity 2 over 3
            // fills gives two 0-share fills with total 0, then one fill of 2.
            positionTotal += lastShares * price;
            avgPx = (0.0 == total) ? 0.0 : positionTotal/total;

            msgBlock = new ELTFieldGroup(ELT.msgExecutionReport,appMessage.protocolVersion());
    
            ELTValue fldExecBroker = appMessage.getFieldValueIfSet(76);
            if (fldExecBroker != null && !fldExecBroker.isNull()) {
                msgBlock.setFieldValue(76, fldExecBroker.stringValue());
            }
            
            ELTValue fldOnBehalfOfCompId = appMessage.getFieldValueIfSet(128);
            if (fldOnBehalfOfCompId != null && !fldOnBehalfOfCompId.isNull()) {
                msgBlock.setFieldValue(115, fldOnBehalfOfCompId.stringValue());
            }
            
            ELTValue fldOnBehalfOfSubId = appMessage.getFieldValueIfSet(129);
            if (fldOnBehalfOfSubId != null && !fldOnBehalfOfSubId.isNull()) {
                msgBlock.setFieldValue(116, fldOnBehalfOfSubId.stringValue());
            }

            // All fills share clOrdId and its derived order ID, but each takes a fresh field 17
            // value. Fields 14, 6, 32 and 31 carry the running total, the average price, this
            // fill's shares and the price.
            msgBlock.setFieldValue(11, clOrdId);
            msgBlock.setFieldValue(37, "B." + clOrdId);
            msgBlock.setFieldValue(17,String.valueOf(++execID_));
            msgBlock.setFieldValue(20,ELT.EXECTRANSTYPE_NEW);
            msgBlock.setFieldValue(39, ordStatus);
            msgBlock.setFieldValue(55,appMessage.symbol());
            msgBlock.setFieldValue(54,appMessage.side());
            msgBlock.setFieldValue(38,appMessage.orderQty());
            msgBlock.setFieldValue(14,total);
            msgBlock.setFieldValue(6,avgPx);
            msgBlock.setFieldValue(32,lastShares);
            msgBlock.setFieldValue(31,price);
            // Outside FIX.4.0, field 151 shows the leaves remaining after this fill and field 150
            // repeats the fill status.
            if (!appMessage.wireProtocolVersion().equals("FIX.4.0")) {
                msgBlock.setFieldValue(151, leaves);
                msgBlock.setFieldValue(150, ordStatus);
            }
            createAndSendMessage(appMessage, msgBlock);
        }
    }

    void generateOrderRejectReport(ELTTradeRequestMessage appMessage) {
        // Builds a rejected report with zero executed amounts and, outside FIX.4.0, leaves equal
        // to the order quantity.
        ELTFieldGroup msgBlock = new ELTFieldGroup(ELT.msgExecutionReport,appMessage.protocolVersion());

        ELTValue fldExecBroker = appMessage.getFieldValueIfSet(76);
        if (fldExecBroker != null && !fldExecBroker.isNull()) {
            msgBlock.setFieldValue(76, fldExecBroker.stringValue());
        }
        
        ELTValue fldOnBehalfOfCompId = appMessage.getFieldValueIfSet(128);
        if (fldOnBehalfOfCompId != null && !fldOnBehalfOfCompId.isNull()) {
            msgBlock.setFieldValue(115, fldOnBehalfOfCompId.stringValue());
        }
        
        ELTValue fldOnBehalfOfSubId = appMessage.getFieldValueIfSet(129);
        if (fldOnBehalfOfSubId != null && !fldOnBehalfOfSubId.isNull()) {
            msgBlock.setFieldValue(116, fldOnBehalfOfSubId.stringValue());
        }

        msgBlock.setFieldValue(11, appMessage.clOrdID());
        msgBlock.setFieldValue(37, "B." + appMessage.clOrdID());
        msgBlock.setFieldValue(17, String.valueOf(++execID_));
        msgBlock.setFieldValue(20,ELT.EXECTRANSTYPE_NEW);
        msgBlock.setFieldValue(39,ELT.ORDSTATUS_REJECTED);
        msgBlock.setFieldValue(55, appMessage.symbol());
        msgBlock.setFieldValue(54, appMessage.side());
        msgBlock.setFieldValue(38,appMessage.orderQty());
        msgBlock.setFieldValue(44, appMessage.price());
        msgBlock.setFieldValue(14,0);
        msgBlock.setFieldValue(6,0);
        msgBlock.setFieldValue(32,0);
        msgBlock.setFieldValue(31,0);
        if (!appMessage.wireProtocolVersion().equals("FIX.4.0")) {
            msgBlock.setFieldValue(151, appMessage.orderQty());
            msgBlock.setFieldValue(150, ELT.ORDSTATUS_REJECTED);
        }
        createAndSendMessage(appMessage, msgBlock);
    }

    void createAndSendMessage(ELTAppMessage sourceAppMessage, ELTFieldGroup msgBlock) {
        // The client ID is looked up from the incoming request through the protocol's user
        // functions, so each report is addressed to the sender of that request.
        String clientID = ELTSystem.protocol().userFunctions().getSenderId(sourceAppMessage);
        this.messageSender_.send(clientID, msgBlock);
    }
    
    
    /**
     * Callback supplied to the constructor; it receives the client ID and a fully built group.
     */
    interface ITestMessageSender {
        public void send(String clientID, ELTFieldGroup msgBlock);
    }


}
