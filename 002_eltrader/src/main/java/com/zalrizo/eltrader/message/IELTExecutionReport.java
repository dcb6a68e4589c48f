/*
 * Trade report contract with boolean checks that classify an execution report, such as
 * confirmation, fill, cancel, reject or restatement.
 */
package com.zalrizo.eltrader.message;

public interface IELTExecutionReport extends IELTTradeReportMessage {

    boolean isOrderConfirmation();

    boolean isOrderReplaceReport();

    boolean isOrderCancelReport();

    boolean isOrderRejectReport();

    boolean isOrderFillReport();

    boolean isOrderFillCorrection();

    boolean isExecutionReportCancel();

    boolean isRestatement();

}
