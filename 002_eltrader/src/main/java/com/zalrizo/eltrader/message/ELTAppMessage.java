/*
 * Holds the abstract base for application messages, those whose isAdminType is false. It provides
 * typed setters and getters that write and read numbered fields through the inherited
 * getFieldValue, plus static predicates that classify any ELTAppMessage. Each setter and its
 * matching getter use the same field number, and that number is the only link between a write and
 * a later read. Most predicates test the concrete subclass with instanceof. Allocation and IOI
 * checks then read a character code from a field, and execution-report checks cast and defer to
 * ELTExecutionReport. Character helpers at the end classify side, order type and order status
 * codes, and messages sort by the string in field 16589.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.UtilityFunctions;

import java.util.Date;

import javax.annotation.Nonnull;

public abstract class ELTAppMessage extends ELTMessage implements IELTAppMessage,
        Cloneable, Comparable {
    @Override
    public ELTAppMessage clone() {
        // The cast narrows the object returned by the parent's clone to this type, so callers get
        // an ELTAppMessage without casting it themselves.
        return (ELTAppMessage) super.clone();
    }

    public final void setTimestamp() {
        // Takes no value and delegates to the inherited populateTimestamp; the two overloads below
        // write a caller-given value into field 16577, which timestamp() reads.
        populateTimestamp();
    }

    public final void setTimestamp(long t) {
        // The long goes straight into field 16577, and timestamp() reads it back through
        // longValue, so writing 1000 reads back as 1000.
        getFieldValue(16577).setValue(t);
    }

    public final void setTimestamp(Date d) {
        // Stores the Date's epoch milliseconds from getTime, so it reads back through timestamp()
        // as a plain long; a null Date throws NullPointerException before the field is touched.
        getFieldValue(16577).setValue(d.getTime());
    }

    public void setText(String value) {
        // When changing a field number, change it in both the setter and its getter below, or
        // reads will return a different field's value.
        getFieldValue(58).setValue(value);
    }

    public void setListID(String value) {
        getFieldValue(66).setValue(value);
    }

    public void setSymbol(String value) {
        getFieldValue(55).setValue(value);
    }

    public void setSymbolSfx(String value) {
        getFieldValue(65).setValue(value);
    }

    public void setClOrdID(String value) {
        getFieldValue(11).setValue(value);
    }

    public void setOrderID(String value) {
        getFieldValue(37).setValue(value);
    }

    public void setExecID(String value) {
        getFieldValue(17).setValue(value);
    }

    public void setExecRefID(String value) {
        getFieldValue(19).setValue(value);
    }

    public void setSecurityID(String value) {
        getFieldValue(48).setValue(value);
    }

    public void setSide(char value) {
        // Side is stored as a single char; isBuySide() and isSellSide() read it back through
        // side() and compare it with fixed character sets.
        getFieldValue(54).setValue(value);
    }

    public void setPrice(double value) {
        getFieldValue(44).setValue(value);
    }

    public void setPrevClosePx(double value) {
        getFieldValue(140).setValue(value);
    }

    public void setAvgPx(double value) {
        getFieldValue(6).setValue(value);
    }

    public void setLastPx(double value) {
        getFieldValue(31).setValue(value);
    }

    public void setCurrency(String value) {
        getFieldValue(15).setValue(value);
    }

    public void setCommission(double value) {
        getFieldValue(12).setValue(value);
    }

    public void setAccount(String value) {
        getFieldValue(1).setValue(value);
    }

    public void setOrderQty(double value) {
        getFieldValue(38).setValue(value);
    }

    public void setCumQty(double value) {
        getFieldValue(14).setValue(value);
    }

    public void setLeavesQty(double value) {
        getFieldValue(151).setValue(value);
    }

    public void setLastShares(int value) {
        getFieldValue(32).setValue(value);
    }

    public void setFutSettDate(String value) {
        getFieldValue(64).setValue(value);
    }

    public void setStopPx(double value) {
        getFieldValue(99).setValue(value);
    }

    public void setOrigClOrdID(String value) {
        getFieldValue(41).setValue(value);
    }

    public void setListExecInst(String value) {
        getFieldValue(69).setValue(value);
    }

    public void setListNoOrds(int value) {
        getFieldValue(68).setValue(value);
    }

    public void setListSeqNo(int value) {
        getFieldValue(67).setValue(value);
    }

    public void setForexReq(String value) {
        getFieldValue(121).setValue(value);
    }

    public void setSettlCurrency(String value) {
        getFieldValue(120).setValue(value);
    }

    public void setTradeDate(String value) {
        getFieldValue(75).setValue(value);
    }

    public void setTransactTime(String value) {
        getFieldValue(60).setValue(value);
    }

    public void setNetMoney(double value) {
        getFieldValue(118).setValue(value);
    }

    public void setSettlCurrAmt(double value) {
        getFieldValue(119).setValue(value);
    }

    //More Set methods for enumerated type fields

    public void setIDSource(char value) {
        // These setters store single-character codes; the static helpers at the end of the class
        // compare such codes (side, order type, order status) against ELT constants.
        getFieldValue(22).setValue(value);
    }

    public void setSettlmntTyp(char value) {
        getFieldValue(63).setValue(value);
    }

    public void setCommType(char value) {
        getFieldValue(13).setValue(value);
    }

    public void setRule80A(char value) {
        getFieldValue(47).setValue(value);
    }

    public void setTimeInForce(char value) {
        getFieldValue(59).setValue(value);
    }

    public void setHandlInst(char value) {
        getFieldValue(21).setValue(value);
    }

    public void setOrdType(char value) {
        getFieldValue(40).setValue(value);
    }

    public void setCxlType(char value) {
        getFieldValue(125).setValue(value);
    }

    public void setProcessCode(char value) {
        getFieldValue(81).setValue(value);
    }

    public void setExDestination(String value) {
        getFieldValue(100).setValue(value);
    }

    public void setCxlRejReason(int value) {
        getFieldValue(102).setValue(value);
    }

    public void setExecTransType(char value) {
        getFieldValue(20).setValue(value);
    }

    public void setOrdStatus(char value) {
        getFieldValue(39).setValue(value);
    }

    public void setOrdRejReason(int value) {
        getFieldValue(103).setValue(value);
    }

    public void setLastMkt(String value) {
        getFieldValue(30).setValue(value);
    }

    public void setLastCapacity(char value) {
        getFieldValue(29).setValue(value);
    }

    public void setReportToExch(char value) {
        getFieldValue(113).setValue(value);
    }

    public void setLocateReqd(char value) {
        getFieldValue(114).setValue(value);
    }

    public void setDKReason(char value) {
        getFieldValue(127).setValue(value);
    }

    public void setIOIid(int value) {
        getFieldValue(23).setValue(value);
    }

    public void setIOIOthSvc(String value) {
        getFieldValue(24).setValue(value);
    }

    public void setIOIQltyInd(String value) {
        getFieldValue(25).setValue(value);
    }

    public void setIOIRefID(String value) {
        getFieldValue(26).setValue(value);
    }

    public void setIOIShares(String value) {
        getFieldValue(27).setValue(value);
    }

    public void setIOITransType(char value) {
        // Field 28 written here is also the field that isOriginalIOI, isIOICorrection and
        // isIOICancel read to classify an indication of interest.
        getFieldValue(28).setValue(value);
    }

    public void addExecInst(String value) {
    }

    //Standard field set methods ended here. ----------


    public final long timestamp() {
        // Reads field 16577 as a long, the same field that both value-taking setTimestamp
        // overloads write.
        return getFieldValue(16577).longValue();
    }

    public String text() {
        return getFieldValue(58).stringValue();
    }

    public String listID() {
        return getFieldValue(66).stringValue();
    }

    public String symbol() {
        return getFieldValue(55).stringValue();
    }

    public String symbolSfx() {
        return getFieldValue(65).stringValue();
    }

    public String clOrdID() {
        return getFieldValue(11).stringValue();
    }

    public String orderID() {
        return getFieldValue(37).stringValue();
    }

    public String execID() {
        return getFieldValue(17).stringValue();
    }

    public String execRefID() {
        return getFieldValue(19).stringValue();
    }

    public String securityID() {
        return getFieldValue(48).stringValue();
    }

    public double price() {
        return getFieldValue(44).doubleValue();
    }

    public double prevClosePx() {
        return getFieldValue(140).doubleValue();
    }

    public double avgPx() {
        return getFieldValue(6).doubleValue();
    }

    public double lastPx() {
        return getFieldValue(31).doubleValue();
    }

    public String currency() {
        return getFieldValue(15).stringValue();
    }

    public double commission() {
        return getFieldValue(12).doubleValue();
    }

    public String account() {
        return getFieldValue(1).stringValue();
    }

    public double orderQty() {
        return getFieldValue(38).doubleValue();
    }

    public double cumQty() {
        return getFieldValue(14).doubleValue();
    }

    public double leavesQty() {
        return getFieldValue(151).doubleValue();
    }

    public double lastShares() {
        return getFieldValue(32).doubleValue();
    }

    public String futSettDate() {
        return getFieldValue(64).stringValue();
    }

    public double stopPx() {
        return getFieldValue(99).doubleValue();
    }

    public String origClOrdID() {
        return getFieldValue(41).stringValue();
    }

    public String listExecInst() {
        return getFieldValue(69).stringValue();
    }

    public int listNoOrds() {
        return getFieldValue(68).integerValue();
    }

    public int listSeqNo() {
        return getFieldValue(67).integerValue();
    }

    public String forexReq() {
        return getFieldValue(121).stringValue();
    }

    public String settlCurrency() {
        return getFieldValue(120).stringValue();
    }

    public String tradeDate() {
        return getFieldValue(75).stringValue();
    }

    public String transactTime() {
        return getFieldValue(60).stringValue();
    }

    public double netMoney() {
        return getFieldValue(118).doubleValue();
    }

    public double settlCurrAmt() {
        return getFieldValue(119).doubleValue();
    }

    //More read methods for enumerated type fields

    public char idSource() {
        return getFieldValue(22).charValue();
    }

    public char side() {
        return getFieldValue(54).charValue();
    }

    public boolean isSellSide() {
        // Reads field 54 through side() and passes the char to the static isSellSide; any side
        // outside the sell set, including a buy side, gives false.
        return isSellSide(side());
    }

    public boolean isBuySide() {
        // Same as isSellSide() but against the buy set; the two static sets, {'1','3','0'} and
        // {'2','4','5','6'}, share no member, so a message never satisfies both.
        return isBuySide(side());
    }

    public char settlmntTyp() {
        return getFieldValue(63).charValue();
    }

    public char commType() {
        return getFieldValue(13).charValue();
    }

    public char rule80A() {
        return getFieldValue(47).charValue();
    }

    public char timeInForce() {
        return getFieldValue(59).charValue();
    }

    public char handlInst() {
        return getFieldValue(21).charValue();
    }

    public char ordType() {
        return getFieldValue(40).charValue();
    }

    public char cxlType() {
        return getFieldValue(125).charValue();
    }

    public char processCode() {
        return getFieldValue(81).charValue();
    }

    public String exDestination() {
        return getFieldValue(100).stringValue();
    }

    public int cxlRejReason() {
        return getFieldValue(102).integerValue();
    }

    public char execTransType() {
        return getFieldValue(20).charValue();
    }

    public char execType() {
        // Field 150 is read here but no method in this class writes it.
        return getFieldValue(150).charValue();
    }

    public char ordStatus() {
        return getFieldValue(39).charValue();
    }

    public int ordRejReason() {
        return getFieldValue(103).intValue();
    }

    public String lastMkt() {
        return getFieldValue(30).stringValue();
    }

    public char lastCapacity() {
        return getFieldValue(29).charValue();
    }

    public char reportToExch() {
        return getFieldValue(113).charValue();
    }

    public char locateReqd() {
        return getFieldValue(114).charValue();
    }

    public char dkReason() {
        return getFieldValue(127).charValue();
    }


    public String ioiID() {
        return getFieldValue(23).stringValue();
    }

    public String ioiOthSvc() {
        return getFieldValue(24).stringValue();
    }

    public String ioiQltyInd() {
        return getFieldValue(25).stringValue();
    }

    public String ioiRefID() {
        return getFieldValue(26).stringValue();
    }

    public String ioiShares() {
        return getFieldValue(27).stringValue();
    }

    public char ioiTransType() {
        return getFieldValue(28).charValue();
    }
    //Methods - related - to - MsgType

    @Override
    public boolean isAdminType() {
        // Application messages answer false; the method is not final, so a subclass can still
        // override it.
        return false;
    }

    public boolean isInList() {
        // Returns false for every subclass that does not override it.
        return false;
    }

    @Override
    public int compareTo(Object o) {
        // Any object that is not an ELTAppMessage, including null, makes this message compare as
        // greater.
        if (!(o instanceof ELTAppMessage)) {
            return 1;
        }
        // Messages are ordered only by the string in field 16589, compared through
        // UtilityFunctions.compareTo; no other field takes part in the order.
        String other = ((ELTAppMessage) o).getFieldValue(16589).stringValue();
        return UtilityFunctions.compareTo(getFieldValue(16589).stringValue(), other);
    }

    public static final boolean isTradeRequest(ELTAppMessage m) {
        // The type predicates use instanceof, so a null message gives false rather than an
        // exception, and a subclass of the tested type also matches.
        return m instanceof ELTTradeRequestMessage;
    }

    public static final boolean isTradeReport(ELTAppMessage m) {
        return m instanceof ELTTradeReportMessage;
    }

    public static final boolean isMiscRequest(ELTAppMessage m) {
        return m instanceof ELTMiscRequestMessage;
    }

    public static final boolean isMiscReport(ELTAppMessage m) {
        return m instanceof ELTMiscReportMessage;
    }

    public static final boolean isOrder(ELTAppMessage m) {
        // Covers single new orders, cancel requests and cancel/replace requests only;
        // ELTNewOrderList and the multileg types are tested separately by isOriginalOrderList and
        // isOrderMultileg.
        return isOriginalOrder(m) || isCancelOrder(m) || isCorrectionOrder(m);
    }

    public static final boolean isOriginalOrder(ELTAppMessage m) {
        return m instanceof ELTOrderSingle;
    }

    public static final boolean isOriginalOrderList(ELTAppMessage m) {
        return m instanceof ELTNewOrderList;
    }

    public static boolean isOrderMultileg(ELTAppMessage message) {
        return isOriginalOrderMultileg(message) || isCorrectionMultilegOrder(message);
    }

    public static boolean isOriginalOrderMultileg(ELTAppMessage message) {
        return message instanceof ELTNewOrderMultileg;
    }

    public static final boolean isCancelOrder(ELTAppMessage m) {
        return m instanceof ELTOrderCancelRequest;
    }

    public static final boolean isCorrectionOrder(ELTAppMessage m) {
        return m instanceof ELTOrderCancelReplaceRequest;
    }

    public static final boolean isCorrectionMultilegOrder(ELTAppMessage m) {
        return m instanceof ELTMultilegOrderCancelReplaceRequest;
    }

    public static final boolean isCancelOrCorrectionOrder(ELTAppMessage m) {
        // Leaves out original orders: true only for ELTOrderCancelRequest or
        // ELTOrderCancelReplaceRequest instances.
        return isCancelOrder(m) || isCorrectionOrder(m);
    }


    public static final boolean isOrderStatusRequest(ELTAppMessage m) {
        return m instanceof ELTOrderStatusRequest;
    }

    public static final boolean isExecutionReport(ELTAppMessage m) {
        return m instanceof ELTExecutionReport;
    }

    public static final boolean isOrderConfirmation(ELTAppMessage m) {
        // The && short-circuits, so the cast to ELTExecutionReport runs only after instanceof has
        // passed and cannot throw ClassCastException; the execution-report helpers below use the
        // same guard.
        return isExecutionReport(m) && ((ELTExecutionReport) m).isOrderConfirmation();
    }

    public static final boolean isOrderAcknowledgement(ELTAppMessage m) {
        // Identical to isOrderConfirmation; both names give the same answer for every message.
        return isOrderConfirmation(m);
    }

    public static final boolean isOrderFillReport(ELTAppMessage m) {
        return isExecutionReport(m) && ((ELTExecutionReport) m).isOrderFillReport();
    }

    public static final boolean isDK(ELTAppMessage m) {
        return m instanceof ELTDontKnowTrade;
    }

    public static final boolean isBusinessMessageReject(ELTAppMessage m) {
        // Unlike the instanceof checks, this compares the message type string, so a null message
        // throws NullPointerException, and any subclass whose msgType() equals the constant
        // matches.
        return m.msgType().equals(ELT.msgBusinessMessageReject);
    }

    public static final boolean isAllocation(ELTAppMessage m) {
        return m instanceof ELTAllocation;
    }

    public static final boolean isOriginalAllocation(ELTAppMessage m) {
        if (m instanceof ELTAllocation) {
            // Field 71 holds the allocation transaction type as a char; it is read only after the
            // instanceof test, so non-allocations never touch the field.
            char allocType = m.getFieldValue(71).charValue();
            // New, preliminary and calculated-without-preliminary types count as originals; plain
            // ALLOCTRANSTYPE_CALCULATED does not, and isCalculatedAllocation matches it instead.
            if (allocType == ELT.ALLOCTRANSTYPE_NEW ||
                    allocType == ELT.ALLOCTRANSTYPE_PRELIMINARY ||
                    allocType == ELT.ALLOCTRANSTYPE_CALCULATED_WITHOUT_PRELIMINARY)
                return true;
        }
        return false;
    }

    public static final boolean isAllocationCorrection(ELTAppMessage m) {
        if (m instanceof ELTAllocation) {
            char allocType = m.getFieldValue(71).charValue();
            // Cancel also counts as a correction, so an allocation of type ALLOCTRANSTYPE_CANCEL
            // makes both isAllocationCorrection and isAllocationCancel return true; code that must
            // tell a replace from a cancel has to test isAllocationCancel first.
            if (allocType == ELT.ALLOCTRANSTYPE_REPLACE ||
                    allocType == ELT.ALLOCTRANSTYPE_CANCEL)
                return true;
        }
        return false;
    }

    public static final boolean isAllocationCancel(ELTAppMessage m) {
        if (m instanceof ELTAllocation) {
            char allocType = m.getFieldValue(71).charValue();
            if (allocType == ELT.ALLOCTRANSTYPE_CANCEL)
                return true;
        }
        return false;
    }

    public static final boolean isCalculatedAllocation(ELTAppMessage m) {
        if (m instanceof ELTAllocation) {
            char allocType = m.getFieldValue(71).charValue();
            if (allocType == ELT.ALLOCTRANSTYPE_CALCULATED)
                return true;
        }
        return false;
    }

    public static final boolean isAllocationAck(ELTAppMessage m) {
        return m instanceof ELTAllocationAck;
    }

    public static final boolean isSettlementInstructions(ELTAppMessage m) {
        return m instanceof ELTSettlementInstructions;
    }

    public static final boolean isIOI(ELTAppMessage m) {
        return m instanceof ELTIndicationOfInterest;
    }

    public static final boolean isOriginalIOI(ELTAppMessage m) {
        if (m instanceof ELTIndicationOfInterest) {
            // Reads the same field 28 that setIOITransType writes; only IOITRANSTYPE_NEW makes an
            // original.
            char ioi = m.getFieldValue(28).charValue();
            if (ioi == ELT.IOITRANSTYPE_NEW)
                return true;
        }
        return false;
    }

    public static final boolean isIOICorrection(ELTAppMessage m) {
        if (m instanceof ELTIndicationOfInterest) {
            char ioi = m.getFieldValue(28).charValue();
            // As with allocations, a cancel is also a correction, so an IOI of type
            // IOITRANSTYPE_CANCEL satisfies both this check and isIOICancel.
            if (ioi == ELT.IOITRANSTYPE_REPLACE ||
                    ioi == ELT.IOITRANSTYPE_CANCEL)
                return true;
        }
        return false;
    }

    public static final boolean isIOICancel(ELTAppMessage m) {
        if (m instanceof ELTIndicationOfInterest) {
            char ioi = m.getFieldValue(28).charValue();
            if (ioi == ELT.IOITRANSTYPE_CANCEL)
                return true;
        }
        return false;
    }

    public static final boolean isBookRequest(ELTAppMessage m) {
        return m instanceof ELTBookRequest;
    }

    public static final boolean isBookReport(ELTAppMessage m) {
        // Any of the three reply types counts as a book report, including the reject; an
        // ELTBookRequest itself does not.
        return m instanceof ELTBookRequestReject ||
                m instanceof ELTBookFull ||
                m instanceof ELTBookIncremental;
    }

    public static final boolean isQuoteRequest(ELTAppMessage m) {
        return m instanceof ELTQuoteRequest;
    }

    public static final boolean isQuoteReport(ELTAppMessage m) {
        return m instanceof ELTQuote;
    }

    //Some helper methods for ELTExecutionReport

    public static final boolean isOrderFillCorrection(ELTAppMessage m) {
        // Each of these helpers checks isExecutionReport before casting, then leaves the finer
        // classification to the ELTExecutionReport method of the same name.
        return isExecutionReport(m) && ((ELTExecutionReport) m).isOrderFillCorrection();
    }

    public static final boolean isExecutionReportCancel(ELTAppMessage m) {
        // Written as two steps, but it matches the && form used elsewhere: the cast runs only when
        // the instanceof test has passed.
        boolean b = isExecutionReport(m);
        if (b) {
            b = ((ELTExecutionReport) m).isExecutionReportCancel();
        }
        return b;
    }

    public static final boolean isOrderCancelReport(ELTAppMessage m) {
        return isExecutionReport(m) && ((ELTExecutionReport) m).isOrderCancelReport();
    }

    public static final boolean isOrderReplaceReport(ELTAppMessage m) {
        return isExecutionReport(m) && ((ELTExecutionReport) m).isOrderReplaceReport();
    }

    public static final boolean isOrderCancelOrReplaceReport(ELTAppMessage m) {
        return isExecutionReport(m) && ((ELTExecutionReport) m).isOrderCancelOrReplaceReport();
    }

    public static final boolean isUnsolicitedCancelReport(ELTAppMessage m) {
        boolean b = isOrderCancelReport(m);
        if (b) {
            //check: ORIGCLORDID = CLORDID?
            ELTValue v = m.getFieldValueIfSet(41);
            // The report stays unsolicited when field 41 is unset, null-valued, or equal to
            // clOrdID(); it is demoted only when field 41 holds a different string. Example: field
            // 41 "A" with clOrdID "A" gives true, field 41 "A" with clOrdID "B" gives false, and
            // no field 41 gives true.
            if (v != null && !v.isNull() && !v.stringValue().equals(m.clOrdID())) {
                b = false;
            }
        }
        return b;
    }

    public static final boolean isOrderRejectReport(ELTAppMessage m) {
        return isExecutionReport(m) && ((ELTExecutionReport) m).isOrderRejectReport();
    }

    public static final boolean isOrderStatusReport(ELTAppMessage m) {
        return isExecutionReport(m) && ((ELTExecutionReport) m).isOrderStatusReport();
    }

    public static final boolean isCancelOrderReject(ELTAppMessage m) {
        return m instanceof ELTOrderCancelReject;
    }

    public static final boolean isOrderCalculatedReport(ELTAppMessage m) {
        return isExecutionReport(m) && ((ELTExecutionReport) m).isOrderCalculatedReport();
    }

    public static final boolean isRestatement(ELTAppMessage m) {
        return isExecutionReport(m) && ((ELTExecutionReport) m).isRestatement();
    }


    //Utility methods

    public static final boolean isBuySide(char side) {
        // Only '1', '3' and '0' count as buy; any other character gives false.
        return (side == '1' ||
                side == '3' ||
                side == '0');
    }

    public static final boolean isCrossSide(char side) {
        // Mixes the literal '8' with two ELT constants; a side must equal one of the three to
        // count as cross.
        return (side == '8'
                || side == ELT.SIDE_CROSS_SHORT
                || side == ELT.SIDE_CROSS_SHORT_EXEMPT
        );
    }

    public static final boolean isSellSide(char side) {
        return (side == '2' ||
                side == '4' ||
                side == '5' ||
                side == '6');
    }


    public static final boolean isLimitOrdType(char ordType) {
        // ORDTYPE_STOP_LIMIT is listed here and in isStopOrdType, so a stop-limit order counts as
        // both a limit and a stop type; the two checks do not exclude each other.
        return ordType == ELT.ORDTYPE_LIMIT ||
                ordType == ELT.ORDTYPE_LIMIT_OR_BETTER ||
                ordType == ELT.ORDTYPE_LIMIT_WITH_OR_WITHOUT ||
                ordType == ELT.ORDTYPE_LIMIT_ON_CLOSE ||
                ordType == ELT.ORDTYPE_FUNARI
                || ordType == ELT.ORDTYPE_FOREX_LIMIT
                || ordType == ELT.ORDTYPE_STOP_LIMIT;
    }

    public static final boolean isStopOrdType(char ordType) {
        return ordType == ELT.ORDTYPE_STOP
                || ordType == ELT.ORDTYPE_STOP_LIMIT;
    }

    public static final boolean isMarketOrdType(char ordType) {
        // A code must equal one of these five constants; stop and stop-limit codes are matched by
        // isStopOrdType, not here.
        return ordType == ELT.ORDTYPE_MARKET ||
                ordType == ELT.ORDTYPE_MARKET_ON_CLOSE ||
                ordType == ELT.ORDTYPE_MARKET_IF_TOUCHED ||
                ordType == ELT.ORDTYPE_MARKET_WITH_LEFTOVER
                || ordType == ELT.ORDTYPE_FOREX_MARKET
        ;
    }

    public static final boolean isClosedOrderStatus(char ordStatus) {
        // Nine statuses count as closed, including REPLACED, SUSPENDED, STOPPED and CALCULATED;
        // every other char, unknown codes included, is treated as open by isOpenOrderStatus.
        return ordStatus == ELT.ORDSTATUS_FILLED ||
                ordStatus == ELT.ORDSTATUS_CANCELED ||
                ordStatus == ELT.ORDSTATUS_REJECTED ||
                ordStatus == ELT.ORDSTATUS_DONE_FOR_DAY ||
                ordStatus == ELT.ORDSTATUS_EXPIRED ||
                ordStatus == ELT.ORDSTATUS_STOPPED ||
                ordStatus == ELT.ORDSTATUS_REPLACED ||
                ordStatus == ELT.ORDSTATUS_SUSPENDED ||
                ordStatus == ELT.ORDSTATUS_CALCULATED;
    }


    public static boolean isOrderClosingStatusReport(@Nonnull ELTAppMessage message) {
        // Only an order status report qualifies; for null, the instanceof inside
        // isOrderStatusReport yields false, so the method returns false.
        if (isOrderStatusReport(message)) {
            char ordStatus = message.ordStatus();
            // These five are a subset of the closed statuses; filled, canceled, rejected and
            // replaced count as closed but do not make a closing status report here.
            return ordStatus == ELT.ORDSTATUS_DONE_FOR_DAY ||
                    ordStatus == ELT.ORDSTATUS_EXPIRED ||
                    ordStatus == ELT.ORDSTATUS_STOPPED ||
                    ordStatus == ELT.ORDSTATUS_SUSPENDED ||
                    ordStatus == ELT.ORDSTATUS_CALCULATED;
        } else {
            return false;
        }
    }

    public static final boolean isOpenOrderStatus(char ordStatus) {
        // Defined as the complement of isClosedOrderStatus, so adding a status to the closed list
        // removes it from the open set with no change here.
        return !isClosedOrderStatus(ordStatus);
    }

    public static final boolean isCanceledOrReplacedOrderStatus(char ordStatus) {
        // Both statuses are also in the closed list, so a true result here means
        // isClosedOrderStatus is true as well.
        return ordStatus == ELT.ORDSTATUS_CANCELED ||
                ordStatus == ELT.ORDSTATUS_REPLACED;
    }
}
